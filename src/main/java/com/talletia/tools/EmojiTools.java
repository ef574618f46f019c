package com.talletia.tools;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

public class EmojiTools {
	private static final int EMOJI_COLOR = 0xFFFFC107;
	private static EmojiTools sInstance;

	public static synchronized EmojiTools getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EmojiTools();
		}
		return sInstance;
	}

	private static boolean isEmoji(int codePoint) {
		return (codePoint >= 0x1F300 && codePoint <= 0x1FAFF) || (codePoint >= 0x2600 && codePoint <= 0x27BF)
				|| (codePoint >= 0x1F000 && codePoint <= 0x1F2FF);
	}

	/**
	 * Returns the text with each emoji shown as an image, or null when the text holds no emoji.
	 */
	public CharSequence parse(Context context, CharSequence text) {
		SpannableStringBuilder builder = null;
		int size = (int) (20 * context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < text.length();) {
			int codePoint = Character.codePointAt(text, i);
			int count = Character.charCount(codePoint);
			if (isEmoji(codePoint)) {
				if (builder == null) {
					builder = new SpannableStringBuilder(text);
				}
				ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
				drawable.getPaint().setColor(EMOJI_COLOR);
				drawable.setBounds(0, 0, size, size);
				builder.setSpan(new ImageSpan(drawable), i, i + count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			i += count;
		}
		return builder;
	}
}

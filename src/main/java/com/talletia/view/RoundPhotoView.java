/*
 * Uses UrlImageView's download-and-cache flow, but supplies a callback that decodes a round,
 * scaled bitmap. The view measures its height with the width's constraints.
 */
package com.talletia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talletia.Talletia_i.TalletiaApplication;
import com.talletia.tools.ImageTools;
import com.talletia.tools.Tools;

import java.io.File;

public class RoundPhotoView extends UrlImageView {

    public RoundPhotoView(Context context) {
        super(context);
    }

    public RoundPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the height follows the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected TalletiaApplication.ImageDownloadCallback getImageDownloadCallback(String path, int limit) {
        return new RoundImageDownloadCallback(path, this, limit);
    }

    private class RoundImageDownloadCallback extends TalletiaApplication.ImageDownloadCallback {

        private final int limit;
        private final String key;

        public RoundImageDownloadCallback(String path, ImageView target, int limit) {
            super(path, target);
            this.limit = limit;
            // Adding "round" keeps the key apart from UrlImageView's: "a.png" at 120 gives
            // "a.png120round", not "a.png120".
            this.key = Tools.getFileNameFromUrl(path) + limit + "round";
        }

        @Override
        public void run() {
            // Remote paths are decoded from the local file under getFilesDir() named by the URL's
            // last segment; other paths are decoded as given.
            if (path.startsWith("http")) {
                String filename = Tools.getFileNameFromUrl(path);
                File file = new File(RoundPhotoView.this.getContext().getFilesDir(), filename);
                bitmap = ImageTools.getScaleRoundBitmap(file.getPath(), limit);
            } else {
                bitmap = ImageTools.getScaleRoundBitmap(path, limit);
            }
        }

        @Override
        public String getCacheKey() {
            return key;
        }
    }
}

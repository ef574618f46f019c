/*
 * An ImageView that shows an image from a URL or file path through the application's bitmap cache
 * and callbacks. setImagePath cancels any callback left in the view's tag and asks the application
 * for a cached bitmap. On a cache miss it shows a placeholder and stores the new callback in the
 * tag, where onDetachedFromWindow can cancel it. Subclasses change decoding by overriding
 * getImageDownloadCallback.
 */
package com.talletia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talletia.Talletia_i.TalletiaApplication;
import com.talletia.tools.ImageTools;
import com.talletia.tools.Tools;

import java.io.File;

public class UrlImageView extends ImageView {

	public UrlImageView(Context context) {
		super(context);
	}

	public UrlImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * 下载并显示图片
	 * @param path
	 * @param defaultRes
	 * @param limit
	 */
	public void setImagePath(String path, int defaultRes, int limit) {
		TalletiaApplication talletia = (TalletiaApplication) getContext().getApplicationContext();
		
		Object tag = getTag();
		// Cancelling the earlier request first stops a recycled list row from later showing the
		// image it was bound to before.
		if (tag != null && tag instanceof TalletiaApplication.ImageDownloadCallback) {

			TalletiaApplication.ImageDownloadCallback callback = (TalletiaApplication.ImageDownloadCallback) tag;
			talletia.cancelCallback(callback);
		}
		if (path != null) {
			TalletiaApplication.ImageDownloadCallback callback = getImageDownloadCallback(path, limit);
			Bitmap bmp = talletia.getCacheBitmapAsync(callback);// 从缓存中查看图片是否存在，并异步通知图片存在，这样做的目的是解决在ListView中异步加载图片时目标图片会显示错乱的问题
			if (bmp != null) {
				setImageBitmap(bmp);
			} else {
				// A zero defaultRes keeps whatever image the view already shows.
				if (defaultRes != 0) {
					setImageResource(defaultRes);
				}
				setTag(callback);
			}
		} else {
			setImageResource(defaultRes);
		}
	}

	/**
	 * Hook for subclasses such as RoundPhotoView. limit goes to ImageTools and into the cache key.
	 */
	protected TalletiaApplication.ImageDownloadCallback getImageDownloadCallback(String path, int limit) {
		return new UrlImageDownloadCallback(path, this, limit);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Object tag = getTag();
		if (tag != null && tag instanceof TalletiaApplication.ImageDownloadCallback) {
			TalletiaApplication.ImageDownloadCallback callback = (TalletiaApplication.ImageDownloadCallback) tag;
			TalletiaApplication talletia = (TalletiaApplication) getContext().getApplicationContext();
			talletia.cancelCallback(callback);
		}
	}

	private class UrlImageDownloadCallback extends TalletiaApplication.ImageDownloadCallback {

		private final int limit;
		private final String key;

		public UrlImageDownloadCallback(String path, ImageView target, int limit) {
			super(path, target);
			this.limit = limit;
			// "a.png" at limit 200 gives "a.png200", so the same image at another limit is cached
			// separately.
			this.key = Tools.getFileNameFromUrl(path) + limit;
		}

		@Override
		public void run() {
			// Remote paths read the local copy under getFilesDir() named by the URL's last
			// segment. The decoded result is stored in the inherited bitmap field.
			if (path.startsWith("http")) {
				String filename = Tools.getFileNameFromUrl(path);
				File file = new File(UrlImageView.this.getContext().getFilesDir(), filename);
				bitmap = ImageTools.loadScaleRotateBitmap(file.getPath(), limit);
			} else {
				bitmap = ImageTools.loadScaleRotateBitmap(path, limit);
			}
		}

		@Override
		public String getCacheKey() {
			return key;
		}

	}
}

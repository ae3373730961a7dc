/*
 * Subclasses supply the two callbacks and call loadImage, which starts a binary download of the
 * URL. The received bytes are decoded before anything is written, so data that is not an image is
 * neither stored through ImageManager nor reported ready; it only goes to onImageError.
 */
package com.peltador.pressenginelib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belrivel.conmiokit.model.ImageManager;

/**
 * Downloads an image, keeps it through ImageManager and decodes it; the outcome comes back on the
 * UI thread.
 */
public abstract class ImageLoader {

	public abstract void onImageReady(Bitmap bitmap, String url);

	public abstract void onImageError(String url);

	public void loadImage(final String url, Context context) {
		final Context appContext = context.getApplicationContext();
		DownloadItem item = new DownloadItem() {
			@Override
			public void onFinishedBinary(byte[] binary) {
				// Returns null for bytes that do not decode.
				Bitmap bitmap = BitmapFactory.decodeByteArray(binary, 0, binary.length);
				if (bitmap == null) {
					onImageError(url);
					return;
				}
				ImageManager.writeImageDataToFile(url, appContext, binary);
				onImageReady(bitmap, url);
			}

			@Override
			public void onError() {
				onImageError(url);
			}
		};
		item.setFileUrl(url);
		item.setFileType(DownloadItem.TYPE_BINARY);
		new AsyncFileDownloader().executeSafe(item);
	}
}

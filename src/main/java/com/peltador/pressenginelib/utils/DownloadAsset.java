package com.peltador.pressenginelib.utils;

import android.content.Context;

import com.belrivel.conmiokit.model.ImageManager;

/**
 * Downloads an asset's image and keeps it under the asset's name, replacing the old one.
 */
public class DownloadAsset extends DownloadItem {

	private final Context context;
	private final String assetName;

	public DownloadAsset(Context context, String assetName, String url) {
		this.context = context.getApplicationContext();
		this.assetName = assetName;
		setFileUrl(url);
		setFileType(TYPE_BINARY);
	}

	@Override
	public void onFinishedBinary(byte[] binary) {
		ImageManager.writeAssetImageDataToFile(assetName, getFileUrl(), context, binary);
	}
}

package com.peltador.pressenginelib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrivel.conmiokit.model.ImageManager;
import com.peltador.pressenginelib.ExternalResources;
import com.peltador.pressenginelib.utils.ImageLoader;

/**
 * The home screen's header: the header layout given to ExternalResources, with its refresh and
 * settings buttons and the title image, which shows the feed's logo.
 */
public class HeaderView extends LinearLayout {

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(ExternalResources.getHeaderLayoutId(), this, true);
		setBackgroundResource(ExternalResources.getToolbarBackgroundId());
	}

	public void setRefreshClickListener(OnClickListener listener) {
		findViewById(ExternalResources.getRefreshButtonId()).setOnClickListener(listener);
	}

	public void setSettingsClickListener(OnClickListener listener) {
		findViewById(ExternalResources.getSettingsButtonId()).setOnClickListener(listener);
	}

	/** Shows the stored logo at once, and the downloaded one when it arrives. */
	public void setLogoUrl(String url) {
		final ImageView title = (ImageView) findViewById(ExternalResources.getTitleImageId());
		Bitmap stored = ImageManager.getBitmapFromFile(url, getContext());
		if (stored != null) {
			title.setImageBitmap(stored);
		}
		new ImageLoader() {
			@Override
			public void onImageReady(Bitmap bitmap, String imageUrl) {
				title.setImageBitmap(bitmap);
			}

			@Override
			public void onImageError(String imageUrl) {
			}
		}.loadImage(url, getContext());
	}
}

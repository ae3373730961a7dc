package com.peltador.pressenginelib.utils;

import android.content.Context;
import android.content.Intent;

import com.belrivel.conmiokit.model.Article;
import com.belrivel.conmiokit.model.Image;
import com.belrivel.conmiokit.model.ImageVariant;
import com.peltador.pressenginelib.ExternalResources;
import com.peltador.pressenginelib.activity.PictureGalleryActivity;

import java.util.ArrayList;

/**
 * Builds the intent that opens an article's pictures in PictureGalleryActivity: the full-screen
 * variant of each image, its caption (with the credit when the app merges them) and the article's
 * URL.
 */
public class PictureGalleryCreator {

	public static Intent create(Article article, Context context) {
		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<String> captions = new ArrayList<String>();
		boolean merge = ExternalResources.isMergeCaptionAndImageCredit();
		for (Image image : article.getImages()) {
			ImageVariant variant = image.getFullScreen(context);
			if (variant == null || variant.getUrl() == null) {
				continue;
			}
			urls.add(variant.getUrl());
			String caption = image.getCaption() == null ? "" : image.getCaption();
			if (merge && image.getAuthor() != null) {
				caption += " (" + image.getAuthor() + ")";
			}
			captions.add(caption);
		}
		Intent intent = new Intent(context, PictureGalleryActivity.class);
		intent.putExtra(PictureGalleryActivity.EXTRA_ARTICLE_URL, article.getUrl());
		intent.putStringArrayListExtra(PictureGalleryActivity.EXTRA_IMAGE_ARTICLE_IMAGES, urls);
		intent.putStringArrayListExtra(PictureGalleryActivity.EXTRA_IMAGE_CAPTIONS, captions);
		return intent;
	}
}

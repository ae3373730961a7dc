package com.peltador.pressenginelib.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.belrivel.conmiokit.model.FilenameGenerator;
import com.belrivel.conmiokit.model.ImageManager;
import com.belrivel.conmiokit.model.Storage;

import java.util.HashSet;
import java.util.Set;

/**
 * Deletes, in the background, the stored articles that no section lists any more (saved articles
 * stay), then every image file that no stored article uses.
 */
public class ArticleRemover extends AsyncTask<Context, Void, Void> {

	@Override
	protected Void doInBackground(Context... params) {
		Context context = params[0];
		Storage storage = Storage.getDataService(context);
		storage.removeUnlistedArticles();
		Set<String> keep = new HashSet<String>();
		for (String url : storage.imageUrls()) {
			keep.add(FilenameGenerator.imageUrlToFilename(url));
		}
		ImageManager.removeAllImagesExcept(keep, context);
		return null;
	}
}

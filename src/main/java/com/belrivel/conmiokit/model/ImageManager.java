/*
 * Stores and reads image bytes as files in the app's private file storage. Images fetched by URL
 * are saved under names FilenameGenerator derives from the URL, so the same URL string is needed
 * to write, test, read or delete them. A named asset is saved under a fixed base name plus an
 * extension taken from its source URL. Because that extension can change between downloads, asset
 * files are found by prefix over the app's file list. I/O failures are logged or swallowed and
 * show up only as a null result or a skipped write.
 */
package com.belrivel.conmiokit.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

public class ImageManager {
	
	private static final String TAG = "PressEngineImageManager";
	public static final String BUSINESS_WITH_REUTERS_ASSET = "business_with_reuters_asset";
	
	public static void writeImageDataToFile(String urlString, Context context,
			byte[] image) {
		String filename;
		try {
			filename = FilenameGenerator.imageUrlToFilename(urlString);
			// try-with-resources closes the stream even when write throws; MODE_PRIVATE replaces
			// any existing file of the same name.
			try (FileOutputStream streamOut = context.openFileOutput(filename,
					Context.MODE_PRIVATE)) {
				streamOut.write(image);
			}
		} catch (FileNotFoundException e) {
			Log.i(TAG, "Can't create image: " + urlString);
		} catch (IOException e) {
			Log.i(TAG, "Error writing image: " + urlString);
		}
	}
	
	public static void writeAssetImageDataToFile(String asset, String urlString, Context context,
			byte[] image) {
		String filename;
		try {
			// First find and remove the old asset file.
			
			final String oldAssetFile = findAssetFile(FilenameGenerator.assetToFilenameWithoutExtension(asset), context);
			// The old file is removed first because the new one may carry another extension; a
			// stored ".jpg" asset replaced by a ".png" download would otherwise leave both, and
			// the prefix search could return the old one.
			if(oldAssetFile != null) {
				context.deleteFile(oldAssetFile);
			}
			
			final String extension = extensionFromUrl(urlString);
			filename = FilenameGenerator.assetToFilenameWithoutExtension(asset) + extension;
			try (FileOutputStream streamOut = context.openFileOutput(filename,
					Context.MODE_PRIVATE)) {
				streamOut.write(image);
			}
		} catch (FileNotFoundException e) {
			Log.i(TAG, "Can't create asset image: " + asset);
		} catch (IOException e) {
			Log.i(TAG, "Error writing asset image: " + asset);
		}
	}
	
	/**
	 * "a/b/photo.jpg" gives ".jpg". ".png" is returned when the URL's last path segment has no
	 * dot, for example "http://host.example/logo".
	 */
	private static String extensionFromUrl(String url) {
		// Only the text after the last '/' is split on a regex-escaped dot, so "x/archive.tar.gz"
		// gives ".gz".
		final String[] fileParts = url.substring(url.lastIndexOf('/') + 1).split("\\.");
		
		if(fileParts.length > 1) {
			return "." + fileParts[fileParts.length - 1];
		} else {
			return ".png";
		}
	}

	public static boolean isImageInFileSystem(String urlString,
			Context context) {
		String fileName = FilenameGenerator.imageUrlToFilename(urlString);
		// getFileStreamPath resolves the name inside the same private files directory that
		// openFileOutput writes to, so this matches what writeImageDataToFile stored.
		File file = context.getFileStreamPath(fileName);
		return file.exists();
	}
	
	/* Returns an image from file system */
	public static Drawable getDrawableFromFile(String urlString, Context context) {
		try {

			String filename = FilenameGenerator.imageUrlToFilename(urlString);
			
			// A missing file is the ordinary not-yet-stored case, so its FileNotFoundException
			// falls through to return null without a log line.
			FileInputStream streamIn = context.openFileInput(filename);
			Drawable drawable = BitmapDrawable.createFromStream(streamIn, urlString);
			streamIn.close();
			return drawable;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.i(TAG, "Error reading image: " + urlString);
		}

		return null;
	}
	
	/* Returns an image from file system */
	public static Drawable getAssetDrawableFromFile(String asset, Context context) {
		try {

			String filenameWithoutExtension = FilenameGenerator.assetToFilenameWithoutExtension(asset);
			
			// The stored extension is not known here, so the file is located by its base name
			// alone.
			String fileWithExtension = findAssetFile(filenameWithoutExtension, context);
			if(fileWithExtension == null) {
				return null;
			}
			
			FileInputStream streamIn = context.openFileInput(fileWithExtension);
			Drawable drawable = BitmapDrawable.createFromStream(streamIn, fileWithExtension);
			streamIn.close();
			return drawable;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.i(TAG, "Error reading asset image: " + asset);
		}

		return null;
	}
	
	private static String findAssetFile(String filenameWithoutExtension, Context ctx) {
		final String[] fileList = ctx.fileList();
		for(String filename : fileList) {
			// Returns the first match in fileList order; any file whose name merely starts with
			// the base name also matches.
			if(filename.startsWith(filenameWithoutExtension)) {
				return filename;
			}
		}
		
		return null;
	}
	
	/* Returns an image from file system */
	public static Bitmap getBitmapFromFile(String urlString, Context context) {
		try {
			String filename = FilenameGenerator.imageUrlToFilename(urlString);
			FileInputStream streamIn = context.openFileInput(filename);
			Bitmap image = BitmapFactory.decodeStream(streamIn);
			streamIn.close();
			return image;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.i(TAG, "Error reading image: " + urlString);
		}
		return null;
	}
	
	/* Cleans up all files in the filesystem that are named like an image file, except those in filesSet */
	public static void removeAllImagesExcept(Set<String> filesSet, Context context) {
		// A file is deleted only if it is absent from filesSet and FilenameGenerator classes its
		// name as an image name; filesSet must hold bare stored file names as fileList returns
		// them, not URLs.
		String files[] = context.fileList();
		for(String fileName : files) {
			if(!filesSet.contains(fileName)){
				if(FilenameGenerator.isImageFilename(fileName)){
					context.deleteFile(fileName);
				}
			}
		}
	}  
	
	public static void removeFileFromURL(Context ctx, String url) {
		String filename = FilenameGenerator.imageUrlToFilename(url);
		// If no such file exists, deleteFile returns false and that result is dropped.
		ctx.deleteFile(filename);
	} 
	
}

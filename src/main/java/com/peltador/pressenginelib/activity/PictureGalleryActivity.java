/*
 * Shows article images in a swipeable gallery, with an HTML caption for the selected image, and
 * reports activity, article and image views to an analytics session. onCreate reads the image URLs
 * and captions from the intent extras and gives the URLs to GalleryAdapter, then starts a download
 * chain that fetches one image at a time. Each download that finishes removes its URL from the
 * queue, moves the selected image's URL to the front and starts the next one. getView shows a
 * loading text for any image ImageManager cannot yet supply as a drawable and queues it,
 * restarting the chain if it is idle. Tapping an image fades the caption in or out, and the
 * caption's visibility and the selected index are kept across recreation through the saved-state
 * bundle.
 */
package com.peltador.pressenginelib.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrivel.conmiokit.model.ImageManager;
import com.peltador.pressenginelib.ExternalResources;
import com.peltador.pressenginelib.analytics.AnalyticSession;
import com.peltador.pressenginelib.analytics.AnalyticsSessionCreator;
import com.peltador.pressenginelib.utils.ImageLoader;
import com.peltador.pressenginelib.view.ArticleImageGallery;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PictureGalleryActivity extends Activity {
	/**
	 * Bundle keys written in onSaveInstanceState and read back at the end of onCreate.
	 */
	private static final String CURRENT_IMG = "CurrentImageIndex";
	private static final String IMG_CAPTION_WAS_VISIBLE = "ImageCaptionVisibility";

	/**
	 * Intent extras; captions are looked up by gallery position, so the caption list runs parallel
	 * to the image URL list.
	 */
	public static final String EXTRA_ARTICLE_URL = "ArticleUrl";
	public static final String EXTRA_IMAGE_ARTICLE_IMAGES = "ArticleImages";
	public static final String EXTRA_IMAGE_CAPTIONS = "ImageCaptions";
	
	private ArticleImageGallery mGallery;
	private GalleryAdapter mAdapter;
	private List<String> mImageCaptions;
	private TextView mImageCaptionView;
	
	private AnalyticSession analyticsSession = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		/* Set up analytics */
		String key = ExternalResources.getLocalyticsKey();
		analyticsSession = AnalyticsSessionCreator.getSession(this, key);
		analyticsSession.reportActivityLoad("PictureGallery");
		
		setContentView(ExternalResources.getPictureGalleryActivityLayoutId());
		
		Bundle ext = getIntent().getExtras();
		if (ext.containsKey(EXTRA_ARTICLE_URL))
			analyticsSession.reportArticleLoad(ext.getString(EXTRA_ARTICLE_URL));

		final ArrayList<String> imageUrls = ext.getStringArrayList(EXTRA_IMAGE_ARTICLE_IMAGES);
		mImageCaptions = ext.getStringArrayList(EXTRA_IMAGE_CAPTIONS);
		
		mGallery = (ArticleImageGallery)findViewById(ExternalResources.getPictureGalleryId()); 
		mImageCaptionView = (TextView)findViewById(ExternalResources.getPictureGalleryImageCaptionId());
		mImageCaptionView.setVisibility(View.VISIBLE);
		
		mAdapter = new GalleryAdapter(this, imageUrls);
		mGallery.setAdapter(mAdapter);
		// Starts the download chain with the queue the adapter built in its constructor from the
		// images that are not already stored.
		mAdapter.notifyDataSetChanged();
		mAdapter.downloadNextImage();
		
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Localytics: Report image gallery view
				if (position >= 0 && position < imageUrls.size()) {
					String url = imageUrls.get(position);
					if (url != null)
						analyticsSession.reportGalleryImageLoad(url);
				}
				
				// The caption text is updated even while it is hidden, so a later fade-in shows
				// the selected image's caption.
				mImageCaptionView.setText(Html.fromHtml(mImageCaptions.get(position)));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position,
					long id) {
				if (mImageCaptionView != null) {
					// Each tap toggles the caption with a 500 ms fade; a view that is neither
					// VISIBLE nor INVISIBLE is left alone.
					if (mImageCaptionView.getVisibility() == View.INVISIBLE) {
						mImageCaptionView.setText(Html.fromHtml(mImageCaptions.get(position)));		
					
						AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
						anim.setDuration(500);
						mImageCaptionView.startAnimation(anim);
									
						mImageCaptionView.setVisibility(View.VISIBLE);
					}
					else if (mImageCaptionView.getVisibility() == View.VISIBLE) {
						AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
						anim.setDuration(500);
						// Visibility becomes INVISIBLE only when the fade-out ends, so the caption
						// stays drawn while it fades; the fade-in sets VISIBLE as soon as it
						// starts.
						anim.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								mImageCaptionView.setVisibility(View.INVISIBLE);
							}
						});
						mImageCaptionView.startAnimation(anim);
					}
				}
			}
		
		});
		
	    // A fresh start keeps the caption VISIBLE as set above, while a recreated activity
	    // restores the saved visibility and selection.
	    if (savedInstanceState != null) {  
		    if (savedInstanceState.getBoolean(IMG_CAPTION_WAS_VISIBLE))
		    	mImageCaptionView.setVisibility(View.VISIBLE);
		    else
		    	mImageCaptionView.setVisibility(View.INVISIBLE);
	    	
		    mGallery.setSelection(savedInstanceState.getInt(CURRENT_IMG));
	    }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putBoolean(IMG_CAPTION_WAS_VISIBLE, mImageCaptionView.getVisibility() == View.VISIBLE);
		// Saves INVALID_POSITION if nothing is selected; onCreate passes it back to setSelection
		// unchanged.
		bundle.putInt(CURRENT_IMG, mGallery.getSelectedItemPosition());	
	}
	
	@Override
	protected void onDestroy() {
		// Localytics: Close Analytics session 
		analyticsSession.onDestroy();
		
		if (mAdapter != null)
			mAdapter.clearQueue();

		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Localytics: Upload data
		analyticsSession.onPause();
		
		super.onPause();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The left and right D-pad keys move the selection by one and are always reported as
		// handled. For example, at position 0 a left press gives -1 and is ignored, and the right
		// bound is the caption count. Other keys go to the superclass.
		boolean handled = true;
		int newPosition;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			newPosition = mGallery.getSelectedItemPosition() - 1;
			if (newPosition >= 0)
				mGallery.setSelection(newPosition);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			newPosition = mGallery.getSelectedItemPosition() + 1;
			if (newPosition < mImageCaptions.size())
				mGallery.setSelection(newPosition);
			break;
		default:
			handled = super.onKeyUp(keyCode, event);
			break;
		}
		return handled;
	}
	
	/**
	 * Adapter that shows an image view for an image ImageManager can load from file, or a loading
	 * text otherwise, and runs a serial download queue for the missing images.
	 */
	public class GalleryAdapter extends BaseAdapter {	
		private List<String> mImageUrls;
		private Context mContext;
		/**
		 * The URL at the head of the queue is the one being downloaded; it is removed only in the
		 * loader callback.
		 */
		private List<String> mDownloadQueue = new LinkedList<String>();
		/**
		 * True while a loader is in flight, so queuing a URL from getView does not start a second
		 * chain.
		 */
		private boolean mDownloading = false;
		
		public GalleryAdapter(Context context, List<String> imageUrls) {
			mContext = context;
			mImageUrls = imageUrls;
			fillDownloadQueue();
		}
		
		/**
		 * Queues only the URLs that ImageManager reports as not yet in the file system; a URL
		 * listed twice is queued twice.
		 */
		private void fillDownloadQueue() {
			for(String imageUrl : mImageUrls) {
				if (!ImageManager.isImageInFileSystem(imageUrl, mContext)) {
					mDownloadQueue.add(imageUrl);
				}
			}		
		}

		public void clear() {
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mImageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			// The item is just its position; the views find their data by indexing mImageUrls.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View view = null;
	    	String url = mImageUrls.get(position);
			Drawable drawable = ImageManager.getDrawableFromFile(url, PictureGalleryActivity.this);
			if (drawable != null) {
				ImageView imageView;
	    		// A recycled view is reused only when it has the type needed, because a slot can
	    		// switch from loading text to image.
	    		if (convertView == null || !(convertView instanceof ImageView))
	    			imageView = createImageView();
	    		else
	    			imageView = (ImageView)convertView;

	    		imageView.setImageDrawable(drawable);
	    		view = imageView;
	    	}
	    	else {
		    	TextView loadingText;
	    		if (convertView == null || !(convertView instanceof TextView))
	    			loadingText = (TextView) createLoadingView();
	    		else
	    			loadingText = (TextView) convertView;

		    	// The missing image is queued at most once, and the chain is started if no
		    	// download is running.
		    	addToDownloadQueueIfNotYetThere(url);
		    	view = loadingText;
	    	}
			return view;
	    }
	    
	    private View createLoadingView() {
	    	TextView loadingText = new TextView(mContext);
	    	loadingText.setText("Loading image...");
	    	loadingText.setTextSize(16);
	    	loadingText.setTextColor(Color.WHITE);
	    	loadingText.setGravity(Gravity.CENTER);
	    	Gallery.LayoutParams params = new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    	loadingText.setLayoutParams(params);	
			return loadingText;
	    }
	    
	    private ImageView createImageView() {
			ImageView imageView = new ImageView(mContext);
			Gallery.LayoutParams params = new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(params);		
			return imageView;
	    }
	    
	    /**
	     * Downloads the head of the queue and calls itself again from either callback, so images
	     * load one at a time until the queue is empty.
	     */
	    private void downloadNextImage() {
	    	mDownloading = true;
	    	if (mDownloadQueue.isEmpty()) {
	    		mDownloading = false;
	    	}
	    	else {
	    		ImageLoader loader = new ImageLoader() {
					@Override
					public void onImageReady(Bitmap bitmap, String url) {
						/*
						 * Only repaint when the loaded image is near the currently viewed photo
						 */
						int distance = Math.abs(mImageUrls.indexOf(url) - mGallery.getSelectedItemPosition());
						if (distance <= 1)
							notifyDataSetChanged();
						mDownloadQueue.remove(url);
						// Puts the selected image next in line, so the one being viewed loads
						// before the images further away.
						moveTheCurrentlyViewedImageToFrontOfTheQueue();
						downloadNextImage();
					}
					
					@Override
					public void onImageError(String url) {
						mDownloadQueue.remove(url);
						downloadNextImage();
					}
				};
	    		loader.loadImage(mDownloadQueue.get(0), mContext);
	    	}
	    }
	    
	    private void moveTheCurrentlyViewedImageToFrontOfTheQueue() {
	    	int pos = mGallery.getSelectedItemPosition();
	    	if (pos != AdapterView.INVALID_POSITION) {
	    		String url = mImageUrls.get(pos);
	    		// If the selected URL is not queued, remove returns false and the queue order
	    		// stays as it was.
	    		if (mDownloadQueue.remove(url))
	    			mDownloadQueue.add(0, url);
	    	}
	    }
	    
	    private void addToDownloadQueueIfNotYetThere(String imageUrl) {
	    	if (!mDownloadQueue.contains(imageUrl)) {
	    		mDownloadQueue.add(imageUrl);
	    		if (!mDownloading)
	    			downloadNextImage();
	    	}
	    }
	    
	    /**
	     * Called from onDestroy; with the queue empty, a loader still in flight finds nothing next
	     * when it reports back, and the chain stops.
	     */
	    public void clearQueue() {
	    	if (mDownloadQueue != null)
	    		mDownloadQueue.clear();
	    }
	}
}

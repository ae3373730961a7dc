/*
 * Renders an Article as an HTML page built in code and routes taps on that page. showArticle and
 * showPaywallRegistrationArticle store the article, set the paywall fields, install a new
 * ArticleWebClient and load the HTML from convert. convert assembles the sections in the order
 * given by ExternalResources.getArticleLayoutOrder. The inner client catches the pseudo-links
 * "article_image_tag" and "article_video_tag" to open a gallery or a video player. Other URLs go
 * to overridable hooks that do nothing here. current_article, isPaywallArticle and paywallEndpoint
 * are shared by convert, createBody and the client, so they must be set before convert runs.
 */
package com.peltador.pressenginelib.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.belrivel.conmiokit.model.Article;
import com.belrivel.conmiokit.model.Image;
import com.belrivel.conmiokit.model.ImageVariant;
import com.belrivel.conmiokit.model.Video;
import com.belrivel.conmiokit.model.VideoVariant;
import com.peltador.pressenginelib.ExternalResources;
import com.peltador.pressenginelib.analytics.AnalyticSession;
import com.peltador.pressenginelib.utils.DateFormatHelper;
import com.peltador.pressenginelib.utils.PictureGalleryCreator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.List;

/**
 * WebView for rendering articles
 * 
 *
 */
public class ArticleWebView extends WebView {

	private String stylesheet = null;
	private Article current_article = null;
	private AnalyticSession analyticsSession = null;
	/**
	 * True after showArticle gets a subscription-only article, which loads nothing, or after
	 * showEmpty. isRegistrationPage exposes it.
	 */
	private boolean registrationPage = false;
	/**
	 * When true, convert adds tracking meta tags, an external stylesheet and scripts, and the
	 * client sends non-tel links to onPaywallUrl.
	 */
	private boolean isPaywallArticle = false;
	/**
	 * When non-null, createBody appends this text inside a paywalldiv at the end of the article
	 * body.
	 */
	private String paywallEndpoint = null;

	/**
	 * Installs ArticleWebClient at construction, so link taps and page-load hooks work before the
	 * first article is shown.
	 */
	public ArticleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setVerticalFadingEdgeEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		setWebViewClient(new ArticleWebClient());
		getSettings().setJavaScriptEnabled(true);
		
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

	}
	
	/**
	 * Sets no WebViewClient here, so the hooks below are not called until a show method installs
	 * ArticleWebClient.
	 */
	public ArticleWebView(Context context) {
		super(context);
		
		setVerticalFadingEdgeEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		getSettings().setJavaScriptEnabled(true);
		
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

	}
	
	 
	public void setAnalyticsSession(AnalyticSession a) {
		this.analyticsSession = a;
	}
	
	/**
	 * Empty hook that subclasses can override. ArticleWebClient calls it with the shown article's
	 * ID when a page starts loading.
	 */
	public void onPageLoadBegin(String articleid) {

	}
	
	public void onPageLoaded(String articleid) {
		
	}
	
	/**
	 * Receives every non-tel URL tapped on a paywall page. That URL is never loaded in this view.
	 */
	public void onPaywallUrl(String url) {
		
	}
	
	/**
	 * Its result is returned from shouldOverrideUrlLoading. Returning false lets the WebView load
	 * the URL itself, and true stops it.
	 */
	public boolean onUrlClicked(String url) {
		return false;
	}
	
	
	public void setStyleSheet(int res) {
		stylesheet = readRawTextFile(getContext(), res);
	}
	
	public void setStyleSheet(String sty) {
		stylesheet = sty;
	}
	
	public void setArticleTextSize(WebSettings.TextSize size) {
		this.getSettings().setTextSize(size);
	}
	
	/**
	 * A null article only clears current_article. A subscription-only article sets
	 * registrationPage and loads nothing, so the previous page stays visible and the paywall
	 * fields keep their values.
	 */
	public void showArticle(Article article) {
		current_article = article;
		if (article != null) {
			if (article.subscriptionIsRequired()) {
				registrationPage = true;
			} else {
			registrationPage = false;
			isPaywallArticle = false;
			paywallEndpoint = null;
			// A fresh client is installed on each load, and it reads the fields just reset above.
			this.setWebViewClient(new ArticleWebClient());
			String html = convert(article, stylesheet);
			loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
			}
		}
	}
	
	/**
	 * Unlike showArticle, this leaves registrationPage unchanged and renders even if the article
	 * requires a subscription.
	 */
	public void showPaywallRegistrationArticle(Article article, String endpoint) {
		current_article = article;
		if (article != null) {
			isPaywallArticle = true;
			paywallEndpoint = endpoint;
			this.setWebViewClient(new ArticleWebClient());
			String html = convert(article, stylesheet);
			loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
		}
	}
	
	/**
	 * current_article is left as it was, so the page callbacks can still report its ID.
	 */
	public void showEmpty() {
		loadDataWithBaseURL(null, "<html></html>", "text/html", "utf-8", "about:blank");
		registrationPage = true;
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
    }
    
    @Override
    protected void onMeasure(int wms, int hms) {
    	super.onMeasure(wms, hms);
    }
    
    /**
     * Re-assigning the current layout params makes the view request a new layout pass.
     */
    public void forceSize() {
    	setLayoutParams(getLayoutParams());
    }
	
	public Article getCurrentlyShownArticle() {
		return current_article;
	}
	
	public boolean isRegistrationPage() {
		return registrationPage;
	}
	
	/**
	 * Returns null if reading fails. URLEncoder turns spaces into '+', and those are then replaced
	 * by %20. For example "a b" becomes "a+b" and then "a%20b", while a literal '+' is already
	 * encoded as %2B and is left alone. Each line ends with '\n'.
	 */
	private String readRawTextFile(Context ctx, int resId)
	{
	    InputStream inputStream = ctx.getResources().openRawResource(resId);

	    InputStreamReader inputreader = new InputStreamReader(inputStream);
	    String line;
	    StringBuilder text = new StringBuilder();

	    try (BufferedReader buffreader = new BufferedReader(inputreader)) {
	        while (( line = buffreader.readLine()) != null) {
	        	line = URLEncoder.encode(line);
	    	    line = line.replace("+", "%20");
	            text.append(line);
	            text.append('\n');
	        }
	    } catch (IOException e) {
	        return null;
	    }
	    return text.toString();
	}

	/**
	 * Article fields are concatenated without HTML escaping, so markup in a headline or body is
	 * rendered as markup.
	 */
	private String convert(Article article, String stylesheet)
	{
		String html = "";
		html += "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">";
		html += "<html>";
		html += "<head>";
		html += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">";
		if (article.getHeadline() != null) {
		html += "<title>" + article.getHeadline() + "</title>";
		}
		html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/" + stylesheet + "\">";
		html += "<style type=\"text/css\">";
		// When paragraph spacing is off, paragraphs inside the body div get zero vertical margins.
		if (!ExternalResources.isParagraphSpacing()) {
			html += "div#articlebody p { margin-top: 0px; margin-bottom: 0px; }";
		}
		html += "* { -webkit-tap-highlight-color: rgba(0,0,0,0); }";	// disable highlight
		html += "</style>";
		
		if (isPaywallArticle) {
			html += "<META NAME=\"WT.cg_n\" CONTENT=\"Digital Subscription\"><META NAME=\"WT.cg_s\" CONTENT=\"Gazette\"><META NAME=\"WT.z_gpt\" CONTENT=\"E-Commerce\"><META NAME=\"WT.z_gpst\" CONTENT=\"Purchase\"><META NAME=\"WT.si_n\" CONTENT=\"Digital Subscription\"><META NAME=\"WT.si_x\" CONTENT=\"1\"><META NAME=\"WT.ti\" CONTENT=\"Gateway - Gazette Android app\"><META NAME=\"WT.z_plat\" CONTENT=\"Android app\"><META NAME=\"WT.a_nm\" CONTENT=\"Android\"><META NAME=\"WT.z_app\" CONTENT=\"gazette-android\"><META NAME=\"WT.z_dcsm\" CONTENT=\"0\">";
			String externalCss = "https://www.newspaper.example/css/0.1/screen/mobile/build/membercenter/1.0/app/android/gateway/styles.css";
			html += "<link rel='stylesheet' type='text/css' href='" + externalCss + "'/>\n";

			html += "<script type=\"text/javascript\" src=\"https://www.newspaper.example/js/app/lib/prototype/1.7/prototype.js\"/>";
		}
		
		html += "</head>";
		
		html += "<body>";
		
		Image image = article.getArticleImage(getContext());
		Video	video = article.getVideo();
		
		// Layout names that are not recognised are ignored, and a repeated name renders its
		// section again.
		String[] layoutOrder = ExternalResources.getArticleLayoutOrder();
		boolean mergeCaptionAndImageCredit = ExternalResources.isMergeCaptionAndImageCredit();
		
		for(int i = 0; i < layoutOrder.length; i++) {
			if (layoutOrder[i].equals("kicker")) {
				html += createKicker(article);
			} else if (layoutOrder[i].equals("headline")) {
				html += createHeadline(article);
			} else if (layoutOrder[i].equals("article_author")) {
				html += createArticleAuthor(article);
			} else if (layoutOrder[i].equals("published")) {
				html += createPublishedDate(article);
			} else if (layoutOrder[i].equals("image")) {
				html += createImage(article, image, video);
			} else if (layoutOrder[i].equals("image_author") && !mergeCaptionAndImageCredit) {
				html += createImageAuthor(image, video);
			} else if (layoutOrder[i].equals("caption")) {
				html += createCaption(article, image, video, mergeCaptionAndImageCredit);			
			} else if (layoutOrder[i].equals("body")) {
				html += createBody(article, image);
			}
		}
		
		if (isPaywallArticle) {
			html += "<script type=\"text/javascript\" src=\"https://www.newspaper.example/js2/build/analytics/mobile.js\"/><script type=\"text/javascript\" src=\"https://myaccount.newspaper.example/js/app/myaccount/utils/Tracking.js\"/>";
		}
		
		html += "</body>";
		html += "</html>";
		
			
		return html;
	}
	
	/**
	 * Returns an empty string when the kicker is null, so no empty div is emitted. The headline
	 * and author builders below follow the same rule.
	 */
	private String createKicker(Article article) {
		String html = "";
		if (article.getKicker() != null) {		
				html += "<div id=\"kicker\">" + article.getKicker() + "</div>";
		}	
		return html;
	}
	
	private String createHeadline(Article article) {
		String html = "";
		if (article.getHeadline() != null) {
				html += "<h1 id=\"headline\">" + article.getHeadline() + "</h1>";
		}		
		return html;
	}

	private String createArticleAuthor(Article article) {
		String html = "";
		if (article.getAuthor() != null) {
			html += "<div id=\"author\">" + article.getAuthor() + "</div>";
		}
		return html;
	}
	
	private String createPublishedDate(Article article) {
		String html = "";
		// Emits nothing when getPublishDate() returns null. The text shown is the formatted
		// getPublished() value, prefixed with "Published: ".
		if (article.getPublishDate() != null) {
			DateFormatHelper formatDate = new DateFormatHelper(getContext());
			html += "<div id=\"published\">Published: " + formatDate.formatTimestamp(article.getPublished()) + "</div>";
		}
		return html;
	}
	
	/**
	 * Wraps the full-screen variant in a pseudo-link that the client intercepts, and a video takes
	 * precedence over the gallery. The opening and closing anchor conditions match, so the tags
	 * stay balanced. When there is no video and the URL is null, no anchor is written.
	 */
	private String createImage(Article article, Image image, Video video) {
		String html = "";
		if (image != null) {
			ImageVariant imgvariant = image.getFullScreen(getContext());
			if (imgvariant != null) {
    			if(video != null) {
    	        	html += "<a href=\"article_video_tag\">";
    			} else if(imgvariant.getUrl() != null) {
    	    		  html += "<a href=\"article_image_tag\">";
    			}
    			
    			html += "<div id=\"image_wrapper\">";
    			// The overlay icon appears for a video or for a gallery of more than one image.
    			if(video != null || article.getImages().size() > 1) {
    				html += "<img id=\"gallery_icon\" src=\"file:///android_asset/ic_video.png\" />";
    			}
    			html += "<img id=\"image\" src=\"" + imgvariant.getUrl() + "\"/>";
    			html += "</div>";
    			
    			if(video != null || imgvariant.getUrl() != null) {
    				html += "</a>";
    			}
			}
		}
		return html;
	}

	private String createImageAuthor(Image image, Video video) {
		String html = "";
		if (image != null && image.getAuthor() != null) {
			html += "<div id=\"image_author\">";
			html += image.getAuthor().toUpperCase();
			html += "</div>";
		}
		return html;
	}
	
	/**
	 * Requires an image even for a video, and renders only if an image caption or a video exists.
	 * Example with a video captioned "Fire": the bold video hint text, then "| Fire", then "
	 * (author)" when the credit is merged and the image has an author.
	 */
	private String createCaption(Article article, Image image, Video video, boolean mergedCaptionAndCredit) {
		String html = "";
		if (image != null && (image.getCaption() != null || video != null)) {
			
			html += "<div id=\"caption\">";
			html += "<strong class=\"click_image_hint\">";
			String caption = "";
			if (video != null) {
				caption = ExternalResources.getArticleVideoText();
				html += caption;
			} else if(article.getImages().size() > 1) {
				caption = ExternalResources.getArticleSlideshowText();
				html += caption;
			}
			html += "</strong>";
			
			if(video != null) {
				html += "| ";
				caption = video.getCaption();
				if(caption != null) html += caption;
			} else { 		
				if(article.getImages().size() > 1) {
	    			html += "| ";
	    		}
				
				caption = image.getCaption();
				if(caption != null) html += caption;
			}
			
			if(mergedCaptionAndCredit && image.getAuthor() != null) {
				html += "<span id=\"merged_image_author\"> (" + image.getAuthor() + ")" + "</span>";
			}
			
			html += "</div>";
		}
		return html;
	}
	
	private String createBody(Article article, Image image) {
		String html = "";
		String articlebody = article.getBody();
		
		if (articlebody != null) { 
			// Any single non-whitespace character inside an end-marker span is replaced with the
			// character entity &#9632;.
			articlebody = articlebody.replaceAll("<span class=\"article_end_marker\">\\S</span>", "<span class=\"article_end_marker\">&#9632;</span>");

			String stylestring = "";
			if (ExternalResources.isParagraphIndentation()) {
	
				stylestring += "text-indent: " + String.valueOf(ExternalResources.getParagraphIndentAmount()) + "px;";
			}
			// Without a lead image, the body gets a 15px top margin.
			if (image == null) {
				stylestring += "margin-top: 15px;";
			}
			
			if (paywallEndpoint != null) {
				articlebody += "<div class=\"paywalldiv\">" + paywallEndpoint + "</div>";

			}
			
			html += "<div id=\"articlebody\" style=\"" + stylestring + "\">" + articlebody + "</div>";
		}
		return html;
	}
	
	/**
	 * Returning true from shouldOverrideUrlLoading keeps the WebView from loading the URL. Both
	 * pseudo-links and all paywall links always return true.
	 */
	public class ArticleWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean should = true;
			if (url.equals("article_image_tag")) {
				//image
            	List<Image> images = current_article.getImages();
            	if(images != null) {
            		// The gallery opens only when the article has an image list.
            		Intent intent = PictureGalleryCreator.create(current_article, getContext());
	    	        getContext().startActivity(intent);
            	}
            	should = true;
			} else if (url.equals("article_video_tag")) {
				//video
            	Video video = current_article.getVideo();
	        	ConnectivityManager cManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	        	NetworkInfo nInfo = cManager.getActiveNetworkInfo();
	        	VideoVariant vid = null;
	        	// Picks the variant by connection: none gives the default, Wi-Fi gives the
	        	// high-speed variant, mobile gives the low-speed variant, and any other type gives
	        	// the default.
	        	if(nInfo == null) {
	        		vid = video.getDefaultVariant(getContext());
	        	} else if(nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	        		vid = video.getHiSpeedVariant(getContext());
	        	} else if (nInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
	        		vid = video.getLowSpeedVariant(getContext());
	        	} else {
	        		vid = video.getDefaultVariant(getContext());
	        	}
	        	
	        	if(vid!=null) {
		        	String urlpath = vid.getUrl();
		        	
		        	if(urlpath == null) return true;
					// The MIME type comes from the text after the last dot, so "clip.mp4" gives
					// "video/mp4". A null URL, no dot, or nothing after the dot (as in "clip.")
					// returns without playing.
					int last = urlpath.lastIndexOf('.');
					if(last == -1) {
						return true;
					}
					String suffix = urlpath.substring(last + 1);
					if(suffix.length() < 1) return true;
					
					// Playback is reported before the player starts, so a report is sent even if
					// no activity can handle the intent.
					if(analyticsSession != null) {
						analyticsSession.reportVideoPlayback(urlpath);
					}
		        	
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(urlpath),"video/" + suffix);
					try {
						getContext().startActivity(intent);
					} catch(Exception ex) {
						Toast toast = Toast.makeText(getContext(), "Can't start a video activity",
								Toast.LENGTH_LONG);
						toast.show();
					}
	        	}
	        	should = true;
			} else {
				if (isPaywallArticle) {
					// On paywall pages, tel: links go to an external app, and a failure to start
					// it is ignored.
					if (url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						try {
							getContext().startActivity(intent);
						} catch (Exception e) {
							
						}
						should = true;
					} else {
						onPaywallUrl(url);
						should = true;
					}
					
				} else {
					should = onUrlClicked(url);
				}
			}
			return should;
		}
		
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        // The empty page may be shown before any article.
	        if (current_article != null) onPageLoadBegin(current_article.getArticleID());
	    }
		
		/**
		 * Reports the loaded article's ID. It is skipped while no article has been stored.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
	        if (current_article != null) onPageLoaded(current_article.getArticleID());
		}

	}

}

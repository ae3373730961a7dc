/*
 * Turns a tap at an adapter position into the Intent that opens that item. It returns null when
 * there is no item, and also when the item is neither a Section nor an Article. A section opens
 * its section-front screen, except for a photo-gallery section with exactly one article, which
 * opens that article. A tapped article opens ArticleActivity with a list of ids, a title and a
 * start index, taken either from the adapter's search results or from the article's visual
 * section. In a photo-gallery section, an article that needs no subscription opens a picture
 * gallery instead.
 */
package com.beltavia.pressengine.utils;

import android.content.Context;
import android.content.Intent;

import com.belrivel.conmiokit.model.Article;
import com.belrivel.conmiokit.model.Section;
import com.belrivel.conmiokit.model.Storage;
import com.beltavia.pressengine.R;
import com.beltavia.pressengine.activity.ArticleActivity;
import com.beltavia.pressengine.activity.SectionFrontActivity;
import com.peltador.pressenginelib.adapter.ArticleAdapter;
import com.peltador.pressenginelib.utils.PictureGalleryCreator;

import java.util.ArrayList;

public class IntentStartHelper 
{
    
    public static Intent getIntentForItem (Context c, ArticleAdapter adapter, int position)
    {
        Intent retIntent = null;
        
        Object o = adapter.getItem(position);
        if (o == null)
        {
            return null;
        }
        
        if (o instanceof Section)
        {
            // The type is null-checked before equals, and only a gallery section with a count of
            // exactly 1 skips the section front.
            if (((Section)o).getType()!=null && ((Section)o).getType().equals(Section.TYPE_PHOTO_GALLERY) &&  ((Section)o).getArticleCount()==1)
            {
                String articleId = ((Section)o).getArticleIdAt(0);
                Article article = Storage.getDataService(c).getArticle(articleId);
                
                // An article that needs a subscription goes through ArticleActivity, at index 0 of
                // the section's ids, rather than straight to the gallery.
                if (article.subscriptionIsRequired()) {
                    retIntent = new Intent(c, ArticleActivity.class);
                    retIntent.putExtra(ArticleActivity.EXTRA_ARTICLE_IDS, new ArrayList<String>(((Section)o).getArticles()));
                    retIntent.putExtra(ArticleActivity.EXTRA_SECTION_NAME, ((Section)o).getName());
                    retIntent.putExtra(ArticleActivity.EXTRA_CURRENT_INDEX, 0);
                } else {
                    retIntent = PictureGalleryCreator.create(article, c);
                }
            }
            else
            {
                retIntent = new Intent(c, SectionFrontActivity.class);
                retIntent.putExtra(SectionFrontActivity.EXTRA_SECTION_ID, ((Section)o).getSectionId());
            }
        }
        else if (o instanceof Article)
        {
            Article article = (Article) o;

            // A null visual section is taken to mean the item comes from search results.
            Section visualSection = adapter.getArticleVisualSection(article);
            retIntent = new Intent(c, ArticleActivity.class);
            
            // Search results
            if (visualSection == null)
            {
                retIntent.putExtra(ArticleActivity.EXTRA_ARTICLE_IDS, new ArrayList<String>(adapter.getArticles()));
                retIntent.putExtra(ArticleActivity.EXTRA_SECTION_NAME,  c.getString(R.string.search_results_header_text));
                // The adapter position is used directly as the start index into
                // adapter.getArticles().
                retIntent.putExtra(ArticleActivity.EXTRA_CURRENT_INDEX, position);
            } // Section article.
            else
            {
                // Only visible ids are passed, so the start index is looked up again by id;
                // indexOf gives -1 if this article was filtered out.
                ArrayList<String> articles = Storage.getDataService(c).filterVisibleArticles(visualSection.getArticles());

                retIntent.putExtra(ArticleActivity.EXTRA_ARTICLE_IDS, articles);
                retIntent.putExtra(ArticleActivity.EXTRA_SECTION_NAME, visualSection.getName());
                retIntent.putExtra(ArticleActivity.EXTRA_CURRENT_INDEX, articles.indexOf(article.getArticleID()));
            }
            
            // Slideshow
            if (visualSection!=null) {
	            // Here the Intent built above is replaced entirely, so its list, title and index
	            // extras are dropped.
	            if (visualSection.getType() != null && visualSection.getType().equals(Section.TYPE_PHOTO_GALLERY)) {
	            	if (!article.subscriptionIsRequired()) {
			        	retIntent = PictureGalleryCreator.create(article, c);
	            	}
			    }
            }
        }

        return retIntent;
    }

 

}

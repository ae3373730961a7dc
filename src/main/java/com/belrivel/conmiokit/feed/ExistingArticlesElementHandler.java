/*
 * Parses one feed block made of "article" elements, each holding "section" elements. For each
 * article it records the subscription and premium flags in the ArticleBuilder, and it adds the
 * article id, with its priority, to each named section. articleId tracks the open article: an
 * article start is accepted only when none is open, and a section only inside one. Anything else
 * marks the article invalid, and later starts are ignored until the closing article tag logs a
 * warning and resets state. end() tells the builder the whole block has been parsed.
 */
package com.belrivel.conmiokit.feed;

import android.util.Log;

import com.belrivel.conmiokit.model.Section;

import org.xml.sax.Attributes;

public class ExistingArticlesElementHandler extends ElementHandler 
{
	private ArticleBuilder articleBuilder;
	/**
	 * Id of the article currently open, null between articles; it is used both to reject a nested
	 * article tag and to reject a section outside an article.
	 */
	private String articleId;
	
	private static final String ARTICLE_TAG = "article";
	private static final String SECTION_TAG = "section";
	private static final String ID_ATTRIBUTE_TAG = "id";
	private static final String ARTICLE_PRIORITY_ATTRIBUTE_TAG = "articlePriority";
	private static final int REALLY_LOW_PRIORITY = Integer.MAX_VALUE;
	private static final String SUBSCRIPTION_ATTRIBUTE_TAG = "requiresSubscription";
	private static final String PREMIUM_ATTRIBUTE_TAG = "isPremiumArticle";
	
	private static final String WARN_TAG = "ExistingArticlesElementHandler";
	private static final String WARN_MESSAGE = "Invalid article in a feed. Ignoring it.";
	
	/**
	 * While true, startElement ignores every element until endElement sees the closing article tag
	 * and clears it.
	 */
	private boolean invalidArticle = false;
	
	public ExistingArticlesElementHandler(ArticleBuilder builder)
	{
		this.articleBuilder = builder;
	}

	@Override
	public void startElement(String name, Attributes atts)
	{
		if (!invalidArticle)
		{
			if (name.equals(ARTICLE_TAG) && this.articleId == null)
			{
				// Article
				startNewArticle(atts);
			}
			else if (name.equals(SECTION_TAG) && this.articleId != null)
			{
				handleSectionElement(atts);
			}
			else
			{
				// Reached for any unknown element, for a second article start while one is open,
				// and for a section outside an article.
				invalidArticle = true;
			}
		}
	}
	
	private void startNewArticle(Attributes atts)
	{
		String newArticleId = atts.getValue(ID_ATTRIBUTE_TAG);
		String subscriptionString = atts.getValue(SUBSCRIPTION_ATTRIBUTE_TAG);
		String premiumString = atts.getValue(PREMIUM_ATTRIBUTE_TAG);
		
		if (newArticleId == null)
		{
			// articleId stays null here, so sections that follow also fall into the invalid branch
			// until the article closes.
			invalidArticle = true;
		}
		else
		{
			this.articleId = newArticleId;
			
			if (subscriptionString != null)
			{
				// Only the exact string "1" gives true; "true", "yes" or "0" all give false, as
				// does a missing attribute.
				final boolean requiresSubscription = subscriptionString.equals("1");
				articleBuilder.setArticleRequiresSubscription(articleId, requiresSubscription);
			}
			else
			{
				articleBuilder.setArticleRequiresSubscription(articleId, false);
			}
			
			if (premiumString != null)
			{
				final boolean isPremium = premiumString.equals("1");
				articleBuilder.setArticlePremium(articleId, isPremium);
			}
			else
			{
				articleBuilder.setArticlePremium(articleId, false);
			}
		}
	}

	private void handleSectionElement(Attributes atts)
	{
		String sectionId = atts.getValue(ID_ATTRIBUTE_TAG);
		String priority = atts.getValue(ARTICLE_PRIORITY_ATTRIBUTE_TAG);
		
		int priorityIndex = parsePriorityIndex(priority);

		Section section = articleBuilder.getSection(sectionId);
		section.addArticle(articleId, priorityIndex);
	}

	private int parsePriorityIndex(String priority)
	{
		// A missing or non-numeric priority becomes Integer.MAX_VALUE, so these articles sort
		// after numbered ones; "3" gives 3, "abc" gives MAX_VALUE.
		int result = Integer.MAX_VALUE;
		
		if (priority != null)
		{
			try
			{
				result = Integer.parseInt(priority);
			}
			catch (NumberFormatException e)
			{
				// ignore this exception
			}
		}
		
		return result;
	}

	@Override
	public void characters(String characterData)
	{
	}
	
	@Override
	public void endElement(String name)
	{
		// Only the closing article tag resets state; closing section tags need nothing because
		// each section is handled completely at its start.
		if (name.equals(ARTICLE_TAG))
		{
			if (invalidArticle)
			{
				Log.w(WARN_TAG, WARN_MESSAGE);
			}
			
			articleId = null;
			invalidArticle = false;
		} 
	}
	
	@Override
	public void end()
	{
		articleBuilder.notifyExistingArticlesElementParsed();
	}
}

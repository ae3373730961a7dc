/*
 * Gives pressed rows visual feedback in a list of sections and articles. A press on a section
 * header paints that row's layout with the section color at half alpha and the header text white,
 * remembering the views and original color so restorePreviousColor can undo it on release, cancel,
 * an outside touch or a vertical move of more than 30 pixels. A press on an article instead tints
 * the list's selector with the color of the article's visual section, looked up through the
 * adapter. Both return paths give false, so the list still handles every touch itself.
 */
package com.peltador.pressenginelib.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrivel.conmiokit.model.Article;
import com.belrivel.conmiokit.model.Section;
import com.peltador.pressenginelib.adapter.ArticleAdapter;

public class ListViewColorListener implements View.OnTouchListener {

	/**
	 * Opaque black, treated as "no section color".
	 */
	public static final int NO_COLOR = 0xFF000000;
	

	/**
	 * Background set on a section row when its highlight is undone.
	 */
	private static final int RESTORE_COLOR = 0x10000000;
	
	private ArticleAdapter adapter;
	private Drawable selector = null;

	private boolean isPressed = false;
	private int yHit = -10000;

	private TextView restoreView;
	private LinearLayout restoreParentLayout;
	/**
	 * The section's color, put back as the header text color on restore.
	 */
	private int restoreColor; 	
	
	public ListViewColorListener(Context context, ArticleAdapter adapter) {
		this.adapter = adapter;
	}

	private void restorePreviousColor() {
		
		if (restoreView != null) {
			restoreParentLayout.setBackgroundColor(RESTORE_COLOR);
			restoreView.setTextColor(restoreColor);
			restoreView.setBackgroundColor(Color.TRANSPARENT);
			restoreView = null;			
		}

	}
	
	@Override
	public boolean onTouch(View view, MotionEvent e) {

		ListView lv = (ListView) view;

		final int action = e.getAction();

		// do we need to restore the color that we highjacked?

		if (action==MotionEvent.ACTION_CANCEL) {
			isPressed = false;
			restorePreviousColor();
		}

		if (action==MotionEvent.ACTION_UP) {
			isPressed = false;
			restorePreviousColor();
		}

		if (action==MotionEvent.ACTION_OUTSIDE) {
			isPressed = false;
			restorePreviousColor();
		}

		// For example, a press at y=100 followed by a move to y=131 gives a distance of 31, which
		// undoes the highlight and makes 131 the new reference point.
		if (action==MotionEvent.ACTION_MOVE && isPressed) {
			int yNew = (int)e.getY();
			if (Math.abs(yHit-yNew)>30) {
				restorePreviousColor();
				yHit = yNew;
			}
		}

		if (action == MotionEvent.ACTION_DOWN) {
			yHit = (int)e.getY();
		}

		final int x = (int)e.getX();
		final int y = (int)e.getY();

		int itemPosition = lv.pointToPosition(x, y);

		// pressing on the screen

		if (action == MotionEvent.ACTION_DOWN && itemPosition != ListView.INVALID_POSITION) {

			isPressed = true;

			Object itemObject = lv.getItemAtPosition(itemPosition);

			if (itemObject != null) {

			Section visualSection = null;


			// if section, manage visuals, ignore section color

			if (itemObject instanceof Section) {

				visualSection = (Section)itemObject;

				int color = visualSection.getColor();

				// Keeps the RGB and forces alpha to 0x80, e.g. 0xFF3366CC becomes 0x803366CC; a
				// section with no color gets opaque light grey instead.
				if (color == NO_COLOR) color = 0xFFD3D3D3;
				else color = (0x80000000) | (0x00FFFFFF & color);
				
				// get references to layouts to refresh their colors

				final int firstListItemPosition = lv.getFirstVisiblePosition();

				// pointToPosition gives an adapter position while getChildAt takes an index among
				// visible rows, e.g. position 12 with 10 as the first visible gives child 2.
				int requestedPosition = itemPosition - firstListItemPosition;

				if ((requestedPosition >= 0) && (requestedPosition < lv
						.getChildCount())) {

					// the header of the section

					restorePreviousColor();

					TextView text = (TextView) lv
							.getChildAt(requestedPosition).findViewById(ArticleAdapter.id_article_header);

					LinearLayout compositeView = (LinearLayout)lv.getChildAt(requestedPosition); 
					
					text.setTextColor(Color.WHITE);
					compositeView.setBackgroundColor(color);

					// restore it after unpress
					
					restoreParentLayout = compositeView;
					restoreView = text;
					restoreColor = visualSection.getColor(); // restore with current color
					
				} // end layout highjacking

				// Cleared so the selector tint below is removed for section rows, whose highlight
				// is the row background instead.
				visualSection = null;

			} else if (itemObject instanceof Article) {
				Article article = (Article) itemObject;
				visualSection = adapter.getArticleVisualSection(article);
			}

			// set selector color

			if (selector == null) {
				// Fetched and mutated once, then cached; mutate gives this list its own drawable
				// state, so the filter and alpha set below do not appear on other views sharing
				// the same drawable.
				selector = lv.getSelector();
				if (selector != null) {
					try {
						selector = selector.mutate();
					} catch (NullPointerException ex) {
						return false;
					}				
					if (selector != null) lv.setSelector(selector);
				}
			}

			if (lv.getSelector() != null) {
				if (visualSection!=null 
						&& visualSection.getColor() != NO_COLOR) {
					// A multiply-only LightingColorFilter scales each channel by the section
					// color's channel over 255, e.g. 0xFF3366CC cuts red to 0x33/255 of its value
					// while keeping most of the blue.
					LightingColorFilter filter = new LightingColorFilter(visualSection.getColor(),0x00000000);
					lv.getSelector().setColorFilter(filter);
					lv.getSelector().setAlpha(128);
				} else { // section item or NO_COLOR
					lv.getSelector().setColorFilter(null);
				}
			}
			lv.invalidate();
			}
		}
		return false;
	}
}

/*
 * Replaces the Gallery's momentum fling with a step of one item: a leftward fling (negative
 * velocity) selects the next position, any other fling the previous one, and a position outside
 * the items is ignored.
 */
package com.peltador.pressenginelib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The picture gallery's pager: a fling moves one picture at a time.
 */
@SuppressWarnings("deprecation")
public class ArticleImageGallery extends Gallery {

	public ArticleImageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int position = getSelectedItemPosition() + (velocityX < 0 ? 1 : -1);
		if (position >= 0 && position < getCount()) {
			setSelection(position, true);
		}
		return true;
	}
}

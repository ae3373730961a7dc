package com.peltador.pressenginelib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Customized {@link ListView} that computes its own
 * scrollbar size and position.
 *
 */
public class ArticleListView extends ListView {

	public ArticleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int computeVerticalScrollExtent() {
		// Size of the scrollbar thumb on a scale of 100,
		// relative to the height of the visible children
		if(getChildCount()==0) return 0;
		int firstchildtop = getChildAt(0).getTop();
		int lastchildbottom = getChildAt(getChildCount()-1).getBottom();
		int totalheight = -firstchildtop + lastchildbottom;
		int result = 10; 
		if(totalheight>0)
			 result  = getHeight()*100/totalheight;	    
		return result;
	}

	@Override
	protected int computeVerticalScrollOffset() {
		if(getChildCount()==0) return 0;
		int firstchildtop = getChildAt(0).getTop();
		int lastchildbottom = getChildAt(getChildCount()-1).getBottom();
		int totalheight = -firstchildtop + lastchildbottom;
		int result = 0;
		if(totalheight>0)
			result = -firstchildtop*100/totalheight;
		return result;
	}

	@Override
	protected int computeVerticalScrollRange() {
		// This should be 100
		if(getChildCount()==0) return 0;
		return 100;
	}



}

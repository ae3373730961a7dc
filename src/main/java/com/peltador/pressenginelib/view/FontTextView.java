/*
 * Each font name is looked up in a static cache first and read from the assets only on a miss,
 * whether it comes from the fontName attribute in the XML constructor or from updateTypeface.
 * addEmptyView reuses the class for a list's empty text.
 */
package com.peltador.pressenginelib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peltador.pressengine.R;

import java.util.HashMap;
import java.util.Map;

/**
 * TextView in a font from the assets ("NAME.ttf"), named by the fontName attribute or by
 * updateTypeface.
 */
public class FontTextView extends TextView {

	/**
	 * Keyed by name without the .ttf extension; a name that fails to load is not cached and is
	 * tried again on the next call.
	 */
	private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

	public FontTextView(Context context) {
		super(context);
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
		String fontName = a.getString(R.styleable.FontTextView_fontName);
		a.recycle();
		if (fontName != null) {
			updateTypeface(fontName);
		}
	}

	public void updateTypeface(String fontName) {
		Typeface typeface = typefaces.get(fontName);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(getContext().getAssets(), fontName + ".ttf");
				typefaces.put(fontName, typeface);
			} catch (RuntimeException e) {
				Log.w("FontTextView", "No font " + fontName);
				return;
			}
		}
		setTypeface(typeface);
	}

	/** Puts a text view beside the list, which shows it while the list is empty. */
	public static void addEmptyView(ListView listView, String text) {
		TextView emptyView = new FontTextView(listView.getContext());
		emptyView.setText(text);
		emptyView.setGravity(Gravity.CENTER);
		// The list must already have a ViewGroup parent, which the text view then fills.
		emptyView.setTextColor(0xFF666666);
		((ViewGroup) listView.getParent()).addView(emptyView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setEmptyView(emptyView);
	}
}

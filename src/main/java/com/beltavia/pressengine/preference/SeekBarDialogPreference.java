/*
 * A settings dialog with a seek bar chooses how many articles to show per section, and it keeps
 * that count under its own key in the shared preferences instead of using the base class's
 * persistence. Opening the dialog reads the stored count (default 3) into the bar and the title.
 * Dragging the bar updates the title as it moves. Confirming saves the bar's value, while
 * cancelling puts back the title of the stored count.
 */
package com.beltavia.pressengine.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.beltavia.pressengine.R;

public class SeekBarDialogPreference extends DialogPreference {
    private SeekBar mArticleCountBar;
    private static final int DEFAULT_ARTICLE_COUNT = 3;
    private static final String SETTING_VISIBLE_ARTICLE_COUNT = "VACOUNT";
    
    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The count is written by hand in onDialogClosed under SETTING_VISIBLE_ARTICLE_COUNT, so
        // the base class must not persist a value of its own.
        setPersistent(false);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        mArticleCountBar = (SeekBar) view.findViewById(R.id.articles_per_section_seekbar);
        int vaCount = getSharedPreferences().getInt(SETTING_VISIBLE_ARTICLE_COUNT, DEFAULT_ARTICLE_COUNT);
        this.setTitle(getContext().getString(R.string.settings_articles_per_section) + String.valueOf(vaCount));
        // The bar is zero-based, so progress is the count minus one: a stored 3 becomes progress
        // 2, and progress 0 means one article.
        mArticleCountBar.setProgress(vaCount - 1);
        
        mArticleCountBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				String title = getContext().getString(R.string.settings_articles_per_section) + String.valueOf(progress + 1); 
				SeekBarDialogPreference.this.setTitle(title);
			}
		});
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // While dragging, the title may show a value that was never saved, so a cancel reloads it
        // from the stored count.
        if (!positiveResult) { 
            int vaCount = getSharedPreferences().getInt(SETTING_VISIBLE_ARTICLE_COUNT, DEFAULT_ARTICLE_COUNT);
            String title = getContext().getString(R.string.settings_articles_per_section) + String.valueOf(vaCount);
            this.setTitle(title);
        }
        else {
            // mArticleCountBar is only set in onBindDialogView, so this relies on the dialog
            // having been bound; progress 4 saves 5 articles.
            int articleCount = mArticleCountBar.getProgress() + 1;
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putInt(SETTING_VISIBLE_ARTICLE_COUNT, articleCount);
            editor.commit();
        }
    }

}

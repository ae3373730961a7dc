/*
 * Stand-in for the ad network SDK's AdListActivity (com.medialets.advertising): a plain
 * ListActivity.
 */
package com.medialets.advertising;

import android.app.ListActivity;

public class AdListActivity extends ListActivity {
}

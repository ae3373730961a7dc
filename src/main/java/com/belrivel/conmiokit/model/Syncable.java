package com.belrivel.conmiokit.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A model object that is stored as one row: export gives the row's values, init reads the row the
 * cursor is on.
 */
public interface Syncable {

	ContentValues export();

	boolean init(Cursor c);
}

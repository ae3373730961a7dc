package com.peltador.pressenginelib.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats article times: with the article date format for today's articles, and with the "old"
 * format for earlier ones. Both formats are string resources whose ids the app sets.
 */
public class DateFormatHelper {

	public static int id_string_article_date_format;
	public static int id_string_article_date_format_old;

	private final Context context;

	public DateFormatHelper(Context context) {
		this.context = context;
	}

	public String formatTimestamp(long timestamp) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(timestamp);
		Calendar now = Calendar.getInstance();
		boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		String format = context.getString(today ? id_string_article_date_format : id_string_article_date_format_old);
		return new SimpleDateFormat(format).format(new Date(timestamp));
	}
}

package com.meltania.juz30quran;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses the dates that feeds and track info give (RFC 822, ISO 8601, a day or a bare year). */
public final class DateParser {
	private static final String[] FORMATS = {
			"EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm Z", "dd MMM yyyy HH:mm:ss Z",
			"dd MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy" };

	private DateParser() {
	}

	/** The date, or null when the text is empty or no known form reads the whole of it. */
	public static Date parse(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		String trimmed = text.trim();
		for (String format : FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = parser.parse(trimmed, position);
			if (date != null && position.getIndex() == trimmed.length()) {
				return date;
			}
		}
		return null;
	}
}

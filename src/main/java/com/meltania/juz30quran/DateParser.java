package com.meltania.juz30quran;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses the dates that feeds and track info give (RFC 822, ISO 8601, a day or a bare year). */
public final class DateParser {
	private static final String[] FORMATS = {
			"EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm Z", "dd MMM yyyy HH:mm:ss Z",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd", "yyyy" };

	private DateParser() {
	}

	/** The date, or null when the text is empty or has none of the known forms. */
	public static Date parse(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		for (String format : FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setLenient(false);
			try {
				return parser.parse(text.trim());
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}
}

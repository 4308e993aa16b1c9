/*
 * Abstract ContentProvider base holding a per-thread transaction flag, null until each thread sets
 * it.
 */
package com.meltania.juz30quran;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	
	private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
	
}

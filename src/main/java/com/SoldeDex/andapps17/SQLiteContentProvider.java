package com.SoldeDex.andapps17;

import android.content.ContentProvider;

/**
 *  Base class for content providers backed by an SQLite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

	// Per-thread flag; each thread sees only the value it set itself.
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}

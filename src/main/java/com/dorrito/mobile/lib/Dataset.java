package com.dorrito.mobile.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public abstract class Dataset extends SQLiteOpenHelper {

	/**
	 * Static, so every Dataset instance shares one connection. It is reopened whenever it was
	 * closed.
	 */
	private static SQLiteDatabase mDatabase;
	/**
	 * El HashMap de Dao que contiene las tablas que se crean y actualizan.
	 */
	protected HashMap<String, Dao> tablas;

	/**
	 * Dataset es el objeto que contiene las tablas y los metodos para crearlas y
	 * actualizarlas.
	 * 
	 * @param context
	 * @param name
	 * @param factory
	 * @param version
	 */
	public Dataset(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	private SQLiteDatabase getDatabase() {
		synchronized (Dataset.class) {
			if (Util.isEmpty(mDatabase)) {
				mDatabase = super.getWritableDatabase();
			} else {
				if (!mDatabase.isOpen()) {
					mDatabase = super.getWritableDatabase();
				}
			}
			return mDatabase;
		}
	}

	@Override
	synchronized
	public SQLiteDatabase getWritableDatabase() {
		// Both readable and writable requests return the same writable connection.
		return getDatabase();
	}

	@Override
	synchronized
	public SQLiteDatabase getReadableDatabase() {
		return getDatabase();
	}

	/**
	 * Does nothing, so the shared connection stays open.
	 */
	synchronized
	public void close(SQLiteDatabase pDatabase) {
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLite leaves foreign keys off on every new connection. Running this on each open makes
		// the FOREIGN KEY clauses from Dao take effect.
		db.execSQL("PRAGMA foreign_keys = ON");
	}

	/********************************************************************/
	/*
	 * METODOS PUBLICOS
	 */

	public void beginTrans(SQLiteDatabase pDatabase) {
		pDatabase.beginTransaction();
	}

	public void commitTrans(SQLiteDatabase pDatabase) {
		// endTransaction commits only because it is marked successful first.
		pDatabase.setTransactionSuccessful();
		pDatabase.endTransaction();
	}

}

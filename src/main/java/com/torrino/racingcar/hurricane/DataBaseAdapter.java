/*
 * Thin wrapper over the SQLite database appaddb. open() must run before any statement, because it
 * creates the helper and the writable handle. The four SQL methods run raw statement text, and
 * close() closes the helper. Statement errors are printed and swallowed, not thrown.
 */
package com.torrino.racingcar.hurricane;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DataBaseAdapter
{
	private static final int DB_VERSION=1;
	private static final String DB_NAME="appaddb";
	
	private Context mContext=null;  
	private SQLiteDatabase mSQLiteDatabase=null;
	private DatabaseHelper dh=null;

	public DataBaseAdapter(Context context)
	{
		mContext=context;
	}
	
	public void open()
	{
		dh= new DatabaseHelper(mContext, DB_NAME, null, DB_VERSION);
		mSQLiteDatabase=dh.getWritableDatabase();
	}
	
	/**
	 * Calling this before open() throws a NullPointerException, because dh is still null.
	 */
	public void close()
	{
		dh.close();
	}
	
	public void insert(String sql)
	{
		try
		{
			mSQLiteDatabase.execSQL(sql);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void update(String sql)
	{
		try
		{
			mSQLiteDatabase.execSQL(sql);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void delete(String sql)
	{
		try
		{
			mSQLiteDatabase.execSQL(sql);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns null when rawQuery throws, so a caller that calls getCount on the result will then
	 * fail.
	 */
	public Cursor select(String sql)
	{
		Cursor cursor=null;
		try
		{
			cursor=mSQLiteDatabase.rawQuery(sql, null);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return cursor;
	}
}

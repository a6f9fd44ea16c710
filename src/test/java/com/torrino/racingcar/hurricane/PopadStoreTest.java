/*
 * Checks DownloadImage's per-package show counts in the popadt table: addPopnum adds one per call,
 * updatePopnum sets one package to 3 and leaves the others alone, and a name with a quote is
 * stored as given. popnum reads a count through DataBaseAdapter, doubling quotes for the SQL
 * literal, and gives 0 when no row matches.
 */
package com.torrino.racingcar.hurricane;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopadStoreTest {
	@Test
	public void addPopnumCountsShowsAndUpdatePopnumStopsThePackage() {
		DownloadImage downloadImage = new DownloadImage(RuntimeEnvironment.getApplication());
		downloadImage.addPopnum("com.example.a");
		downloadImage.addPopnum("com.example.a");
		downloadImage.addPopnum("com.example.b");
		assertEquals(2, popnum("com.example.a"));
		assertEquals(1, popnum("com.example.b"));

		downloadImage.updatePopnum("com.example.b");
		assertEquals(2, popnum("com.example.a"));
		assertEquals(3, popnum("com.example.b"));

		downloadImage.addPopnum("it's");
		assertEquals(1, popnum("it's"));
	}

	static int popnum(String packagename) {
		DataBaseAdapter dbAdapter = new DataBaseAdapter(RuntimeEnvironment.getApplication());
		dbAdapter.open();
		Cursor cursor = dbAdapter.select("SELECT popnum FROM popadt WHERE packagename='" + packagename.replace("'", "''") + "'");
		int popnum = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		dbAdapter.close();
		return popnum;
	}
}

/*
 * Fetches ad settings from a remote XML endpoint, copies them into AdVariable, and caches the
 * advertised image under the external /download/ folder. It also keeps a per-package pop-up count
 * in the popadt table. popAdImageDownload reads the open count and last pop time from the plpopad
 * preferences on the caller's thread, then does the network and file work on a new thread. On that
 * thread it may broadcast popad=1 when the count, cap and time checks pass. quitAdImageDownload
 * does the same fetch and cache for the quit ad without broadcasting, and addPopnum and
 * updatePopnum move the count that isShowPopad compares with 3.
 */
package com.torrino.racingcar.hurricane;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DownloadImage {
	/**
	 * Filled once in the constructor; its width and height go to the server as w and h.
	 */
	DisplayMetrics dm;
	private Context context;
	private SharedPreferences preference;
	
	/**
	 * The check below uses the value read before the stored increment, so the first launch (0)
	 * never broadcasts.
	 */
	private int openNum = 0;          //打开APP的次数
	/**
	 * A stored default of 0 lets the five-minute check pass for any real clock value.
	 */
	private int popTimeDiff = 0;      //插屏广告时间差
	
	public DownloadImage(Context context) {
		this.context = context;
		this.dm = new DisplayMetrics();
		WindowManager windowMgr = (WindowManager) context
				.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		windowMgr.getDefaultDisplay().getMetrics(this.dm);
	}

	public void popAdImageDownload() {
		this.preference = this.context.getSharedPreferences(
				"plpopad", Context.MODE_PRIVATE);
		this.openNum = this.preference.getInt(AdVariable.OPENAPPCOUNT,
				0);
		this.popTimeDiff = this.preference.getInt(
				AdVariable.POPTIMEDIFF, 0);

		// Any exception ends the thread after printing, with no retry; this includes a missing XML
		// element whose getText fails.
		new Thread() {
			public void run() {
				try {
					SharedPreferences.Editor editor = DownloadImage.this.preference
							.edit();
					// The stored count becomes openNum+1, while the field keeps the old value for
					// the show check.
					editor.putInt(AdVariable.OPENAPPCOUNT,
							1 + DownloadImage.this.openNum);
					editor.commit();

					String urlString = new String(Base64.decode(
							AdVariable.POPADURL)).replace("^%&**%$&", "");
					// The query carries the package name and screen size, e.g.
					// ?p=<package>&w=720&h=1280.
					String response = DownloadImage.requestByGet(urlString + "?p="
							+ DownloadImage.this.context.getPackageName()
							+ "&w=" + DownloadImage.this.dm.widthPixels + "&h="
							+ DownloadImage.this.dm.heightPixels);
					Document document = DocumentHelper
							.parseText(response);

					Element rootElement = document.getRootElement();

					Element appPackageElement = rootElement
							.element("apppackage");
					Element appDownInfoElement = rootElement
							.element("downinfo");
					Element closeInfoElement = rootElement
							.element("closeinfo");
					Element urlElement = rootElement.element("url");

					Element appImageUrlElement;
					Element imageNameElement;
					// Landscape devices read the popimagel/imagenamel pair; every other
					// orientation reads the portrait pair.
					if (DownloadImage.this.context.getResources()
							.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						appImageUrlElement = rootElement
								.element("popimagel");
						imageNameElement = rootElement
								.element("imagenamel");
					} else {
						appImageUrlElement = rootElement.element("popimage");
						imageNameElement = rootElement.element("imagename");
					}

					AdVariable.PopPackage = appPackageElement.getText();
					// Only the last path segment is kept, so a served name a/b/ad.png is saved as
					// /download/ad.png.
					AdVariable.adimgName = new File(imageNameElement.getText()).getName();
					AdVariable.adimgurl = appImageUrlElement.getText();
					AdVariable.downinfo = appDownInfoElement.getText();
					AdVariable.closeinfo = closeInfoElement.getText();
					AdVariable.popUrl = urlElement.getText();

					File imageFile = new File(Environment
							.getExternalStorageDirectory().getPath()
							+ "/download/" + AdVariable.adimgName);
					// An existing file is reused, so a new image served under the same name is
					// never fetched.
					if (!imageFile.exists()) {
						new File(imageFile.getParent()).mkdirs();

						URL imageUrl = new URL(AdVariable.adimgurl);

						HttpURLConnection connection = (HttpURLConnection) imageUrl
								.openConnection();
						connection.setConnectTimeout(5000);
						InputStream inputStream = connection
								.getInputStream();
						// The image is written to a .part file and renamed only after a full read,
						// so an interrupted download leaves nothing at the final name and the next
						// run tries again.
						File partFile = new File(imageFile.getPath() + ".part");
						OutputStream outputStream = new FileOutputStream(
								partFile);
						byte[] buffer = new byte[1000];
						while (true) {
							int count = inputStream.read(buffer);
							if (count == -1)
								break;
							outputStream.write(buffer, 0, count);
						}
						outputStream.close();
						inputStream.close();
						connection.disconnect();
						partFile.renameTo(imageFile);

					}

					// current time in minutes
					int currentTime=((int)(System.currentTimeMillis()/(60*1000)));
					
					// All four must hold: a prior launch, the package below the cap of 3 in
					// popadt, a nonempty package, and at least five minutes since popTimeDiff. For
					// example, currentTime 1000 and popTimeDiff 996 give 4, so nothing is sent.
					if ((DownloadImage.this.openNum >= 1)
							&& (DownloadImage.this
									.isShowPopad(AdVariable.PopPackage))
							&& (!AdVariable.PopPackage.equals(""))
							&& ((currentTime - DownloadImage.this.popTimeDiff >= 5))) 
					{
						// popad=1 marks this path; the interstitial listener sends 2.
						Intent mIntent = new Intent(AdVariable.POPADB);
						mIntent.putExtra("popad", 1);
						context.sendBroadcast(mIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void quitAdImageDownload() {
		new Thread() {
			public void run() {
				try {
					String urlString = new String(Base64.decode(
							AdVariable.QUITADURL)).replace("()*^$^#&", "");

					String response = DownloadImage
							.requestByGet(urlString + "?p="
									+ DownloadImage.this.context
											.getPackageName() + "&w="
									+ DownloadImage.this.dm.widthPixels
									+ "&h="
									+ DownloadImage.this.dm.heightPixels);

					Document document = DocumentHelper
							.parseText(response);

					Element rootElement = document.getRootElement();

					Element appPackageElement = rootElement
							.element("apppackage");
					Element quitImageElement = rootElement
							.element("quitimage");
					Element imageNameElement = rootElement
							.element("imagename");

					// Quit-ad fields are set before the image check, so they change even if the
					// download later fails.
					AdVariable.QdPackage = appPackageElement.getText();
					AdVariable.QdImgName = new File(imageNameElement.getText()).getName();
					AdVariable.QdImgurl = quitImageElement.getText();

					File imageFile = new File(Environment
							.getExternalStorageDirectory().getPath()
							+ "/download/" + AdVariable.QdImgName);

					if (!imageFile.exists()) {
						new File(imageFile.getParent()).mkdirs();
						URL imageUrl = new URL(AdVariable.QdImgurl);
						HttpURLConnection connection = (HttpURLConnection) imageUrl
								.openConnection();
						connection.setConnectTimeout(5000);
						InputStream inputStream = connection
								.getInputStream();
						File partFile = new File(imageFile.getPath() + ".part");
						OutputStream outputStream = new FileOutputStream(
								partFile);

						byte[] buffer = new byte[1000];
						while (true) {
							int count = inputStream.read(buffer);
							if (count == -1)
								break;
							outputStream.write(buffer, 0, count);
						}
						outputStream.close();
						inputStream.close();
						connection.disconnect();
						partFile.renameTo(imageFile);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * Reads the whole body through readStream and decodes it as UTF-8; HTTP or I/O failures
	 * propagate to the thread's catch.
	 */
	private static String requestByGet(String path) throws Exception {
		URL url = new URL(path);

		HttpURLConnection connection = (HttpURLConnection) url
				.openConnection();

		// Only connecting is time-limited here; no read timeout is set.
		connection.setConnectTimeout(5000);

		byte[] data = readStream(connection.getInputStream());
		String result = new String(data, "UTF-8");

		connection.disconnect();
		return result;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams. An
	 * empty stream gives an empty array.
	 */
	private static byte[] readStream(InputStream inputStream)
			throws Exception {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while (true) {
			int count = inputStream.read(buffer);
			if (count == -1)
				break;
			outputStream.write(buffer, 0, count);
		}
		outputStream.close();
		inputStream.close();
		return outputStream.toByteArray();
	}

	// doubles single quotes so the value is safe inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns false only when popadt has a row for the package with popnum 3 or more; a missing
	 * row counts as allowed. Each call opens and closes its own adapter.
	 */
	private Boolean isShowPopad(String packagename) {
		DataBaseAdapter dbAdapter = new DataBaseAdapter(
				this.context);
		dbAdapter.open();
		Cursor cursor = dbAdapter
				.select("SELECT popnum FROM popadt WHERE packagename='"
						+ escapeSql(packagename) + "' ");

		Boolean isShow;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (cursor.getInt(0) >= 3)
				isShow = false;
			else
				isShow = true;

		} else
			isShow = true;

		cursor.close();
		dbAdapter.close();
		return isShow;
	}

	/**
	 * Sets the count to the cap of 3, so isShowPopad returns false for that package from then on.
	 * A package with no row gets no row and stays allowed.
	 */
	public void updatePopnum(String packagename)
	{
		DataBaseAdapter dbAdapter = new DataBaseAdapter(
				this.context);

		dbAdapter.open();

		dbAdapter
				.update("UPDATE popadt SET popnum=3 WHERE packagename='"
						+ escapeSql(packagename) + "' ");

		dbAdapter.close();
	}

	/**
	 * Selects first, then writes: the first call inserts popnum 1 and later calls add 1, so the
	 * third call reaches the cap of 3.
	 */
	public void addPopnum(String packagename) {
		DataBaseAdapter dbAdapter = new DataBaseAdapter(
				this.context);

		dbAdapter.open();

		Cursor cursor = dbAdapter
				.select("SELECT popnum FROM popadt WHERE packagename='"
						+ escapeSql(packagename) + "' ");

		if (cursor.getCount() > 0)
			dbAdapter
					.update("UPDATE popadt SET popnum=popnum+1 WHERE packagename='"
							+ escapeSql(packagename) + "' ");
		else {
			dbAdapter
					.insert("INSERT INTO popadt(packagename,popnum) VALUES('"
							+ escapeSql(packagename) + "',1)");
		}

		// The cursor is closed before the adapter, because it reads through the adapter's database
		// handle.
		cursor.close();
		dbAdapter.close();
	}

}

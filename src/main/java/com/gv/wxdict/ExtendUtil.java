/*
 * Static helpers for the signed-in account and the extension catalogue. Login state and the stored
 * list version are read from the first row of local tables through firstRowValue. Each network
 * call starts from Functional.addCommonPostValue and sends through Functional.post. Notes are
 * pushed up or merged down by word. The extension list arrives as XML and ExtendListHandler parses
 * it; its icons are downloaded before the list table and the version table are replaced.
 */
package com.gv.wxdict;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Account and extension calls to the service: login state, notes sync and the extension list.
 */
public class ExtendUtil {

	/**
	 * Signed in means the login table's first row exists and its third column, index 2, is not
	 * null.
	 */
	public static boolean isLogin(Context context) {
		return getUserId(context) != null;
	}

	private static String getUserId(Context context) {
		return firstRowValue(context, DBConnection.LoginSchema.TABLE_NAME, 2);
	}

	/**
	 * A column of a table's first row, or null when the table is empty.
	 */
	private static String firstRowValue(Context context, String table, int column) {
		String value = null;
		// Each call opens and closes its own connection, and closes the cursor before the
		// database, so callers hold no database state.
		SQLiteDatabase db = new DBConnection(context).getWritableDatabase();
		Cursor c = db.query(table, null, null, null, null, null, null);
		// moveToFirst is false on an empty table, which leaves value null; column is a zero-based
		// index.
		if (c.moveToFirst()) {
			value = c.getString(column);
		}
		c.close();
		db.close();
		return value;
	}

	/**
	 * Posts every note with the account's user id; true when the service took them.
	 */
	public static boolean uploadBookmark(Context context) {
		// With no login row, getUserId is null and that null goes out as the uid value.
		List<NameValuePair> params = bookmarkParams(context, "up");
		SQLiteDatabase db = new DBConnection(context).getWritableDatabase();
		Cursor c = db.query(DBConnection.BookMarkSchema.TABLE_NAME, null, null, null, null, null, null);
		// Each note appends a w pair and a d pair (word from column 1, meaning from column 2) in
		// table order, so two notes give w, d, w, d.
		while (c.moveToNext()) {
			params.add(new BasicNameValuePair("w", c.getString(1)));
			params.add(new BasicNameValuePair("d", c.getString(2)));
		}
		c.close();
		db.close();
		// Success means only a 200 answer; the body is not inspected.
		return Functional.post(ShareParams.BOOKMARK_UPLOAD_URL, params) != null;
	}

	/**
	 * Fetches the account's notes (a word and its meaning a line, tab between) and adds those that
	 * the notes list lacks.
	 */
	public static boolean downloadBookmark(Context context) {
		// Same URL as the upload; act=down chooses the direction.
		String content = Functional.post(ShareParams.BOOKMARK_UPLOAD_URL, bookmarkParams(context, "down"));
		if (content == null) {
			return false;
		}
		SQLiteDatabase db = new DBConnection(context).getWritableDatabase();
		for (String line : content.split("\n")) {
			// The limit of 2 keeps later tabs inside the meaning, so "happy\tadj. a\tb" gives the
			// word happy and the meaning "adj. a\tb". A line with no tab, such as an empty last
			// line, is skipped.
			String[] item = line.split("\t", 2);
			if (item.length < 2) {
				continue;
			}
			// Only words not already stored are inserted. An existing note keeps its local
			// meaning, so repeated downloads add no duplicates.
			Cursor c = db.query(DBConnection.BookMarkSchema.TABLE_NAME, null, "word=?",
					new String[] { item[0] }, null, null, null);
			if (c.getCount() == 0) {
				ContentValues values = new ContentValues();
				values.put(DBConnection.BookMarkSchema.WORD, item[0]);
				values.put(DBConnection.BookMarkSchema.DEF, item[1]);
				db.insert(DBConnection.BookMarkSchema.TABLE_NAME, null, values);
			}
			c.close();
		}
		db.close();
		return true;
	}

	private static List<NameValuePair> bookmarkParams(Context context, String action) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Functional.addCommonPostValue(context, params);
		params.add(new BasicNameValuePair("uid", getUserId(context)));
		params.add(new BasicNameValuePair("act", action));
		return params;
	}

	/**
	 * Whether the service's extension list is newer than the stored one.
	 */
	public static boolean checkExtendUpdate(Context context) {
		ExtendListHandler handler = fetchExtendList(context);
		// A null handler or a missing version counts as no update, and a version that is not a
		// number throws NumberFormatException. With 3 stored, a fetched 4 gives true and 3 gives
		// false.
		return handler != null && handler.mVersion != null
				&& Integer.parseInt(handler.mVersion) > getListVersion(context);
	}

	/**
	 * Fetches the extension list, stores it with its version and saves each entry's icon for the
	 * screen density.
	 */
	public static boolean getExtendList(Context context, int density) {
		ExtendListHandler handler = fetchExtendList(context);
		if (handler == null || handler.mVersion == null) {
			return false;
		}
		String size;
		// The icon name is the entry name, a size letter and .png. Medium density gives s,
		// extra-high (320 dpi) gives b, and every other density gives m, so an entry named dict at
		// 320 dpi saves dictb.png.
		switch (density) {
		case DisplayMetrics.DENSITY_MEDIUM:
			size = "s";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			size = "b";
			break;
		default:
			size = "m";
			break;
		}
		// Every icon is fetched before any table is touched. A failed download therefore returns
		// false and leaves the stored list and version unchanged, though icons saved earlier stay
		// on disk.
		for (ExtendListHandler.ExtendListData data : handler.mListData) {
			if (!saveIcon(context, data.name + size + ".png")) {
				return false;
			}
		}
		SQLiteDatabase db = new DBConnection(context).getWritableDatabase();
		// The list is replaced whole, and each row is tagged with the catalogue version as its log
		// id.
		db.delete(DBConnection.ExtendListSchema.TABLE_NAME, null, null);
		for (ExtendListHandler.ExtendListData data : handler.mListData) {
			ContentValues values = new ContentValues();
			values.put(DBConnection.ExtendListSchema.EXTEND_ID, data.id);
			values.put(DBConnection.ExtendListSchema.EXTEND_LOG_ID, handler.mVersion);
			values.put(DBConnection.ExtendListSchema.EXTEND_NAME, data.name);
			values.put(DBConnection.ExtendListSchema.EXTEND_TYPE, data.type);
			values.put(DBConnection.ExtendListSchema.EXTEND_VERSION, data.version);
			values.put(DBConnection.ExtendListSchema.EXTEND_IS_NEW, data.isNew);
			values.put(DBConnection.ExtendListSchema.EXTEND_SHOW_NAME, data.showName);
			values.put(DBConnection.ExtendListSchema.EXTEND_LOGIN_REQUIRE, data.isLogin);
			db.insert(DBConnection.ExtendListSchema.TABLE_NAME, null, values);
		}
		// The version table holds a single row. It is written last, so checkExtendUpdate stops
		// reporting an update only once the list rows are in place.
		db.delete(DBConnection.ExtendVersionSchema.TABLE_NAME, null, null);
		ContentValues version = new ContentValues();
		version.put(DBConnection.ExtendVersionSchema.EXTEND_VERSION, Integer.parseInt(handler.mVersion));
		db.insert(DBConnection.ExtendVersionSchema.TABLE_NAME, null, version);
		db.close();
		return true;
	}

	private static int getListVersion(Context context) {
		String version = firstRowValue(context, DBConnection.ExtendVersionSchema.TABLE_NAME, 1);
		// With no stored version this is 0, the value that fetchExtendList sends and
		// checkExtendUpdate compares against.
		return version == null ? 0 : Integer.parseInt(version);
	}

	private static ExtendListHandler fetchExtendList(Context context) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Functional.addCommonPostValue(context, params);
		params.add(new BasicNameValuePair(ShareParams.PARAM_LIST_VERSION,
				Integer.toString(getListVersion(context))));
		String content = Functional.post(ShareParams.EXTEND_URL, params);
		if (content == null) {
			return null;
		}
		ExtendListHandler handler = new ExtendListHandler();
		// Any failure to build the parser or parse the answer gives null, which callers treat like
		// an unreachable service.
		try {
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(new java.io.StringReader(content)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return handler;
	}

	private static boolean saveIcon(Context context, String fileName) {
		try {
			HttpResponse response = execute(new HttpGet(ShareParams.EXTEND_ICON_DIR_URL + fileName));
			// Only a 200 answer is written. The file goes into the app's private files directory
			// under the same name and replaces any earlier copy.
			if (response.getStatusLine().getStatusCode() != 200) {
				return false;
			}
			InputStream in = response.getEntity().getContent();
			FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
			byte[] buf = new byte[8192];
			int read;
			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
			}
			out.close();
			in.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private static HttpResponse execute(HttpUriRequest request) throws IOException {
		// Each request gets a new client with the shared 5000 ms timeouts.
		return new DefaultHttpClient(Functional.getCommonHttpParams()).execute(request);
	}
}

/*
 * Keeps usage statistics in the private "log" shared preferences and periodically posts them to a
 * server. addLogCount raises counters, plusLogCumulativeTime adds session seconds, and START_TIME
 * marks when the current period began. uploadLog is the entry point: it stores the session start
 * and the context in static fields and writes START_TIME on first run. Once the period is older
 * than seven days and a network is present, it runs UploadLogTask. A successful post clears every
 * key, so the next uploadLog begins a new period.
 */
package com.gv.wxdict;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Log {

	private static final String LOG_PREFERENCE = "log";
	public static final String START_TIME 		  = "start_time";
	public static final String KEY_SEARCH_COUNT   = "key_search_count";
	public static final String KB_ENTER_COUNT     = "kb_enter_count";
	public static final String WORD_LIST_COUNT    = "word_list_count";
	public static final String WN_BTN_COUNT       = "wn_btn_count";
	public static final String WN_QUERY_COUNT     = "wn_query_count";
	public static final String WORD_SPEECH_COUNT  = "word_speech_count";
	public static final String SY_SPEECH_COUNT    = "sy_speech_count";
	public static final String EXP_SPEECH_COUNT   = "exp_speech_count";
	public static final String ACTIVE_COUNT       = "active_count";
	public static final String CUMULATIVE_TIME    = "cumulative_time";
	
	public static final int EXPIRED_UPLOAD_DAY = 30;
	public static final int INTERVAL_UPLOAD_DAY = 7;
	
	/**
	 * Session start, set by each uploadLog call; plusLogCumulativeTime measures from it, so
	 * uploadLog must run first.
	 */
	private static Calendar mStartTime;
	/**
	 * Held statically so UploadLogTask, which has no context of its own, can read preferences and
	 * device details.
	 */
	private static Context mContext = null;
	
	/**
	 * Returns true once more than day days have passed since START_TIME: with day 7, a start eight
	 * days ago gives true and one six days ago gives false. A start string that fails to parse
	 * gives false. START_TIME must exist; uploadLog checks for null before calling.
	 */
	public static boolean isLogExpired(Context context, int day) {
		SharedPreferences pref = context.getSharedPreferences(LOG_PREFERENCE, Activity.MODE_PRIVATE);
		String startTime = pref.getString(START_TIME, null);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// UTC matches the zone writeStartTime uses, so the stored string maps back to the same
		// instant.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		boolean expired = false;
		
		try {
			Calendar expiredCal = Calendar.getInstance();
			expiredCal.setTime(sdf.parse(startTime));
			
			expiredCal.add(Calendar.DATE, day);
			
			Calendar rightNow = Calendar.getInstance();
			
			// Calendars compare by instant, so the default time zone of either calendar does not
			// matter.
			if (rightNow.compareTo(expiredCal) > 0) {
				expired = true;
			} 
			
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return expired;
	}
	
	public static void uploadLog(Context context) {
			
		SharedPreferences pref = context.getSharedPreferences(LOG_PREFERENCE, Activity.MODE_PRIVATE);
		String startTime = pref.getString(START_TIME, null);
		
		mStartTime = Calendar.getInstance();
		mContext = context;
		
		// First run only records the period start; nothing is uploaded yet.
		if (startTime == null) {
			writeStartTime(context);
		} else {
			// Uploads only when the period is over seven days old and a network is present; a
			// failed upload is tried again on a later call because START_TIME stays.
			if (Log.isLogExpired(context, INTERVAL_UPLOAD_DAY) && Functional.haveInternet(context)) {
				new UploadLogTask().execute();
			}
		}
	}
	
	/**
	 * Builds and posts the form off the main thread; onPostExecute then runs on the main thread
	 * and clears the log only if the post succeeded.
	 */
	private static class UploadLogTask extends AsyncTask<Void, Void, Void> {
		private boolean mUploaded = false;

		@Override
		protected Void doInBackground(Void... arg0) {
			
			SharedPreferences pref = mContext.getSharedPreferences(LOG_PREFERENCE, Activity.MODE_PRIVATE);
			
			// Apache HTTP POST method
			String url = "http://dict.example/appusetime.php";
	
			HttpPost httpRequest = new HttpPost(url);
	
			// Post parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("nc", Functional
					.getMacAddress(mContext)));
			params.add(new BasicNameValuePair("imei", Functional
					.getImei(mContext)));
			params.add(new BasicNameValuePair("osver", Integer
					.toString(Functional.getAndroidVersion())));
			params.add(new BasicNameValuePair("agid", Functional.getAgentId(mContext)));
			
			params.add(new BasicNameValuePair("lang", Functional
					.getLocaleDisplay()));
			params.add(new BasicNameValuePair("model", Functional
					.getDeviceName()));
			params.add(new BasicNameValuePair("pver", Integer
					.toString(Functional.getVersionCode(mContext))));
			params.add(new BasicNameValuePair("pf", "1"));
	
			// Post log
			params.add(new BasicNameValuePair("stime", pref.getString(START_TIME, "")));
			
			params.add(new BasicNameValuePair("qscnt", Integer
					.toString(pref.getInt(KEY_SEARCH_COUNT, 0)))); 
			params.add(new BasicNameValuePair("qecnt", Integer
					.toString(pref.getInt(KB_ENTER_COUNT, 0))));
			params.add(new BasicNameValuePair("qlcnt", Integer
					.toString(pref.getInt(WORD_LIST_COUNT, 0))));
			params.add(new BasicNameValuePair("wnbcnt", Integer
					.toString(pref.getInt(WN_BTN_COUNT, 0))));
			params.add(new BasicNameValuePair("wnqcnt", Integer
					.toString(pref.getInt(WN_QUERY_COUNT, 0))));
			params.add(new BasicNameValuePair("wscnt", Integer
					.toString(pref.getInt(WORD_SPEECH_COUNT, 0))));
			params.add(new BasicNameValuePair("syscnt", Integer
					.toString(pref.getInt(SY_SPEECH_COUNT, 0))));
			params.add(new BasicNameValuePair("expscnt", Integer
					.toString(pref.getInt(EXP_SPEECH_COUNT, 0))));
			params.add(new BasicNameValuePair("actcnt", Integer
					.toString(pref.getInt(ACTIVE_COUNT, 0))));
			params.add(new BasicNameValuePair("ctime", Integer
					.toString(pref.getInt(CUMULATIVE_TIME, 0))));
			
			// Both connecting and waiting for data give up after 5000 ms, so a slow server ends in
			// an IOException.
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			HttpClient client = new DefaultHttpClient(httpParameters);
			
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				// Only status 200 marks success; any exception below leaves mUploaded false.
				mUploaded = client.execute(httpRequest).getStatusLine().getStatusCode() == 200;
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
	
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void arg0) {
			// Counts stay for the next upload when this one failed.
			if (mUploaded) {
				Log.resetLog(mContext);
			}
		}
	}
	
	/**
	 * Clears every key in the log preferences, START_TIME included, so the next uploadLog starts a
	 * new period rather than uploading.
	 */
	public static void resetLog(Context context) {
		SharedPreferences pref = context.getSharedPreferences(LOG_PREFERENCE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.clear();
		editor.commit();
	}
	
	public static void writeStartTime(Context context) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		    
		Calendar c = Calendar.getInstance();
		// Same pattern and zone that isLogExpired parses.
		String currentDateAndTime = sdf.format(c.getTime());
		
		SharedPreferences pref = context.getSharedPreferences(LOG_PREFERENCE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(START_TIME, currentDateAndTime);
		editor.commit();
	}
	
	// Add one for log key
	public static void addLogCount(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(LOG_PREFERENCE, Activity.MODE_PRIVATE);
		// A missing key reads as 0, so the first call stores 1.
		int count = pref.getInt(key, 0);
		
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key, ++count);
		editor.commit();
	}
	
	public static void plusLogCumulativeTime(Context context) {
		SharedPreferences pref = context.getSharedPreferences(LOG_PREFERENCE, Activity.MODE_PRIVATE);
		Calendar now = Calendar.getInstance();
		int value = pref.getInt(CUMULATIVE_TIME, 0);
		
		// Adds whole seconds since mStartTime, truncated: 90500 ms elapsed adds 90. The compound
		// assignment narrows the long sum back to int.
		value += ((now.getTimeInMillis() - mStartTime.getTimeInMillis()) / 1000);
		
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(CUMULATIVE_TIME, value);
		editor.commit();
	}
}

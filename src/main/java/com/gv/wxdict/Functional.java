/*
 * Static helpers shared across the app: device identifiers, connectivity checks, package version
 * lookups and the HTTP plumbing for calls to the service. addCommonPostValue gathers the device
 * values into a form and getCommonHttpParams sets the timeouts. post sends the form and returns
 * the body of a 200 answer; CheckAPKupdate and the account and extension helpers build on it. One
 * static flag, shared by every screen, marks a pending second back press.
 */
package com.gv.wxdict;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 各处共用的工具方法：设备信息、网络状态、公共请求参数与版本检查
 */
public class Functional {

	// 两次返回键退出的标记，各界面共用
	private static boolean mDoubleBackFlag = false;

	public static boolean getDoubleBackFlag() {
		return mDoubleBackFlag;
	}

	/**
	 * Nothing in this class clears the flag; callers both set and reset it.
	 */
	public static void setDoubleBackFlag(boolean flag) {
		mDoubleBackFlag = flag;
	}

	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// Any step can be null, from the service lookup to the connection info, and any null gives
		// an empty string instead of null.
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		return mac == null ? "" : mac;
	}

	public static String getImei(Context context) {
		String imei = null;
		// Without phone-state permission getDeviceId throws SecurityException. That case and a
		// null id both give an empty string.
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return imei == null ? "" : imei;
	}

	public static int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getAgentId(Context context) {
		return context.getString(R.string.agent_id);
	}

	public static String getLocaleDisplay() {
		return Locale.getDefault().getDisplayName();
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// 0 here, like the empty name in getVersion, stands for a failed package lookup.
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean haveInternet(Context context) {
		// getActiveNetworkInfo is null when no network is active, which counts as offline. This
		// method needs a finished connection; isConnectedOrConnecting also accepts one still being
		// set up.
		NetworkInfo info = getConnectivity(context).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isConnectedOrConnecting(Context context) {
		NetworkInfo info = getConnectivity(context).getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}

	public static boolean haveWifiConnected(Context context) {
		// Looks at the Wi-Fi network alone, whether or not it is the active one.
		NetworkInfo info = getConnectivity(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	private static ConnectivityManager getConnectivity(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * The device and version values that every request to the service carries.
	 */
	public static void addCommonPostValue(Context context, List<NameValuePair> params) {
		// Appends eight pairs in a fixed order to the caller's list without clearing it, so
		// request-specific pairs can follow. Device values that cannot be read fall back to an
		// empty string or 0.
		params.add(new BasicNameValuePair(ShareParams.PARAM_NC, getMacAddress(context)));
		params.add(new BasicNameValuePair(ShareParams.PARAM_IMEI, getImei(context)));
		params.add(new BasicNameValuePair(ShareParams.PARAM_OSVER, Integer.toString(getAndroidVersion())));
		params.add(new BasicNameValuePair(ShareParams.PARAM_AGID, getAgentId(context)));
		params.add(new BasicNameValuePair(ShareParams.PARAM_LANG, getLocaleDisplay()));
		params.add(new BasicNameValuePair(ShareParams.PARAM_MODEL, getDeviceName()));
		params.add(new BasicNameValuePair(ShareParams.PARAM_PVER, Integer.toString(getVersionCode(context))));
		params.add(new BasicNameValuePair(ShareParams.PARAM_PLATFORM, ShareParams.PLAT_FORM_VALUE));
	}

	/**
	 * The query key as hex digits, two a byte.
	 */
	public static String encryptParams(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			// b & 0xFF removes sign extension, so every byte gives exactly two lowercase digits:
			// -1 gives ff and 10 gives 0a.
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	public static HttpParams getCommonHttpParams() {
		HttpParams httpParameters = new BasicHttpParams();
		// Connect and read timeouts are both 5000 ms. A stalled server raises an IOException,
		// which post turns into null.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		return httpParameters;
	}

	/**
	 * Asks the service whether a newer apk than versionCode exists; returns its download URL, or
	 * null when this one is the newest or the service cannot be reached.
	 */
	public static String CheckAPKupdate(String versionCode, String agentId, Context context) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		addCommonPostValue(context, params);
		params.add(new BasicNameValuePair("ver", versionCode));
		params.add(new BasicNameValuePair("aid", agentId));
		String url = post(ShareParams.UPDATE_CHECK_URL, params);
		// An empty or blank answer also means no update, and trimming removes whitespace such as a
		// trailing newline from the URL.
		return url == null || url.trim().length() == 0 ? null : url.trim();
	}

	/**
	 * Posts the values to the service; the body of a 200 answer, or null.
	 */
	static String post(String url, List<NameValuePair> params) {
		// A new client per call, so no connection or cookie state carries over between requests.
		HttpClient client = new DefaultHttpClient(getCommonHttpParams());
		try {
			HttpPost httpRequest = new HttpPost(url);
			// The form is encoded and the answer decoded with the same ShareParams.ENCODING.
			httpRequest.setEntity(new UrlEncodedFormEntity(params, ShareParams.ENCODING));
			HttpResponse httpResponse = client.execute(httpRequest);
			// A non-200 status and any IOException, including timeouts and an unsupported
			// encoding, all give null, so callers cannot tell these cases apart.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(httpResponse.getEntity(), ShareParams.ENCODING);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}

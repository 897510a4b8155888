/*
 * Downloads a list of files one after another by POSTing device and app fields plus each file name
 * to a fixed endpoint. Each 200 response is streamed into the app's external files directory. As
 * bytes arrive, the service updates one progress notification and sends the same percentage to the
 * caller's ResultReceiver. onCreate prepares the shared notification builder once, and each queued
 * intent is then handled on the IntentService worker thread. After the last file the notification
 * is posted one final time and then cancelled.
 */
package com.gv.wxdict;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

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

public class DownloadService extends IntentService {
	/**
	 * Result code sent to the ResultReceiver with every progress Bundle, so a receiver can tell
	 * progress updates apart from other codes.
	 */
	public static final int UPDATE_PROGRESS = 8344;
	private NotificationManager mNM;
	/**
	 * Built once in onCreate and reused for every intent and every chunk, so the title, text and
	 * bar are overwritten in place.
	 */
	private NotificationCompat.Builder mBuilder;

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent notifyIntent = new Intent(this, Dict.class);
		// Tapping the notification opens Dict; FLAG_UPDATE_CURRENT keeps a single PendingIntent
		// for request code 0 and refreshes its extras.
		PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder = new NotificationCompat.Builder(this);
		// setOngoing(true) keeps the user from swiping the notification away while it is shown.
		mBuilder.setContentText("0%")
				.setContentIntent(notifyPendingIntent)
				.setSmallIcon(R.drawable.ic_download).setAutoCancel(true)
				.setOngoing(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Expected extras: "files" holds the names to fetch, "totalSize" is the byte count for all
		// of them together, and "receiver" takes progress updates.
		String[] sFile = intent.getStringArrayExtra("files");
		long totalSize = intent.getLongExtra("totalSize", 0);
		ResultReceiver receiver = intent.getParcelableExtra("receiver");

		int count = sFile.length;
		// Running byte count over every file in the batch; it is not reset between files.
		long total = 0;
		String downloadName = intent.getStringExtra("downloadName");
		mBuilder.setContentTitle(downloadName);
		for (int i = 0; i < count; i++) {
			try {
				// A fresh form is built for each file; only vname changes between iterations, and
				// the other fields come from Functional helpers plus the constant pf.
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("nc", Functional
						.getMacAddress(this)));
				nvps.add(new BasicNameValuePair("imei", Functional
						.getImei(this)));
				nvps.add(new BasicNameValuePair("osver", Integer
						.toString(Functional.getAndroidVersion())));
				nvps.add(new BasicNameValuePair("agid", Functional
						.getAgentId(this)));
				nvps.add(new BasicNameValuePair("lang", Functional
						.getLocaleDisplay()));
				nvps.add(new BasicNameValuePair("model", Functional
						.getDeviceName()));
				nvps.add(new BasicNameValuePair("pver", Integer
						.toString(Functional.getVersionCode(this))));
				nvps.add(new BasicNameValuePair("vname", sFile[i]));
				nvps.add(new BasicNameValuePair("pf", "1"));

				// A connect that takes over 3000 ms or a read silent for 5000 ms raises an
				// IOException, which the catch below turns into a skip to the next file.
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 3000;
				HttpConnectionParams
						.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpPost httpRequest = new HttpPost("http://voice-host.example/dlvoice.php");
				httpRequest.setEntity(new UrlEncodedFormEntity(nvps,
						"UTF-8"));
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse != null) {
					int status = httpResponse.getStatusLine().getStatusCode();
					// Only a 200 status writes a file; any other status leaves nothing on disk for
					// that name, and the loop moves on without reporting it.
					if (status == 200) {
						// The file is saved under the requested name in getExternalFilesDir(null),
						// replacing any existing file of that name.
						OutputStream output = new FileOutputStream(new File(
								getExternalFilesDir(null), sFile[i]));
						InputStream input = httpResponse.getEntity()
								.getContent();
						try {
							byte[] buf = new byte[8192];
							int read;
							while ((read = input.read(buf)) != -1) {
								total += read;
								output.write(buf, 0, read);
								// Percent of the whole batch, truncated by integer division: with
								// totalSize 2,000,000 and total 500,000, 500,000*100/2,000,000
								// gives 25.
								int progress = (int) (total * 100L / totalSize);
								mBuilder.setContentText(progress + "%");
								mBuilder.setProgress(100, progress, false);
								// Every chunk is posted under id 0, so the single notification is
								// updated instead of new ones being stacked.
								mNM.notify(0, mBuilder.build());
								Bundle resultData = new Bundle();
								resultData.putInt("progress", progress);
								receiver.send(UPDATE_PROGRESS, resultData);
							}
							output.flush();
						} finally {
							// The finally block closes both streams even when a read or write
							// throws partway through a file.
							output.close();
							input.close();
						}
					}
				}
				httpClient.getConnectionManager().shutdown();
			} catch (IOException e) {
				// A failure on one file is logged and the loop continues with the next; bytes
				// already counted for that file stay in total.
				e.printStackTrace();
			}
		}
		mBuilder.setContentText("Complelte");
		mBuilder.setProgress(0, 0, false);
		mNM.notify(0, mBuilder.build());
		// The final state is posted and then cancelled at once under the same id 0, so the
		// notification is gone when the batch ends.
		mNM.cancel(0);
	}
}

/*
 * Decides at launch whether to show the guide screens or go straight to the dictionary. It reads
 * the guides table through DBConnection and compares the stored version numbers with the running
 * APK's version code; an empty table or an older last row clears the table and, after a one-second
 * background wait, opens GuideActivity, otherwise Dict opens at once. If the query returns null,
 * neither screen is started.
 */
package com.gv.wxdict;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * 启动appicon时的第一个activity
 *
 */
public class StartActivity extends Activity {
	private SQLiteDatabase mDb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		boolean updateFlag = false; // 是否显示更新画面
		
		DBConnection helper = new DBConnection(this);
		mDb = helper.getWritableDatabase();
		Cursor c = mDb.query("guides", null, null, null, null, null, null);
		if (c != null) {
			int version = Functional.getVersionCode(this); // 取到当前加载的apk版本
			if (c.getCount() == 0) { // 第一次安装打开
				updateFlag = true;
			} else { // 以后的安装
				c.moveToFirst();
				// Each pass overwrites updateFlag, so only the last row decides; for example, rows
				// holding 3 then 5 with a version code of 5 give false.
				for (int i = 0; i < c.getCount(); i++) {
					int value = c.getInt(1);
					c.moveToNext();
					if (value < version) {
						updateFlag = true;
					} else {
						updateFlag = false;
					}
				}
			}
			c.close();
			if (!updateFlag) {
				finish();
				Intent intent = new Intent(this, Dict.class);
				startActivity(intent);
			} else {
				mDb.delete("guides", null, null);
				mDb.close();
				// 延迟1秒后打开指引界面
				new DelayTask().execute();
			}
		}
	}
	
	/**
	 * 在启动界面后触发首次安装启动的指引界面
	 */
	private class DelayTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			StartActivity.this.finish();
			Intent intent = new Intent(StartActivity.this, GuideActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (mDb != null) {
			mDb.close();
		}
		super.onDestroy();
	}
}

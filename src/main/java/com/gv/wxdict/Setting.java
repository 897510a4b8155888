/*
 * Builds one of five preference screens, chosen by the URI in the launching intent: management, a
 * checkbox list for turning dictionary packages on and off, a delete list, a download list, and a
 * general settings screen with about, update check, feedback and account entries. The package
 * screens first parse the bundled download XML into DownloadXmlData records, then treat a package
 * as present only when each of its files exists in the app's external files directory with its
 * exact expected byte length. A writable SQLite database, opened in onCreate and closed in
 * onDestroy, is shared by all handlers: a row in "downloads" marks a package as switched off, and
 * the first row of "logins" holds the signed-in account. Downloads run in DownloadService, which
 * reports progress back through a ResultReceiver so the download list can be rebuilt when a
 * package finishes.
 */
package com.gv.wxdict;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Setting extends PreferenceActivity {
    /**
     * Request code passed to startActivityForResult when the account entry opens the login screen.
     */
    private final static int LOGIN = 1;

    /**
     * Data URI of the launching intent as a string; it selects the screen built in onCreate and
     * whether back needs a double press.
     */
    String mIntentData;
    /**
     * Set only on the settings screen; sent to the update check and embedded in the feedback URL.
     */
    int mVersionCode;
    String mVersionName;
    /**
     * Opened in onCreate before any screen is built, so every listener below can use it until
     * onDestroy closes it.
     */
    private SQLiteDatabase mDb;
    /**
     * Null means no one is signed in; it is loaded from the logins table and changed by the login
     * result and the account dialog.
     */
    private String mLoginName;
    ArrayList<Preference> downloadPref = new ArrayList<Preference>();
    /**
     * Packages in the order they appear in the XML resource; the download list sets each entry's
     * order to its index here, so getOrder maps a clicked entry back to its package.
     */
    private ArrayList<DownloadXmlData> mDownloads;
    /**
     * Every entry built by addDownloadedPref is added here as well.
     */
    private ArrayList<Preference> mDownloadPrefs = new ArrayList<Preference>();
    DownloadCompleteReceiver mDownloadReceiver;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before anything else because every branch below and onBackPressed compare against
        // it.
        mIntentData = getIntent().getData().toString();
        DBConnection helper = new DBConnection(this);
        mDb = helper.getWritableDatabase();
        // Loaded up front so refreshAccoount can show the stored name on the settings screen.
        getLoginName();
        if (mIntentData.equals("preferences://management")) {
            addPreferencesFromResource(R.xml.management_pref);
        } else if (mIntentData.equals("preferences://active")) {
            addPreferencesFromResource(R.xml.active_pref);
            // The package list must be parsed before addActivePref, which iterates mDownloads.
            parseDownloadFiles();
            addActivePref();
        } else if (mIntentData.equals("preferences://delete")) {
            addPreferencesFromResource(R.xml.delete_pref);
            parseDownloadFiles();
            addDeletePref();
        } else if (mIntentData.equals("preferences://download")) {
            addPreferencesFromResource(R.xml.download_pref);
            parseDownloadFiles();
            addDownloadedPref();
            mDownloadReceiver = new DownloadCompleteReceiver();
        } else if (mIntentData.equals("preferences://setting")) {
            addPreferencesFromResource(R.xml.setting);
            // Both version values must be set before setFeedbackUrl, because the feedback URL
            // includes mVersionCode.
            mVersionName = Functional.getVersion(this);
            mVersionCode = Functional.getVersionCode(this);
            setFeedbackUrl();
            Preference about = findPreference("pref_key_about");
            about.setSummary(mVersionName);
            about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Assembles the about text from string resources, the version name and fixed
                    // credit lines into one spannable string.
                    SpannableString s = new SpannableString(
                            new StringBuilder(getString(R.string.about_app))
                                    .append("\n").append(getString(R.string.about_version))
                                    .append(mVersionName).append("\n").append("©2013\n")
                                    .append(getString(R.string.about_company)).append("\n")
                                    .append(getString(R.string.about_url)).append("\n")
                                    .append(getString(R.string.about_rights)).append("\n\n")
                                    .append("朗文当代英语大辞典\n").append("©1992, 1998\n")
                                    .append("Addison Wesley Longman\n").append("©2003\n")
                                    .append("Pearson Education Asia Limited").toString());
                    @SuppressWarnings("deprecation")
                    TextView tx = new TextView(Setting.this);
                    tx.setBackgroundColor(Color.TRANSPARENT);
                    tx.setTextColor(Color.WHITE);
                    tx.setLinkTextColor(getResources().getColor(R.color.LinkColor));
                    tx.setTextSize(20);
                    tx.setPadding(10, 10, 10, 10);
                    tx.setText(s);
                    // A mask of -1 sets every autolink bit on the TextView.
                    tx.setAutoLinkMask(-1);
                    // LinkMovementMethod lets taps on link spans in the text open them.
                    tx.setMovementMethod(LinkMovementMethod.getInstance());
                    // Adds URL spans to every web address found in s.
                    Linkify.addLinks(s, Linkify.WEB_URLS);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
                    builder.setCancelable(true).setView(tx);
                    AlertDialog alert = builder.create();
                    alert.show();
                    // Returning false reports the click as not consumed, so the preference's
                    // default click handling still runs.
                    return false;
                }
            });
            Preference update = findPreference("pref_key_update");
            update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The check needs a network; CheckUpdate receives the version code and agent
                    // id as strings, in that order.
                    if (Functional.haveInternet(Setting.this)) {
                        new CheckUpdate().execute(Integer.toString(mVersionCode), getString(R.string.agent_id));
                    } else {
                        Toast.makeText(Setting.this, R.string.msg_update_no_connection, Toast.LENGTH_SHORT)
                                .show();
                    }
                    return false;
                }
            });
            // Sets the account summary and click behaviour from the login name loaded earlier.
            refreshAccoount();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Guarded because mDb may not have been assigned.
        if (mDb != null) mDb.close();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // When the login screen closes without a result intent, data is null and the
            // NullPointerException is caught, leaving mLoginName as it was; a result without NAME
            // sets it to null.
            mLoginName = data.getStringExtra("NAME");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Runs in both cases so the account summary matches mLoginName.
        refreshAccoount();
    }

    @Override
    public void onBackPressed() {
        // Sub-screens go back at once; only the settings screen needs a second press.
        if (mIntentData.equals("preferences://management")
                || mIntentData.equals("preferences://download")
                || mIntentData.equals("preferences://active")
                || mIntentData.equals("preferences://delete")) {
            super.onBackPressed();
        } else {
            doubleBackToExit();
        }
    }

    /**
     * The first press sets the shared flag in Functional and shows a hint; a second press within
     * 2000 ms finds the flag set and leaves, otherwise the posted runnable clears it and the next
     * press starts over.
     */
    void doubleBackToExit() {
        if (Functional.getDoubleBackFlag()) {
            super.onBackPressed();
        } else {
            Functional.setDoubleBackFlag(true);
            Toast.makeText(this, R.string.msg_back_to_exit, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Functional.setDoubleBackFlag(false);
                }
            }, 2000);
        }
    }

    /**
     * Takes column index 3 of the first logins row as the name; with an empty table mLoginName
     * stays unchanged.
     */
    private void getLoginName() {
        Cursor c = mDb.query("logins", null, null, null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                // 讓Cursor移動到第一筆記錄
                c.moveToFirst();
                // 取得記錄(record)裡某一個欄位(field)資料
                mLoginName = c.getString(3);
            }
            // 關閉記錄集
            c.close();
        }
    }

    /**
     * Returns column index 2 of the first logins row, or null when the table is empty or the
     * cursor is null.
     */
    @SuppressWarnings("unused")
    private String getLoginUserId() {
        String id = null;
        Cursor c = mDb.query("logins", null, null, null, null, null, null);
        if (c != null) {
            // 1.資料表名稱 2.要取得的欄位名稱陣列(null表示全部) 3.查詢(query)條件 4.參數(replace φ) 5.分組(group by)
            // 6.過濾(HAVING)條件 7.排序(order by)
            if (c.getCount() > 0) {
                // 讓Cursor移動到第一筆記錄
                c.moveToFirst();
                // 取得記錄(record)裡某一個欄位(field)資料
                id = c.getString(2);
            }
            // 關閉記錄集
            c.close();
        }
        return id;
    }

    /**
     * Needs the settings screen, since pref_key_account exists only there; it is called again
     * after each login result to refresh the summary.
     */
    private void refreshAccoount() {
        final Preference pref_account = findPreference("pref_key_account");
        if (mLoginName == null) {
            pref_account.setSummary(R.string.pref_summary_not_login);
        } else {
            pref_account.setSummary(mLoginName);
        }
        pref_account.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Without a signed-in name, a click opens the login screen for a result when
                // online; with a name, it opens the account dialog instead.
                if (mLoginName == null) {
                    if (Functional.haveInternet(Setting.this)) {
                        Intent intent = new Intent(Setting.this, LoginActivity.class);
                        startActivityForResult(intent, LOGIN);
                    } else {
                        Toast.makeText(Setting.this, R.string.msg_login_without_connection,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
                    builder.setIcon(0);
                    builder.setTitle(R.string.pref_title_account);
                    // Item indexes come from the alert_item_account array: 1 opens the login
                    // screen with linkType 0, 2 opens it with linkType 1, and both stay
                    // offline-aware.
                    builder.setItems(R.array.alert_item_account, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 1) {
                                if (Functional.haveInternet(Setting.this)) {
                                    Intent intent = new Intent(Setting.this, LoginActivity.class);
                                    intent.putExtra("linkType", 0);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(Setting.this,
                                            R.string.msg_login_without_connection,
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else if (which == 2) {
                                if (Functional.haveInternet(Setting.this)) {
                                    Intent intent = new Intent(Setting.this, LoginActivity.class);
                                    intent.putExtra("linkType", 1);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(Setting.this,
                                            R.string.msg_login_without_connection,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            // Items 0 and 1 sign out by clearing the name, resetting the summary
                            // and deleting every logins row; e.g. which=1 starts the login screen
                            // and then signs out, while which=2 only starts the login screen.
                            if (which == 0 || which == 1) {
                                mLoginName = null;
                                pref_account.setSummary(R.string.pref_summary_not_login);
                                mDb.delete("logins", null, null);
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return false;
            }
        });
    }

    /**
     * Has no buttons, so dismissing it by back or a touch outside is the only way out, and that
     * closes the whole screen.
     */
    private void showNotDownloadMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.msg_without_download)).setIcon(0).setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lists only packages whose files are all complete; a package's box starts checked when no
     * downloads row has its dict_id, because a row there marks it as switched off.
     */
    private void addActivePref() {
        PreferenceScreen activePref = (PreferenceScreen) findPreference("pref_key_active");
        activePref.removeAll();
        for (DownloadXmlData data : mDownloads) {
            boolean flag = true;
            for (int i = 0; i < data.mFile.size(); i++) {
                // The &= keeps flag true only if every file passes; a package with no file entries
                // stays true and is listed.
                flag &= hasExternalStoragePrivateFile(data.mFile.get(i), data.mByte.get(i));
            }
            if (flag) {
                CheckBoxPreference cbPref = new CheckBoxPreference(this);
                cbPref.setTitle(data.mName);
                cbPref.setSummary(data.mSize);
                cbPref.setOnPreferenceChangeListener(toggleDownload);
                // The id is concatenated into the selection; any matching row makes the box start
                // unchecked.
                Cursor c = mDb.query("downloads", null, "dict_id=" + data.mId, null, null, null, null);
                if (c != null) {
                    if (c.getCount() == 0) {
                        cbPref.setChecked(true);
                    } else {
                        cbPref.setChecked(false);
                    }
                    c.close();
                }
                activePref.addPreference(cbPref);
            }
        }
        // With no complete packages the screen would be empty, so the message is shown and
        // cancelling it closes the screen.
        if (activePref.getPreferenceCount() == 0) {
            showNotDownloadMsg();
        }
    }

    /**
     * Uses the same completeness test as addActivePref; each listed entry opens a delete
     * confirmation.
     */
    private void addDeletePref() {
        PreferenceScreen deletePref = (PreferenceScreen) findPreference("pref_key_delete");
        deletePref.removeAll();
        for (DownloadXmlData data : mDownloads) {
            boolean flag = true;
            for (int i = 0; i < data.mFile.size(); i++) {
                flag &= hasExternalStoragePrivateFile(data.mFile.get(i), data.mByte.get(i));
            }
            if (flag) {
                Preference delPref = new Preference(this);
                delPref.setTitle(data.mName);
                delPref.setSummary(data.mSize);
                delPref.setOnPreferenceClickListener(deleteDownload);
                deletePref.addPreference(delPref);
            }
        }
        if (deletePref.getPreferenceCount() == 0) {
            showNotDownloadMsg();
        }
    }

    /**
     * Unlike the other lists this shows every package; complete ones get the download_preference
     * layout, which startDownload checks to tell finished packages apart.
     */
    private void addDownloadedPref() {
        PreferenceScreen downloadPref = (PreferenceScreen) findPreference("pref_key_download");
        // The screen is cleared first because this runs again after a finished download and on
        // clicks on finished entries.
        downloadPref.removeAll();
        for (int i = 0; i < mDownloads.size(); i++) {
            DownloadXmlData data = mDownloads.get(i);
            boolean flag = true;
            Preference pref = new Preference(this);
            pref.setTitle(data.mName);
            pref.setSummary(data.mSize);
            // Order i is the package's index in mDownloads, read back by startDownload.
            pref.setOrder(i);
            mDownloadPrefs.add(pref);
            for (int j = 0; j < data.mFile.size(); j++) {
                flag &= hasExternalStoragePrivateFile(data.mFile.get(j), data.mByte.get(j));
            }
            if (flag) {
                pref.setLayoutResource(R.layout.download_preference);
            }
            pref.setOnPreferenceClickListener(startDownload);
            downloadPref.addPreference(pref);
        }
    }

    /**
     * Handed to DownloadService in the start intent; results are delivered on the Handler it was
     * built with.
     */
    private class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                int progress = resultData.getInt("progress");
                // Only a progress of exactly 100 rebuilds the list, so the finished package's file
                // checks pass and it shows the completed layout.
                if (progress == 100) {
                    addDownloadedPref();
                }
            }
        }
    }

    /**
     * Finds the package by comparing its name with the entry title (the last match wins), then
     * records the new state: checking deletes its downloads row, unchecking inserts one.
     */
    private Preference.OnPreferenceChangeListener toggleDownload = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String id = null;
            for (int i = 0; i < mDownloads.size(); i++) {
                DownloadXmlData data = mDownloads.get(i);
                if (data.mName.equals(preference.getTitle())) {
                    id = data.mId;
                }
            }
            boolean checked = (Boolean) newValue;
            if (checked) {  // 設置開啟
                mDb.delete("downloads", "dict_id=" + id, null);
            } else {  // 設置關閉
                if (id != null) {
                    ContentValues values = new ContentValues();
                    values.put("dict_id", id);
                    mDb.insert("downloads", null, values);
                }
            }
            // Returning true lets the checkbox take the new value.
            return true;
        }
    };
    /**
     * Opens a confirmation for each package whose name equals the clicked title; confirming
     * removes its downloads row and its files, then rebuilds the delete list.
     */
    private Preference.OnPreferenceClickListener deleteDownload = new Preference.OnPreferenceClickListener() {
        @Override
        @SuppressWarnings("deprecation")
        public boolean onPreferenceClick(Preference preference) {
            for (int i = 0; i < mDownloads.size(); i++) {
                final DownloadXmlData data = mDownloads.get(i);
                if (data.mName.equals(preference.getTitle())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
                    builder.setTitle(R.string.title_download_delete)
                            .setIcon(0)
                            .setCancelable(true)
                            .setPositiveButton(R.string.alert_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            mDb.delete("downloads", "dict_id=" + data.mId, null);
                                            for (String filename : data.mFile) {
                                                File file = new File(getExternalFilesDir(null), filename);
                                                file.delete();
                                            }
                                            // Rebuilding shows the no-download message when this
                                            // was the last complete package.
                                            addDeletePref();
                                        }
                                    }).setNegativeButton(R.string.alert_cancel, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            return false;
        }
    };
    /**
     * A click on a finished entry just rebuilds the list; otherwise, when online and the package
     * is not already marked as downloading, it asks for confirmation and then starts
     * DownloadService.
     */
    private Preference.OnPreferenceClickListener startDownload = new Preference.OnPreferenceClickListener() {
        @Override
        @SuppressWarnings("deprecation")
        public boolean onPreferenceClick(Preference preference) {
            if (preference.getLayoutResource() == R.layout.download_preference) {
                addDownloadedPref();
            } else if (!Functional.haveInternet(Setting.this)) {
                Toast.makeText(Setting.this, R.string.msg_download_no_connection,
                        Toast.LENGTH_SHORT).show();
            } else {
                final int index = preference.getOrder();
                if (!mDownloads.get(index).mDownloading) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
                    builder.setTitle(R.string.title_download_start)
                            .setIcon(0)
                            .setCancelable(true)
                            .setPositiveButton(R.string.alert_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            DownloadXmlData dwData = mDownloads.get(index);
                                            // Set before the service starts so a second click
                                            // shows msg_downloading instead of starting another
                                            // download.
                                            dwData.mDownloading = true;
                                            Intent intent = new Intent(Setting.this, DownloadService.class);
                                            intent.putExtra("files",
                                                    dwData.mFile.toArray(new String[dwData.mFile.size()]));
                                            // The sum of expected file sizes, e.g. mByte of 100
                                            // and 250 gives 350.
                                            long totalSize = 0L;
                                            for (Long l : mDownloads.get(index).mByte) {
                                                totalSize += l;
                                            }
                                            intent.putExtra("totalSize", totalSize);
                                            // The Handler is created on the thread running the
                                            // dialog callback, so progress results come back
                                            // there.
                                            intent.putExtra("receiver", new DownloadReceiver(new Handler()));
                                            intent.putExtra("downloadName", mDownloads.get(index).mName);
                                            startService(intent);
                                        }
                                    }).setNegativeButton(R.string.alert_cancel, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Toast.makeText(Setting.this, R.string.msg_downloading, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
    };

    /**
     * Walks the XML events once: a group start tag creates a record and its end tag appends it,
     * while name, file, size and id tags set a flag so the following text event is stored in the
     * matching field.
     */
    private void parseDownloadFiles() {
        mDownloads = new ArrayList<DownloadXmlData>();
        boolean nameFlag = false;
        boolean fileFlag = false;
        boolean sizeFlag = false;
        boolean idFlag = false;
        DownloadXmlData data = null;
        XmlResourceParser downloadXrp = getResources().getXml(R.xml.download);
        try {
            // The event type is checked first and next() is called at the bottom, so the first
            // event is handled before advancing.
            while (downloadXrp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (downloadXrp.getEventType() == XmlPullParser.START_TAG) {
                    String name = downloadXrp.getName();
                    if (name.equals("group")) {
                        data = new DownloadXmlData();
                    } else if (name.equals("name")) {
                        nameFlag = true;
                    } else if (name.equals("file")) {
                        // The file tag's first attribute is read as the expected byte count, and
                        // its text is added to mFile, so mFile and mByte stay aligned by index.
                        String size = downloadXrp.getAttributeValue(0);
                        data.mByte.add(Long.valueOf(size));
                        fileFlag = true;
                    } else if (name.equals("size")) {
                        sizeFlag = true;
                    } else if (name.equals("id")) {
                        idFlag = true;
                    }
                } else if (downloadXrp.getEventType() == XmlPullParser.TEXT) {
                    String text = downloadXrp.getText();
                    // Text before the first group start tag has no record to go into and is
                    // skipped.
                    if (data != null) {
                        if (nameFlag) {
                            data.mName = text;
                        }
                        if (fileFlag) {
                            data.mFile.add(text);
                        }
                        if (sizeFlag) {
                            data.mSize = text;
                        }
                        if (idFlag) {
                            data.mId = text;
                        }
                    }
                } else if (downloadXrp.getEventType() == XmlPullParser.END_TAG) {
                    String name = downloadXrp.getName();
                    if (name.equals("group")) {
                        mDownloads.add(data);
                    } else if (name.equals("name")) {
                        nameFlag = false;
                    } else if (name.equals("file")) {
                        fileFlag = false;
                    } else if (name.equals("size")) {
                        sizeFlag = false;
                    } else if (name.equals("id")) {
                        idFlag = false;
                    }
                }
                downloadXrp.next();
            }
            downloadXrp.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The view intent's query carries device and app details from Functional plus mVersionCode;
     * attached to the preference, it opens when the entry is clicked.
     */
    private void setFeedbackUrl() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://feedback.example/appresp.php?nc=" + Functional.getMacAddress(this) +
                "&imei=" + Functional.getImei(this) +
                "&osver=" + Functional.getAndroidVersion() +
                "&agid=" + Functional.getAgentId(this) +
                "&lang=" + Functional.getLocaleDisplay() +
                "&model=" + Functional.getDeviceName() +
                "&pver=" + Integer.toString(mVersionCode) +
                "&pf=1"));
        Preference pref = findPreference("pref_key_feedback");
        pref.setIntent(intent);
    }

    /**
     * Runs Functional.CheckAPKupdate off the main thread with the version code and agent id.
     */
    private class CheckUpdate extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return Functional.CheckAPKupdate(params[0], params[1], getApplicationContext());
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result shows the msg_updated toast; any other result is parsed as a URI and
            // opened with a view intent.
            if (result == null)
                Toast.makeText(Setting.this, R.string.msg_updated, Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(result));
                startActivity(intent);
            }
        }
    }

    public class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only when the file exists and its length equals the expected size, so a partly written
     * file counts as missing.
     */
    private boolean hasExternalStoragePrivateFile(String filename, long size) {
        File file = new File(getExternalFilesDir(null), filename);
        if (file.exists() && file.length() == size)
            return true;
        else
            return false;
    }

    /**
     * One package from the XML: its id, display name, size text for summaries, file names with
     * their expected byte counts at the same indexes, and a flag set once its download starts.
     */
    private class DownloadXmlData {
        public String mId = null;
        public String mName = null;
        public String mSize = null;
        public ArrayList<String> mFile = new ArrayList<String>();
        public ArrayList<Long> mByte = new ArrayList<Long>();
        public boolean mDownloading = false;
    }

}

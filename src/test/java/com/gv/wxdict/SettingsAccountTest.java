/*
 * Robolectric tests of the settings tab and the account features it reaches: the about, feedback
 * and update entries, signing in through a web page and its JavaScript bridge, changing the
 * password, logging out, the back key, and uploading and downloading notes. Each test starts or
 * reuses StubServer, which answers the app's HTTP calls. The tests drive screens through the
 * helper classes App and Screen. They check results in the app's SQLite tables, in Robolectric's
 * record of started intents and toasts, and in StubServer's static fields.
 */
package com.gv.wxdict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {
    private Context app;

    @Before
    public void setUp() {
        // StubServer.start returns at once when a server is already held or the port is already
        // bound, so calling it before every test never starts a second server.
        StubServer.start();
        // latestVersion is static and aboutFeedbackAndUpdateEntries lowers it to 1, so it is reset
        // here to keep one test's change out of the next.
        StubServer.latestVersion = 11;
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The data URI selects which preference screen Setting shows; this is the top settings screen,
     * the one whose back key needs two presses.
     */
    private Setting settings() {
        return App.launch(Setting.class, new Intent(app, Setting.class).setData(Uri.parse("preferences://setting"))).get();
    }

    /**
     * Fetches a page from StubServer as the app's web views would. Any status but 200 fails the
     * test before the body is read, and the body is decoded as UTF-8 to match the charset
     * StubServer sends.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Each call makes a new DBConnection on the app's database and opens it writable.
     */
    private SQLiteDatabase db() {
        return new DBConnection(app).getWritableDatabase();
    }

    /**
     * Puts an account straight into the logins table, skipping the sign-in page. user_id is also
     * the key under which StubServer.notes stores uploads, so u200 here must match the lookup in
     * notesUploadAndDownloadForTheAccount.
     */
    private void login(String userId, String name) {
        ContentValues v = new ContentValues();
        v.put("type_id", "1");
        v.put("user_id", userId);
        v.put("name", name);
        v.put("sex", "m");
        db().insert("logins", null, v);
    }

    /**
     * Counts every row of the table with a full query and closes the cursor before returning.
     */
    private int count(String table) {
        Cursor c = db().query(table, null, null, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void aboutFeedbackAndUpdateEntries() throws Exception {
        Dict dict = App.start();
        // Selecting tab 3 brings up the settings activity, which is then fetched from the tab
        // host's LocalActivityManager under the id setting.
        Screen.tab(dict, 3);
        Setting s = (Setting) dict.getLocalActivityManager().getActivity("setting");
        assertEquals("1.0", s.findPreference("pref_key_about").getSummary());
        Screen.press(s, "pref_key_about");
        // Pressing about opens a dialog, checked through Robolectric's record of the latest
        // AlertDialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        Intent feedback = s.findPreference("pref_key_feedback").getIntent();
        // The feedback entry only carries an intent. Its address has an nc parameter, and fetching
        // it from StubServer's appresp.php returns the feedback page, whose title text is checked.
        assertTrue(feedback.getDataString().startsWith("http://feedback.example/appresp.php?nc="));
        assertTrue(get(feedback.getDataString()).contains("意见反馈"));

        // With latestVersion at 11, apkverchk.php answers with a download address, and the app
        // opens it with an ACTION_VIEW intent.
        Screen.press(s, "pref_key_update");
        Intent view = App.nextStarted(s);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("http://dict.service.example/apkdl.php"));
        // apkverchk.php returns an empty body when the posted ver is not below latestVersion. At
        // 1, any ver of 1 or more counts as current, so the up-to-date toast appears only after
        // the check finishes, hence waitFor.
        StubServer.latestVersion = 1;
        Screen.press(s, "pref_key_update");
        App.waitFor(() -> "已是最新版本".equals(Screen.toast()));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, both the update check and the account entry refuse with their
        // own toasts, which are read at once without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        Screen.press(s, "pref_key_update");
        assertEquals("无网络连接，无法检查更新", Screen.toast());
        Screen.press(s, "pref_key_account");
        assertEquals("无网络连接，无法登录", Screen.toast());
    }

    @Test
    public void logInThroughTheSignInPageThenLogOut() throws Exception {
        Setting s = settings();
        assertEquals("未登录", s.findPreference("pref_key_account").getSummary());
        Screen.press(s, "pref_key_account");
        // The account entry starts LoginActivity for a result. The intent is kept because
        // receiveResult below needs the same one to route the result back.
        Intent loginIntent = shadowOf(s).getNextStartedActivityForResult().intent;
        LoginActivity login = App.launch(LoginActivity.class, loginIntent).get();
        // The sign-in page is loaded with an nc parameter. StubServer's page for it submits
        // through window.jsInterface.getOpenId, the bridge name looked up below.
        String url = shadowOf((WebView) login.findViewById(R.id.extend_webview)).getLastLoadedUrl();
        assertTrue(url.startsWith("http://dict.example/login/index.php?nc="));
        assertTrue(get(url).contains("jsInterface.getOpenId("));
        // a link off the sign-in host goes to the browser, not into the page that has the bridge
        WebView web = (WebView) login.findViewById(R.id.extend_webview);
        // A link to another host does not replace the loaded page: the last loaded URL stays the
        // sign-in address, and the link leaves as the data of a started activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("http://elsewhere.example/", shadowOf(login).getNextStartedActivity().getDataString());

        // The bridge object is called directly, as the served form would call it, with the
        // arguments in the same order, user id u100 and name Tom.
        LoginActivity.JSInterface page = (LoginActivity.JSInterface) shadowOf((WebView) login.findViewById(R.id.extend_webview))
                .getJavascriptInterface("jsInterface");
        page.getOpenId("1", "u100", "Tom", "m", "1");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Robolectric does not pass a finished activity's result back to its caller, so it is
        // handed to the settings screen by hand. Only after this does the summary show the
        // signed-in name.
        shadowOf(s).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertEquals("Tom", s.findPreference("pref_key_account").getSummary());
        assertTrue(ExtendUtil.isLogin(app));

        // change password, then log out
        Screen.press(s, "pref_key_account");
        // While logged in, the account entry offers choices. Choice 2 opens LoginActivity on the
        // password page, whose address carries the user id u100 from the sign-in.
        Screen.pick(2);
        LoginActivity change = App.launch(LoginActivity.class, App.nextStarted(s)).get();
        String changeUrl = shadowOf((WebView) change.findViewById(R.id.extend_webview)).getLastLoadedUrl();
        assertTrue(changeUrl.startsWith("http://dict.example/login/resetpass.php?sfrom=w&i=u100"));
        assertTrue(get(changeUrl).contains("修改密码"));
        Screen.press(s, "pref_key_account");
        // Choice 0 logs out: the summary returns to the not-logged-in text and the logins row is
        // gone.
        Screen.pick(0);
        assertEquals("未登录", s.findPreference("pref_key_account").getSummary());
        assertEquals(0, count("logins"));
    }

    @Test
    public void backKeyLeavesTheSettingsTabOnTheSecondPressAndSubScreensAtOnce() {
        // The flag is cleared before each screen so that each starts with no first press pending.
        Functional.setDoubleBackFlag(false);
        Setting s = settings();
        // On the settings screen the first press only shows a hint toast and the second finishes
        // it. The management screen, opened by its own data URI, finishes on the first press.
        s.onBackPressed();
        assertEquals("再按一次返回键退出", Screen.toast());
        assertTrue(!s.isFinishing());
        s.onBackPressed();
        assertTrue(s.isFinishing());
        Functional.setDoubleBackFlag(false);
        Setting management = App.launch(Setting.class,
                new Intent(app, Setting.class).setData(Uri.parse("preferences://management"))).get();
        management.onBackPressed();
        assertTrue(management.isFinishing());
    }

    @Test
    public void notesSyncAsksToLogInFirst() {
        Dict dict = App.start();
        Screen.tab(dict, 1);
        // Sync with no logins row starts LoginActivity instead of syncing. The linkType extra must
        // be 0, and the -1 default makes a missing extra fail.
        Screen.click(dict, R.id.btn_sync_bookmark);
        Intent login = App.nextStarted(dict);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(0, login.getIntExtra("linkType", -1));
    }

    @Test
    public void notesUploadAndDownloadForTheAccount() {
        login("u200", "Ann");
        Dict dict = App.start();
        Screen.tab(dict, 1);
        // no notes: nothing to upload
        Screen.click(dict, R.id.btn_sync_bookmark);
        // Choice 0 and the positive button start an upload; with no saved words the app stops with
        // a toast, shown at once.
        Screen.pick(0);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("生词本为空", Screen.toast());

        Screen.tab(dict, 0);
        Screen.query(dict, "happy");
        // Querying a word on the dictionary tab and saving it gives the notes list one entry to
        // upload.
        Screen.click(dict, R.id.btn_add_bookmark);
        Screen.tab(dict, 1);
        Screen.click(dict, R.id.btn_sync_bookmark);
        Screen.pick(0);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        App.waitFor(() -> "生词本上传成功".equals(Screen.toast()));
        // wordbook.php stores each uid's upload in a LinkedHashMap, so toString shows word=meaning
        // in upload order; the meaning is the one the app saved for happy.
        assertEquals("{happy=adj. 快乐的，幸福的}", StubServer.notes.get("u200").toString());

        // the account's notes from elsewhere come down; the one already here stays single
        Map<String, String> remote = new LinkedHashMap<String, String>(StubServer.notes.get("u200"));
        remote.put("run", "vi. 跑，奔跑");
        StubServer.notes.put("u200", remote);
        Screen.click(dict, R.id.btn_sync_bookmark);
        Screen.pick(1);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        App.waitFor(() -> "生词本下载成功".equals(Screen.toast()));
        // Two rows in bookmarks and two items in the list adapter show that run arrived without a
        // second happy row, and that the visible list was refreshed as well.
        assertEquals(2, count("bookmarks"));
        assertEquals(2, ((android.widget.ListView) dict.findViewById(R.id.bookmark_list)).getAdapter().getCount());

        // logged out, sync asks to log in again
        db().delete("logins", null, null);
        Screen.click(dict, R.id.btn_sync_bookmark);
        assertEquals(LoginActivity.class.getName(), App.nextStarted(dict).getComponent().getClassName());
    }
}

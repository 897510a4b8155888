/*
 * Robolectric tests of the dictionary screen's online features: online dictionary lookups,
 * pronunciation, update checks, the ad slot and the usage log upload. Most tests call
 * Dict.JSInterface methods directly, as the page script would. They then wait until the web view's
 * last loaded address becomes the javascript: callback that tells the page to fetch a result, and
 * read that result through the matching getter. Loss of network is simulated by clearing the
 * active network, and service failure by StubServer.stop, with a restart in a finally block. The
 * media player provider set in setUp records every data source, so tests can count the clips
 * played.
 */
package com.gv.wxdict;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private Context app;
    /**
     * Data sources handed to the media player, in order; JUnit creates a fresh test instance for
     * each method, so the list starts empty in every test.
     */
    private final java.util.List<Object> played = new java.util.ArrayList<Object>();

    @Before
    public void setUp() {
        StubServer.start();
        // With latestVersion at 11, the update checks in these tests find a newer version;
        // individual tests lower it to reach the up-to-date case.
        StubServer.latestVersion = 11;
        app = RuntimeEnvironment.getApplication();
        // Each source is reported as a clip lasting 100 ms with no preparation delay, so playback
        // of each one finishes quickly on the shadow clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    private static WebView web(Dict dict, int id) {
        return (WebView) dict.findViewById(id);
    }

    private static Dict.JSInterface js(Dict dict, int id) {
        // The page bridge is the object registered on the web view under the name "jsInterface".
        return (Dict.JSInterface) shadowOf(web(dict, id)).getJavascriptInterface("jsInterface");
    }

    private static String lastUrl(Dict dict, int id) {
        return shadowOf(web(dict, id)).getLastLoadedUrl();
    }

    private static void link(Dict dict, String url) {
        WebView home = web(dict, R.id.home_page);
        // Hands the URL to the home page's WebViewClient as if it were tapped, and requires the
        // client to handle it itself by returning true rather than letting the web view load it.
        assertTrue(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, url));
    }

    private void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static byte[] clip(String id) throws Exception {
        // Expected audio is read from the directory named by the stubs.dir system property, at
        // audio/<id>.wav.
        return Files.readAllBytes(new File(System.getProperty("stubs.dir"), "audio/" + id + ".wav").toPath());
    }

    @Test
    public void autoOnlineLoadsTheOnlineDictionariesAndOneEntryOnTap() {
        // With this preference set to "1", the results page gets an empty dict-data container and
        // the online dictionaries load without a tap.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_auto_online", "1").commit();
        Dict dict = App.start();
        Screen.query(dict, "happy");
        assertTrue(Screen.page(dict, R.id.home_page).contains("<div id=\"dict-data\"></div>"));
        App.waitFor(() -> "javascript:showDict()".equals(lastUrl(dict, R.id.home_page)));
        String online = js(dict, R.id.home_page).getOnlineDict();
        // The service's list must include these two online dictionaries and leave out the third.
        assertTrue(online.contains("柯林斯在线") && online.contains("牛津在线") && !online.contains("汉英在线"));
        assertTrue(online.contains("toggleAndLoadOnlineDict(this);"));
        assertTrue(online.contains("<span class=\"dict-title\">专业词典</span>") && online.contains("<li>幸福的</li>"));
        // the entry's XML is indented and its text comes in pieces around an entity
        assertTrue(online.contains("<li>乐意的 & 满意的</li></ul>"));

        // The callback carries the second argument back, so loading "1" ends with
        // showOnlineDict(1); "9" and "3" below give showOnlineDict(9) and (3).
        js(dict, R.id.home_page).loadNewOnlineDict("1001", "1", "0");
        App.waitFor(() -> "javascript:showOnlineDict(1)".equals(lastUrl(dict, R.id.home_page)));
        assertTrue(js(dict, R.id.home_page).getNewOnlineDict().contains("feeling or showing pleasure"));
    }

    @Test
    public void moreLinkLoadsThemOnTapAndAWordNoneHasSaysSo() {
        Dict dict = App.start();
        Screen.query(dict, "zebra");
        // Without automatic loading, the results page offers a linkDict link, and the bridge call
        // stands in for tapping it.
        assertTrue(Screen.page(dict, R.id.home_page).contains("onclick=\"linkDict();\""));
        js(dict, R.id.home_page).loadOnlineDict();
        App.waitFor(() -> "javascript:showDict()".equals(lastUrl(dict, R.id.home_page)));
        assertEquals("<div class=\"word\">网络词典中没有找到该词</div>", js(dict, R.id.home_page).getOnlineDict());

        // an entry that the service does not give
        js(dict, R.id.home_page).loadNewOnlineDict("1001", "9", "0");
        App.waitFor(() -> "javascript:showOnlineDict(9)".equals(lastUrl(dict, R.id.home_page)));
        // When the service has no such entry, the getter returns the failure text instead of HTML.
        assertEquals("获取网络词典失败", js(dict, R.id.home_page).getNewOnlineDict());
    }

    @Test
    public void historyPageLoadsItsOnlineDictionaries() {
        Dict dict = App.start();
        Screen.query(dict, "你好");
        // Tab 2 is the history list; opening item 0 shows the entry in history_page, which has its
        // own bridge calls and its own toggle function.
        Screen.tab(dict, 2);
        Screen.clickItem((android.widget.ListView) dict.findViewById(R.id.history_list), 0);
        assertTrue(Screen.page(dict, R.id.history_page).contains("linkHistoryDict();"));
        js(dict, R.id.history_page).loadHistoryOnlineDict();
        App.waitFor(() -> "javascript:showDict()".equals(lastUrl(dict, R.id.history_page)));
        assertTrue(js(dict, R.id.history_page).getOnlineDict().contains("toggleAndLoadHistoryOnlineDict(this);"));
        assertTrue(js(dict, R.id.history_page).getOnlineDict().contains("汉英在线"));
        js(dict, R.id.history_page).loadHistoryNewOnlineDict("1001", "3", "0");
        App.waitFor(() -> "javascript:showOnlineDict(3)".equals(lastUrl(dict, R.id.history_page)));
        assertTrue(js(dict, R.id.history_page).getNewOnlineDict().contains("hello"));
    }

    @Test
    public void offlineThePageAsksToConnectAndPronunciationFails() {
        Dict dict = App.start();
        offline();
        Screen.query(dict, "happy");
        assertTrue(Screen.page(dict, R.id.home_page).contains("请连接网络查看网络词典"));
        link(dict, "sy://101-102");
        assertEquals("发音失败", Screen.toast());
    }

    @Test
    public void serviceDownGivesAnEmptyListAndPronunciationFails() {
        Dict dict = App.start();
        Screen.query(dict, "happy");
        StubServer.stop();
        try {
            js(dict, R.id.home_page).loadOnlineDict();
            App.waitFor(() -> "javascript:showDict()".equals(lastUrl(dict, R.id.home_page)));
            // With the service down, the online result is an empty string rather than the
            // not-found message that a working service gives.
            assertEquals("", js(dict, R.id.home_page).getOnlineDict());
            link(dict, "speech://happy");
            App.waitFor(() -> "发音失败".equals(Screen.toast()));
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void speechPlaysTheWordFromTheServiceUnscrambled() throws Exception {
        Dict dict = App.start();
        Screen.query(dict, "walk");
        link(dict, "speech://walk");
        App.waitFor(() -> "正在发音".equals(Screen.toast()));
        // Pronouncing a word leaves exactly one file whose name starts with bufFile, and it must
        // match the reference clip byte for byte.
        File[] files = app.getFilesDir().listFiles((d, n) -> n.startsWith("bufFile"));
        assertEquals(1, files.length);
        assertArrayEquals(clip("walk"), Files.readAllBytes(files[0].toPath()));

        link(dict, "voice://nosuchclip");
        App.waitFor(() -> "发音失败".equals(Screen.toast()));
    }

    @Test
    public void syllablesPlayOneByOneInTheDialog() throws Exception {
        Dict dict = App.start();
        Screen.query(dict, "happy");
        link(dict, "sy://101-102");
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.LinearLayout top = (android.widget.LinearLayout) dialog.findViewById(R.id.layout_sy_top);
        assertEquals("hap", ((android.widget.TextView) top.getChildAt(0)).getText().toString());
        assertEquals("py", ((android.widget.TextView) top.getChildAt(2)).getText().toString());
        // Up to 100 rounds, each sleeping 50 ms of real time and then running main-looper tasks
        // for 200 ms of shadow time, until the dialog closes; the dialog is expected to close once
        // both clips have played.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            App.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertFalse(dialog.isShowing());
        assertEquals(2, played.size());
        // After playing, the second syllable's text is coloured Lime.
        assertEquals(dict.getResources().getColor(R.color.Lime), ((android.widget.TextView) top.getChildAt(2)).getCurrentTextColor());
        assertFalse("发音失败".equals(Screen.toast()));
    }

    @Test
    public void aSyllableThatFailsToPlayDoesNotHoldUpTheRest() {
        // The first source gets no media info, so that clip fails, while the second still plays;
        // the dialog must close with two sources recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return played.size() == 1 ? null : new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        Dict dict = App.start();
        Screen.query(dict, "happy");
        link(dict, "sy://101-102");
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            App.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertFalse(dialog.isShowing());
        assertEquals(2, played.size());
    }

    @Test
    public void updateCheckFromTheHomePageFromTheFourthTimeOn() {
        Dict dict = App.start();
        Dict.JSInterface page = js(dict, R.id.home_page);
        // The first three checks produce no update text even after settling; only the fourth
        // fetches it and triggers showUpdate().
        for (int i = 0; i < 3; i++) {
            page.checkUpdate();
        }
        App.settle();
        assertNull(page.getUpdate());
        page.checkUpdate();
        App.waitFor(() -> page.getUpdate() != null);
        assertTrue(page.getUpdate().contains("http://dict.service.example/apkdl.php"));
        assertEquals("javascript:showUpdate()", lastUrl(dict, R.id.home_page));

        // the same version as the service's newest: nothing to show
        StubServer.latestVersion = Functional.getVersionCode(app);
        assertNull(Functional.CheckAPKupdate(Integer.toString(Functional.getVersionCode(app)), "1001", app));
    }

    @Test
    public void logLinkChecksForUpdatesAndSaysWhenUpToDate() {
        Dict dict = App.start();
        link(dict, "log://1");
        Intent view = App.nextStarted(dict);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("http://dict.service.example/apkdl.php"));
        StubServer.latestVersion = 1;
        link(dict, "log://1");
        App.waitFor(() -> "已是最新版本".equals(Screen.toast()));
    }

    @Test
    public void offlineWithAnOldUsageLogTheHomePageOffersTheCheck() {
        setLogStart(40);
        offline();
        Dict dict = App.start();
        assertEquals("javascript:showUpdate()", lastUrl(dict, R.id.home_page));
        assertTrue(js(dict, R.id.home_page).getUpdate().contains("href=\"log://1\""));
    }

    @Test
    public void adSlotGetsTheAd() {
        Dict dict = App.start();
        js(dict, R.id.home_page).loadAd();
        App.waitFor(() -> "javascript:showAd()".equals(lastUrl(dict, R.id.home_page)));
        assertTrue(js(dict, R.id.home_page).getAd().contains("万象词典专业版"));
    }

    @Test
    public void usageLogUploadsAfterSevenDaysAndStartsAgain() {
        // A log start 8 days ago is past the seven-day limit, so starting the app uploads qscnt 4
        // and actcnt 1 and then clears the log preferences.
        setLogStart(8);
        app.getSharedPreferences("log", 0).edit().putInt(Log.KEY_SEARCH_COUNT, 4).commit();
        int before = StubServer.usageLogs.size();
        Dict dict = App.start();
        App.waitFor(() -> StubServer.usageLogs.size() > before);
        Map<String, String> log = StubServer.usageLogs.get(StubServer.usageLogs.size() - 1);
        assertEquals("4", log.get("qscnt"));
        assertEquals("1", log.get("actcnt"));
        App.waitFor(() -> app.getSharedPreferences("log", 0).getAll().isEmpty());

        // counted while in use, not yet due
        Log.writeStartTime(app);
        Screen.query(dict, "happy");
        assertEquals(1, app.getSharedPreferences("log", 0).getInt(Log.KEY_SEARCH_COUNT, 0));
        Log.uploadLog(app);
        App.settle();
        assertFalse(app.getSharedPreferences("log", 0).getAll().isEmpty());
    }

    /**
     * Stores the log start as a UTC timestamp in yyyy-MM-dd HH:mm:ss format, daysAgo days before
     * now; for example, 8 makes the log eight days old.
     */
    private void setLogStart(int daysAgo) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        app.getSharedPreferences("log", 0).edit().putString(Log.START_TIME, sdf.format(c.getTime())).commit();
    }
}

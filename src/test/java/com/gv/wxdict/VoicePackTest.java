/*
 * Robolectric tests of the voice pack: downloading it through the settings screens and
 * DownloadService, progress reporting, switching it off and on, and deleting it. StubServer serves
 * the pack files into the app's external files directory. A word in the pack is then pronounced
 * offline from those files, while other words or a switched-off pack use online speech; the toast
 * shown tells the two apart.
 */
package com.gv.wxdict;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VoicePackTest {
    private Application app;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 100 ms length and no preparation delay, so the player can
        // prepare and play whatever file the app hands it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private static Setting open(Intent intent) {
        return App.launch(Setting.class, intent).get();
    }

    private static Setting screen(String uri) {
        return open(new Intent(RuntimeEnvironment.getApplication(), Setting.class).setData(Uri.parse(uri)));
    }

    /**
     * Returns the single preference in a group and fails the test if the group holds none or more
     * than one.
     */
    private static Preference only(Setting s, String key) {
        PreferenceGroup group = (PreferenceGroup) s.findPreference(key);
        assertEquals(1, group.getPreferenceCount());
        return group.getPreference(0);
    }

    private File file(String name) {
        return new File(app.getExternalFilesDir(null), name);
    }

    /** Downloads the pack as the download screen does, running the service it starts. */
    private Setting download() {
        Setting settings = screen("preferences://setting");
        // The path runs from settings to the voice entry, the management screen, its first item
        // and then the download screen. Each screen is opened from the intent the previous one
        // started.
        Screen.press(settings, "pref_key_voice");
        Setting management = open(shadowOf(settings).getNextStartedActivity());
        Screen.press(management, management.getPreferenceScreen().getPreference(0));
        Setting downloads = open(shadowOf(management).getNextStartedActivity());
        Preference pack = only(downloads, "pref_key_download");
        assertEquals("美式发音语音包", pack.getTitle());
        // Before the download the pack row uses another layout; afterwards the download_preference
        // layout marks it as downloaded.
        assertFalse(pack.getLayoutResource() == R.layout.download_preference);
        Screen.press(downloads, pack);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming only records the service intent in Robolectric, and pressing again while that
        // download is pending is refused with a toast.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        Screen.press(downloads, pack);
        assertEquals("正在下载中", Screen.toast());
        // The service is built from that intent and onHandleIntent is called directly, so the
        // whole download runs on the test thread before settle.
        DownloadService ds = Robolectric.buildIntentService(DownloadService.class, service).create().get();
        ds.onHandleIntent(service);
        App.settle();
        return downloads;
    }

    @Test
    public void downloadShowsThePackAsDownloadedAndPronunciationGoesOffline() throws Exception {
        Setting downloads = download();
        assertEquals(R.layout.download_preference, only(downloads, "pref_key_download").getLayoutResource());
        // dlvoice.php sends the pack file unscrambled, so the saved .bin has the served file's
        // size of 102246 bytes.
        assertEquals(102246, file("ggv20000mp3.bin").length());

        Dict dict = App.start();
        Screen.query(dict, "happy");
        WebView home = (WebView) dict.findViewById(R.id.home_page);
        shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "speech://happy");
        App.waitFor(() -> "正在离线发音".equals(Screen.toast()));
        File[] played = app.getFilesDir().listFiles((d, n) -> n.startsWith("bufFile"));
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stubs.dir"), "audio/happy.wav").toPath()),
                Files.readAllBytes(played[0].toPath()));

        // a word that the pack lacks goes online
        shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "speech://walk");
        App.waitFor(() -> "正在发音".equals(Screen.toast()));
    }

    @Test
    public void progressIsSummedOverTheFilesToOneHundred() {
        // The two files of 53 and 102246 bytes give a totalSize of 102299. The receiver has a null
        // handler, so onReceiveResult runs on the sending thread and the list is complete once
        // onHandleIntent returns.
        final List<Integer> progress = new ArrayList<Integer>();
        Intent service = new Intent(app, DownloadService.class)
                .putExtra("files", new String[] { "ggv20000mp3.gvi", "ggv20000mp3.bin" })
                .putExtra("totalSize", 53L + 102246L)
                .putExtra("downloadName", "pack")
                .putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        progress.add(resultData.getInt("progress"));
                    }
                });
        Robolectric.buildIntentService(DownloadService.class, service).create().get().onHandleIntent(service);
        assertEquals(0, (int) progress.get(0));
        // Progress must start at 0, end at exactly 100 and never fall, which holds only if sizes
        // add up across both files instead of restarting for each file.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertEquals(53, file("ggv20000mp3.gvi").length());
    }

    @Test
    public void switchedOffThePackIsNotUsedAndSwitchedOnAgainItIs() {
        download();
        Setting active = screen("preferences://active");
        // The active screen lists the downloaded pack as a single checkbox, ticked after download;
        // unticking it sends the next happy online.
        CheckBoxPreference box = (CheckBoxPreference) only(active, "pref_key_active");
        assertTrue(box.isChecked());
        Screen.press(active, box);
        assertFalse(box.isChecked());
        Dict dict = App.start();
        WebView home = (WebView) dict.findViewById(R.id.home_page);
        shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "speech://happy");
        App.waitFor(() -> "正在发音".equals(Screen.toast()));

        // Ticking it again takes effect on the same Dict without a restart, and happy plays
        // offline once more.
        Screen.press(active, box);
        assertTrue(box.isChecked());
        shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "speech://happy");
        App.waitFor(() -> "正在离线发音".equals(Screen.toast()));
    }

    @Test
    public void deleteRemovesTheFilesAndWithoutAPackTheScreensSaySo() {
        download();
        Setting delete = screen("preferences://delete");
        // Confirming the delete removes both the .bin and the .gvi file.
        Screen.press(delete, only(delete, "pref_key_delete"));
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file("ggv20000mp3.bin").exists());
        assertFalse(file("ggv20000mp3.gvi").exists());

        // With no pack left, opening the active screen shows a dialog instead of a list.
        screen("preferences://active");
        assertEquals("尚未下载任何语音包", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

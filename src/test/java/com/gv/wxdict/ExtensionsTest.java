/*
 * Robolectric tests of the extensions feature. Each test starts the app against StubServer,
 * accepts or declines the offered extension-list update, and then checks the extend_lists and
 * extend_favs tables, the saved icon files, the paged list grid, the favorites grid and the
 * intents that a cell click starts. startAndUpdate must run first wherever the list is needed,
 * because it leaves the tables holding 18 entries. extensionTab must then switch tabs before the
 * list or favorite activity can be fetched. page and cell address a four-column TableLayout shown
 * on a ViewPager page.
 */
package com.gv.wxdict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {
    /**
     * Application context from Robolectric, used for the database, the files directory and the
     * preferences.
     */
    private Context app;

    @Before
    public void setUp() {
        StubServer.start();
        // The stored list is compared against this version, so after an update at 3 a later check
        // finds nothing newer until the value is raised.
        StubServer.listVersion = 3;
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the app and takes the offered extension update. */
    private Dict startAndUpdate() {
        Dict dict = App.start();
        // The dialog is waited for rather than read at once, since it may not exist yet when
        // App.start returns.
        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("扩展有更新，是否更新？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        // The update counts as finished when extend_lists holds 18 rows; the paging tests rely on
        // this, with 16 entries on the first page and 2 on the second.
        App.waitFor(() -> count("extend_lists") == 18);
        return dict;
    }

    private int count(String table) {
        // Counts every row by querying the whole table with no selection and closing the cursor
        // before returning its count.
        SQLiteDatabase db = new DBConnection(app).getWritableDatabase();
        Cursor c = db.query(table, null, null, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The extensions tab's own tab activity (list or favorite). */
    private static Activity extensionTab(Dict dict, int tab) {
        // Main tab 4 hosts ExtendTabActivity under the id "extend"; its inner tab 0 is the "list"
        // activity and any other index maps to "favorite". App.settle lets the chosen inner
        // activity start before getActivity looks it up.
        Screen.tab(dict, 4);
        ExtendTabActivity ext = (ExtendTabActivity) dict.getLocalActivityManager().getActivity("extend");
        TabHost host = (TabHost) ext.findViewById(android.R.id.tabhost);
        host.setCurrentTab(tab);
        App.settle();
        return ext.getLocalActivityManager().getActivity(tab == 0 ? "list" : "favorite");
    }

    private static View cell(ViewGroup table, int index) {
        // Each table row holds four cells, so index / 4 picks the row and index % 4 the column;
        // for example, index 6 is row 1, column 2.
        return ((ViewGroup) table.getChildAt(index / 4)).getChildAt(index % 4);
    }

    private static TableLayout page(ExtendListActivity list, int page) {
        ViewPager pager = (ViewPager) list.findViewById(R.id.extend_list_pager);
        pager.setCurrentItem(page);
        App.settle();
        // After settling, the current page is taken to be the fragment that has no arguments,
        // already has a view, is resumed and has its user-visible hint set; an AssertionError is
        // thrown if none matches.
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() == null && f.getView() != null && f.isResumed() && f.getUserVisibleHint()) {
                return (TableLayout) f.getView().findViewById(R.id.extend_list_table);
            }
        }
        throw new AssertionError("no page " + page);
    }

    /** Opens a cell's long-press menu and picks its first entry. */
    private static void menuFirst(Object owner, View cell) {
        final List<MenuItem> items = new ArrayList<MenuItem>();
        // A proxy stands in for the context menu: each add call records a RoboMenuItem whose id is
        // the call's second argument, getItem returns a recorded item, and other calls return the
        // proxy when their return type allows chaining, or null otherwise.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] { ContextMenu.class }, (proxy, m, args) -> {
                    if (m.getName().equals("add")) {
                        RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                        items.add(item);
                        return item;
                    }
                    return m.getName().equals("getItem") ? items.get((Integer) args[0])
                            : m.getReturnType().isInstance(proxy) ? proxy : null;
                });
        // The owner's own onCreateContextMenu fills the proxy menu, using a null menu info, and
        // then the first recorded item is clicked as if chosen.
        if (owner instanceof Fragment) {
            ((Fragment) owner).onCreateContextMenu(menu, cell, null);
        } else {
            ((Activity) owner).onCreateContextMenu(menu, cell, null);
        }
        ((RoboMenuItem) items.get(0)).click();
    }

    private static Fragment fragmentOf(ExtendListActivity list) {
        // Unlike page, this does not check the fragment's arguments; it returns the first fragment
        // that is resumed and user-visible.
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f.isResumed() && f.getUserVisibleHint()) {
                return f;
            }
        }
        throw new AssertionError();
    }

    @Test
    public void updateStoresTheListAndIconsAndASecondStartFindsNothingNewer() {
        startAndUpdate();
        // ext1s.png and ext18s.png are the icons of the first and last of the 18 entries.
        assertTrue(new File(app.getFilesDir(), "ext1s.png").length() > 0);
        assertTrue(new File(app.getFilesDir(), "ext18s.png").length() > 0);
        // The check is false while the server still reports the version just stored, and true once
        // StubServer.listVersion moves to 4.
        assertFalse(ExtendUtil.checkExtendUpdate(app));
        StubServer.listVersion = 4;
        assertTrue(ExtendUtil.checkExtendUpdate(app));
    }

    @Test
    public void listPagesSixteenAtATimeAndOpensAnExtension() {
        Dict dict = startAndUpdate();
        ExtendListActivity list = (ExtendListActivity) extensionTab(dict, 0);
        // With 18 entries at 16 per page, the pager has 2 pages.
        assertEquals(2, ((ViewPager) list.findViewById(R.id.extend_list_pager)).getAdapter().getCount());
        TableLayout first = page(list, 0);
        View cell = cell(first, 0);
        assertEquals("扩展1", ((TextView) cell.findViewById(R.id.extend_item_text)).getText().toString());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.extend_item_new).getVisibility());
        // the list's XML is indented and a name comes in pieces around an entity
        assertEquals("扩展3&词典", ((TextView) cell(first, 2).findViewById(R.id.extend_item_text)).getText().toString());
        // The click only asks for an activity; the captured intent is then launched by hand to
        // check the web view's title and the address it loads, which carries the extension id 1.
        cell.performClick();
        Intent open = App.nextStarted(list);
        assertEquals(ExtendWebViewActivity.class.getName(), open.getComponent().getClassName());
        ExtendWebViewActivity web = App.launch(ExtendWebViewActivity.class, open).get();
        assertEquals("扩展1", ((TextView) web.findViewById(R.id.extend_web_title)).getText().toString());
        assertEquals("http://dict.service.example/extuse.php?id=1&logid=3&type=U",
                shadowOf((WebView) web.findViewById(R.id.extend_webview)).getLastLoadedUrl());

        // opened once, the new mark goes when the list shows again
        extensionTab(dict, 1);
        list = (ExtendListActivity) extensionTab(dict, 0);
        first = page(list, 0);
        assertEquals(View.GONE, cell(first, 0).findViewById(R.id.extend_item_new).getVisibility());
        // the second page holds entries 17 and 18, then blanks
        TableLayout second = page(list, 1);
        assertEquals("扩展17", ((TextView) cell(second, 0).findViewById(R.id.extend_item_text)).getText().toString());
        // Cell 2 of the second page is empty because only entries 17 and 18 remain after the first
        // 16.
        assertEquals("", ((TextView) cell(second, 2).findViewById(R.id.extend_item_text)).getText().toString());
    }

    @Test
    public void loginOnlyEntryAsksToLogInWhenLoggedOut() {
        Dict dict = startAndUpdate();
        ExtendListActivity list = (ExtendListActivity) extensionTab(dict, 0);
        // Cell 4, the fifth entry, is one that needs a login, so with no user logged in the click
        // starts LoginActivity instead of the web view.
        cell(page(list, 0), 4).performClick();
        Intent login = App.nextStarted(list);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void favouritesHoldSixteenOpenAndRemove() {
        Dict dict = startAndUpdate();
        ExtendListActivity list = (ExtendListActivity) extensionTab(dict, 0);
        // Sixteen cells from page 0 plus cell 0 of page 1 make 17 attempts; the last is refused,
        // so the table stays at 16 and the full-favorites toast shows.
        for (int p = 0; p < 2; p++) {
            TableLayout table = page(list, p);
            for (int i = 0; i < (p == 0 ? 16 : 1); i++) {
                menuFirst(fragmentOf(list), cell(table, i));
            }
        }
        assertEquals(16, count("extend_favs"));
        assertEquals("收藏已满", Screen.toast());

        ExtendFavoriteActivity fav = (ExtendFavoriteActivity) extensionTab(dict, 1);
        TableLayout table = (TableLayout) fav.findViewById(R.id.extend_favorite_table);
        // Favorites are laid out in the order they were added, so cell 1 holds entry 2.
        assertEquals("扩展2", ((TextView) cell(table, 1).findViewById(R.id.extend_item_text)).getText().toString());
        cell(table, 1).performClick();
        assertEquals(ExtendWebViewActivity.class.getName(), App.nextStarted(fav).getComponent().getClassName());
        // On the favorites grid the first menu entry removes the item; after cell 0 goes, entry 2
        // moves into cell 0 and the count drops to 15.
        menuFirst(fav, cell(table, 0));
        assertEquals(15, count("extend_favs"));
        assertEquals("扩展2", ((TextView) cell(table, 0).findViewById(R.id.extend_item_text)).getText().toString());
    }

    @Test
    public void offlineEntriesAreGreyAndSaySo() {
        Dict dict = startAndUpdate();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the list treat itself as offline when it is built next.
        shadowOf(cm).setActiveNetworkInfo(null);
        ExtendListActivity list = (ExtendListActivity) extensionTab(dict, 0);
        View cell = cell(page(list, 0), 0);
        assertEquals(Color.GRAY, ((TextView) cell.findViewById(R.id.extend_item_text)).getCurrentTextColor());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.extend_item_alert).getVisibility());
        cell.performClick();
        assertEquals("请连接网络后使用扩展", Screen.toast());
    }

    @Test
    public void failedUpdateOffersToReload() {
        App.start();
        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The server is stopped only after the offer dialog is up, so that the check itself
        // succeeds and only the accepted update fails.
        StubServer.stop();
        try {
            Screen.answer(DialogInterface.BUTTON_POSITIVE);
            App.waitFor(() -> "扩展更新失败".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            assertEquals(0, count("extend_lists"));
        } finally {
            // StubServer is restarted in the finally block even if an assertion fails, and the
            // retry below needs it running.
            StubServer.start();
        }
        // The positive button of the failure dialog retries the update, which now fills all 18
        // rows.
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        App.waitFor(() -> count("extend_lists") == 18);
    }

    @Test
    public void autoUpdateOffAsksNothing() {
        // Setting this preference to "1" switches the startup check off, so after settling there
        // is no dialog and the table stays empty.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_auto_update", "1").commit();
        App.start();
        App.settle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, count("extend_lists"));
    }
}

package com.gv.wxdict;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** What a person does on a screen, and what they see. */
public final class Screen {
    private Screen() {
    }

    /** The HTML last loaded into a web view with a base URL, or its last loaded URL. */
    public static String page(Activity a, int id) {
        WebView web = (WebView) a.findViewById(id);
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Types into the search field and presses the query button. */
    public static void query(Dict dict, String word) {
        ((TextView) dict.findViewById(R.id.dict_filter)).setText(word);
        click(dict, R.id.btn_dict_query);
    }

    public static void tab(Dict dict, int index) {
        dict.getTabHost().setCurrentTab(index);
        ShadowLooper.idleMainLooper();
    }

    public static void clickItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /** Picks an entry of a list's long-press menu, as the context menu hands it to the activity. */
    public static void menu(Activity a, final ListView list, String title, final int position) {
        RoboMenuItem item = new RoboMenuItem(list.getId()) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
        item.setTitle(title);
        a.onContextItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button of the dialog on screen. */
    public static void answer(int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(which == 0 ? DialogInterface.BUTTON_POSITIVE : which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks a preference as the settings list does (its listener, then its intent). */
    public static void press(android.preference.PreferenceActivity a, String key) {
        press(a, a.findPreference(key));
    }

    public static void press(android.preference.PreferenceActivity a, android.preference.Preference p) {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(p, "performClick",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.preference.PreferenceScreen.class,
                        a.getPreferenceScreen()));
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of the list dialog on screen. */
    public static void pick(int index) {
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

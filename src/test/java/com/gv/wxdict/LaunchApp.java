package com.gv.wxdict;

import android.widget.TabWidget;
import server.StubServer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start command (see README): launches StartActivity under Robolectric as the launcher
 * would, follows the first run's guide to the main screen, starts once more, and prints what the
 * main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        StubServer.start();
        System.out.println("first start:");
        print(App.start());
        System.out.println("second start:");
        print(App.start());
    }

    private static void print(Dict dict) {
        TabWidget tabs = dict.getTabHost().getTabWidget();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(" [").append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tabsText)).getText()).append(']');
        }
        System.out.println("  main screen tabs:" + titles);
        TextView search = (TextView) dict.findViewById(R.id.dict_filter);
        System.out.println("  search bar: \"" + search.getHint() + "\" with buttons ["
                + ((TextView) dict.findViewById(R.id.btn_dict_query)).getText() + "]");
    }
}

/*
 * Robolectric tests of the first-run path. StartActivity sends a first launch to GuideActivity,
 * and finishing the guide records the app's version code in the guides table and leads to Dict. A
 * later launch goes straight to Dict.
 */
package com.gv.wxdict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void firstRunGoesThroughGuideThenStraightToDict() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = App.nextStarted(start);
        GuideActivity guide = App.launch(GuideActivity.class, next).get();
        // App.finishGuide returns the intent that the guide started; the guide itself must also be
        // finishing.
        Intent dictIntent = App.finishGuide(guide);
        assertTrue(guide.isFinishing());

        SQLiteDatabase db = new DBConnection(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.query("guides", null, null, null, null, null, null);
        assertTrue(c.moveToFirst());
        // Column 1 of the first guides row holds the version code, and this row is what sends the
        // next launch past the guide.
        assertEquals(Functional.getVersionCode(RuntimeEnvironment.getApplication()), c.getInt(1));
        c.close();

        Dict dict = App.launch(Dict.class, dictIntent).get();
        TabWidget tabs = dict.getTabHost().getTabWidget();
        // Dict's tab host holds five tabs, and the first is labelled with the dictionary title.
        assertEquals(5, tabs.getTabCount());
        assertEquals("词典", ((TextView) tabs.getChildTabViewAt(0).findViewById(R.id.tabsText)).getText());

        // the next start goes straight to the main screen
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(Dict.class.getName(), App.nextStarted(start).getComponent().getClassName());
    }

    @Test
    public void lastGuidePageKeepsItsFinishButtonWhenTheScreenTurns() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class, App.nextStarted(start)).setup();
        ViewPager pager = (ViewPager) guide.get().findViewById(R.id.guide_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // recreate rebuilds the guide as a screen rotation would. Finishing from the restored last
        // page must still start Dict.
        guide.recreate();
        assertEquals(Dict.class.getName(), App.finishGuide(guide.get()).getComponent().getClassName());
    }
}

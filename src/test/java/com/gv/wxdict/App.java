package com.gv.wxdict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as its launcher would and follows what it starts. */
public final class App {
    private App() {
    }

    /** Runs the main looper until an activity started by from shows up (AsyncTasks included). */
    public static Intent nextStarted(Activity from) {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            sleep(50);
        }
        return null;
    }

    /** Waits for background work and runs what it posts to the main thread. */
    public static void settle() {
        for (int i = 0; i < 6; i++) {
            sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            sleep(50);
            ShadowLooper.idleMainLooper();
        }
        org.junit.Assert.assertTrue("timed out", condition.getAsBoolean());
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        assertNotNull("nothing was started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The launcher's start: StartActivity, the guide on a first run, then the main screen. */
    public static Dict start() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = nextStarted(start);
        if (next != null && next.getComponent().getClassName().equals(GuideActivity.class.getName())) {
            GuideActivity guide = launch(GuideActivity.class, next).get();
            next = finishGuide(guide);
        }
        return launch(Dict.class, next).get();
    }

    /** Pages to the last guide page and presses its finish button. */
    public static Intent finishGuide(FragmentActivity guide) {
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        ShadowLooper.idleMainLooper();
        View finish = null;
        for (android.support.v4.app.Fragment f : guide.getSupportFragmentManager().getFragments()) {
            View b = f.getView().findViewById(R.id.btn_guide_finish);
            if (b.getVisibility() == View.VISIBLE) {
                finish = b;
            }
        }
        assertNotNull("no finish button on the last page", finish);
        finish.performClick();
        return nextStarted(guide);
    }
}

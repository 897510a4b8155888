/*
 * Shadows Activity so that getParent first takes the parent reported by Robolectric's
 * ShadowActivity and, when that is null, reads the framework's private mParent field by
 * reflection.
 */
package com.gv.wxdict.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** getParent() also sees the parent that LocalActivityManager sets for a tab's activity. */
@Implements(Activity.class)
public class ShadowParentActivity extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : (Activity) ReflectionHelpers.getField(activity, "mParent");
    }
}

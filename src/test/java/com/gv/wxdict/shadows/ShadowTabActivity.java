package com.gv.wxdict.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Lets TabActivity's own code run instead of Robolectric's stand-in. */
@Implements(TabActivity.class)
public class ShadowTabActivity extends ShadowActivityGroup {
}

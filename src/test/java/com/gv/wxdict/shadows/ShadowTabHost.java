package com.gv.wxdict.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets TabHost's own code run, so that intent tabs start their activities. */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {
}

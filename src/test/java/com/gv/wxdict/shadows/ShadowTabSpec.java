package com.gv.wxdict.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets TabSpec's own code run. */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpec {
}

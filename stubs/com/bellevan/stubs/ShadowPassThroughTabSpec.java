package com.bellevan.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for tab hosting under Robolectric: lets the real TabHost.TabSpec keep its indicator
 * and content strategies instead of Robolectric's fake.
 */
@Implements(TabHost.TabSpec.class)
public class ShadowPassThroughTabSpec {
}

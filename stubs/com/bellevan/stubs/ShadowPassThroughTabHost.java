package com.bellevan.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for tab hosting under Robolectric: replaces Robolectric's fake TabHost with no
 * methods of its own, so the real TabHost makes its tab indicators and tab contents.
 */
@Implements(TabHost.class)
public class ShadowPassThroughTabHost extends ShadowViewGroup {
}

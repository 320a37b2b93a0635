package com.bellevan.stubs;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Stand-in for tab hosting under Robolectric: lets the real TabActivity find and set up the
 * TabHost of its layout instead of Robolectric's fake one.
 */
@Implements(TabActivity.class)
public class ShadowPassThroughTabActivity extends ShadowActivityGroup {
}

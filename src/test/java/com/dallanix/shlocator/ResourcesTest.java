/*
 * Checks that the app's packaged string and layout resources are readable under Robolectric,
 * comparing the app name string and the main layout's entry name with fixed expected values.
 */
package com.dallanix.shlocator;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test public void readsPackagedResources() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("ShLocator", ctx.getString(R.string.app_name));
        assertEquals("activity_main", ctx.getResources().getResourceEntryName(R.layout.activity_main));
    }
}

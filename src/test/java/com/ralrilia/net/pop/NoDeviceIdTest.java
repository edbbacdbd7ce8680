/*
 * Builds and starts Main directly through Robolectric, without Host, and checks that
 * AppUtil.isDeviceMatched reports false for a start with no device id.
 */
package com.ralrilia.net.pop;

import static org.junit.Assert.assertFalse;

import app.platform.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start on a phone that gives no device id (no telephony), in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class NoDeviceIdTest {

	@Test
	public void startsWithoutADeviceId() {
		Robolectric.buildActivity(Main.class).setup();
		assertFalse(AppUtil.isDeviceMatched());
	}
}

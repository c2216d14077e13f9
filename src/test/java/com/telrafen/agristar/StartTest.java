/*
 * Checks that the splash screen shows only "Agristar", opens nothing at once, and after at least
 * 1750 ms opens the storage list, titled Storages.
 */
package com.telrafen.agristar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensTheStorageListAfterItsPause() throws Exception {
		long start = System.currentTimeMillis();
		Activity splash = Host.start(SplashScreenActivity.class, null);
		assertEquals("Agristar\n", Host.shown(splash.getWindow().getDecorView()));
		assertNull(Host.startNext());

		Activity list;
		// This waits without limit for the next started screen, checking every 50 ms; the elapsed
		// time is measured from before the splash started.
		while ((list = Host.startNext()) == null) {
			Thread.sleep(50);
		}
		assertTrue(System.currentTimeMillis() - start >= 1750);
		assertTrue(list instanceof StorageListActivity);
		assertEquals("Storages", Host.text(list, R.id.title_text));
	}
}

package com.telrafen.agristar;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start: runs the app from its launcher activity under Robolectric, the host here, and
 * prints what the screens show: the splash, then the storage list once the splash starts it, and
 * the list again after its data service has run. Not part of the test run:
 *
 *   mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		// The app never closes its databases; the platform's warnings about that would bury the screens.
		dalvik.system.CloseGuard.setEnabled(false);
		Activity screen = Host.start(SplashScreenActivity.class, null);
		print(screen);
		while ((screen = Host.startNext()) == null) {
			Thread.sleep(100);
		}
		print(screen);
		if (Host.fireAlarm()) {
			print(screen);
		}
	}

	private static void print(Activity screen) {
		System.out.println("==== " + screen.getClass().getSimpleName());
		System.out.print(Host.shown(screen.getWindow().getDecorView()));
	}
}

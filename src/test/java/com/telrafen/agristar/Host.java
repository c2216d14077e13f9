package com.telrafen.agristar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The host's part that Robolectric leaves undone: start the activity that a started intent names,
 * run the service that a fired alarm names. Also starts the controller stand-in of stubs/.
 */
public class Host {
	/** The started activities, the one on top last, and the controller stand-ins running. */
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private static final List<Process> controllers = new ArrayList<>();

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets every AsyncTask started so far finish and post its result. */
	public static void finishTasks() throws Exception {
		FutureTask<Void> marker = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		marker.get(20, TimeUnit.SECONDS);
		idle();
	}

	/** Starts an activity as the launcher does, with no other activity open. */
	public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		stack.clear();
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		stack.add(controller);
		idle();
		return controller.get();
	}

	/**
	 * Starts the activity that the next started intent names, pausing the one below it, or
	 * returns null when none was started.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startNext() throws ClassNotFoundException {
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup();
		stack.add(controller);
		idle();
		return controller.get();
	}

	/** Closes what a test left open, as leaving the app would, so its screens hear no later broadcast. */
	public static void closeAll() {
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		stack.forEach(ActivityController::destroy);
		stack.clear();
		stopControllers();
	}

	public static void stopControllers() {
		controllers.forEach(Process::destroy);
		controllers.clear();
	}

	/** The back key: the top activity handles it and, once finishing, the one below it resumes. */
	public static void back() {
		ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
		top.get().onBackPressed();
		if (top.get().isFinishing()) {
			top.pause().stop().destroy();
			stack.remove(top);
			stack.get(stack.size() - 1).restart().resume();
		}
		idle();
	}

	/**
	 * Runs the service of the next scheduled alarm, as the alarm going off would, and keeps a
	 * repeating alarm set; false when none is set.
	 */
	@SuppressWarnings("unchecked")
	public static boolean fireAlarm() throws ClassNotFoundException {
		idle();
		AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		if (alarm == null) {
			return false;
		}
		if (alarm.interval == 0) {
			shadowOf(alarmManager).getNextScheduledAlarm();
		}
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		Robolectric.buildIntentService((Class<IntentService>) Class.forName(intent.getComponent().getClassName()), intent)
				.create().handleIntent();
		idle();
		return true;
	}

	/** The text of every shown TextView below the view, one per line. */
	public static String shown(View view) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(shown(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	/** The text of the TextView with this id. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Stores an account as Account setup does. */
	public static void account(String name, String password) {
		DataStorage.writeTableEntry(RuntimeEnvironment.getApplication(), new AccountSetupActivity.AccountList(),
				new AccountSetupActivity.AccountInformation(name, password));
	}

	/** Stores a storage found at 127.0.0.1:port as Storage setup does, with an account ("" for none). */
	public static void storage(String name, String mac, int port, String account, StorageInformation.UpdateType updates) {
		StorageInformation storage = new StorageInformation(name, "127.0.0.1", "127.0.0.1", "" + port, mac, updates);
		storage.setAccountName(account);
		DataStorage.writeTableEntry(RuntimeEnvironment.getApplication(), new StorageSetupActivity.StorageList(), storage);
	}

	public static StorageListActivity openStorageList() {
		return start(StorageListActivity.class, new Intent("com.telrafen.agristar.STORAGE_LIST"));
	}

	/**
	 * Starts stubs/ControllerStub.java with the given controllers ("0,MAC,NAME,PASSWORD,LTXVERSION")
	 * and returns their ports; closeAll ends it.
	 */
	public static List<Integer> startControllers(String... settings) throws Exception {
		List<String> command = new ArrayList<>(List.of(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "stubs/ControllerStub.java"));
		command.addAll(List.of(settings));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		controllers.add(process);
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		List<Integer> ports = new ArrayList<>();
		for (String line = out.readLine(); !"ready".equals(line); line = out.readLine()) {
			if (line == null) {
				throw new IllegalStateException("the controller stand-in did not start");
			}
			if (line.startsWith("listening ")) {
				ports.add(Integer.valueOf(line.split(" ")[1]));
			}
		}
		return ports;
	}
}

package com.telrafen.agristar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;

/** What a user does on the screens: the menu key, a dialog's list item or button, a list row. */
public class User {

	/** Presses the menu key and picks the item with this title from the title bar's menu. */
	public static void menu(Activity activity, String item) {
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		choose(item);
	}

	public static AlertDialog dialog() {
		Host.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the latest dialog. */
	public static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	public static List<String> items(AlertDialog dialog) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			items.add(dialog.getListView().getAdapter().getItem(i).toString());
		}
		return items;
	}

	/** Taps the item with this text in the latest dialog's list. */
	public static void choose(String item) {
		AlertDialog dialog = dialog();
		int position = items(dialog).indexOf(item);
		assertTrue(item + " is not in " + items(dialog), position >= 0);
		shadowOf(dialog.getListView()).performItemClick(position);
		Host.idle();
	}

	/** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest dialog. */
	public static void press(int button) {
		dialog().getButton(button).performClick();
		Host.idle();
	}

	public static void tapRow(Activity activity, int listId, int position) {
		Host.idle();
		shadowOf((ListView) activity.findViewById(listId)).performItemClick(position);
		Host.idle();
	}

	public static void longPressRow(Activity activity, int listId, int position) {
		Host.idle();
		ListView list = (ListView) activity.findViewById(listId);
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		Host.idle();
	}

	/** The position of the storage with this MAC in the storage list. */
	public static int row(Activity list, String mac) {
		ListView rows = (ListView) list.findViewById(R.id.storageListView);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (((StorageInformation) rows.getAdapter().getItem(i)).getMac().equals(mac)) {
				return i;
			}
		}
		return -1;
	}
}

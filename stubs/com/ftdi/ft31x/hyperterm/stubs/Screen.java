package com.ftdi.ft31x.hyperterm.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What a person does with the app's screen under Robolectric, and what the screen shows: clicks,
 * menus, dialog lists, and the text of the views.
 */
public class Screen {

	/** Runs the UI thread for ms milliseconds, so that what the threads post is shown. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(getMainLooper()).idle();
	}

	/** Runs the UI thread until the condition holds or seconds have passed; returns the condition. */
	public static boolean until(int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call() && System.currentTimeMillis() < end) {
			idle(20);
		}
		return condition.call();
	}

	public static View view(Activity activity, String idName) {
		return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
	}

	public static String text(Activity activity, String idName) {
		return ((TextView) view(activity, idName)).getText().toString();
	}

	static void collect(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	static List<View> shown(View root, Class<?> type) {
		List<View> all = new ArrayList<View>(), shown = new ArrayList<View>();
		collect(root, type, all);
		for (View view : all) {
			if (view.isShown()) {
				shown.add(view);
			}
		}
		return shown;
	}

	/** Clicks the shown button with this label, or the view with this id name. */
	public static void click(Activity activity, String name) {
		for (View button : shown(activity.getWindow().getDecorView(), Button.class)) {
			if (((Button) button).getText().toString().equals(name)) {
				button.performClick();
				return;
			}
		}
		view(activity, name).performClick();
	}

	public static void menu(Activity activity, String title) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new IllegalArgumentException("no menu item " + title);
	}

	static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	static ListView list() {
		List<View> lists = shown(dialog().getWindow().getDecorView(), ListView.class);
		return lists.isEmpty() ? null : (ListView) lists.get(0);
	}

	/** Picks the item with this text in the list of the dialog on top (a menu or the file browser). */
	public static void pick(String item) {
		ListView list = list();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(item)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new IllegalArgumentException("no item " + item);
	}

	/** Types into the dialog on top and presses its OK button. */
	public static void enter(String text) {
		((EditText) shown(dialog().getWindow().getDecorView(), EditText.class).get(0)).setText(text);
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** What the screen shows: the info line, the buttons, the input, the terminal, the last toast, a dialog. */
	public static String print(Activity activity) {
		StringBuilder out = new StringBuilder("info: ").append(text(activity, "UartInfo").trim().replace("\n", " | "));
		out.append("\nbuttons:");
		for (View button : shown(activity.getWindow().getDecorView(), Button.class)) {
			out.append(" [").append(((Button) button).getText()).append("]");
		}
		out.append("\ninput: ").append(text(activity, "WriteValues"));
		out.append("\nterminal:\n").append(text(activity, "ReadValues"));
		out.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast());
		if (dialog() != null) {
			out.append("\ndialog: ").append(shadowOf(dialog()).getTitle());
			ListView list = list();
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
				out.append(" <").append(list.getAdapter().getItem(i)).append(">");
			}
		}
		if (activity.isFinishing()) {
			out.append("\n(the app has left)");
		}
		return out.append("\n").toString();
	}
}

package com.ftdi.ft31x.hyperterm.stubs;

import android.app.Activity;
import android.os.Environment;
import android.widget.Spinner;

import com.ftdi.ft31x.hyperterm.FT31xHyperTerm;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts FT31xHyperTerm under Robolectric with the stand-in board attached to the peer command in
 * the system property board.peer (default cat), prints its screen, then takes commands, one a line,
 * printing the screen after each: click LABEL|ID, select SPINNER_ID POSITION, type TEXT, menu TITLE,
 * pick ITEM, enter TEXT, back, wait SECONDS, config. The board's folder is the peer's directory.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Board board = Board.attach(System.getProperty("board.peer", "cat"));
		System.out.println("board folder: " + board.dir);
		Activity app = Robolectric.buildActivity(FT31xHyperTerm.class).setup().get();
		System.out.println("app folder: " + new File(Environment.getExternalStorageDirectory(), "DIR"));
		Screen.idle(300);
		System.out.println(Screen.print(app));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split(" ", 2);
			String rest = words.length > 1 ? words[1] : "";
			try {
				if ("click".equals(words[0])) {
					Screen.click(app, rest);
				} else if ("select".equals(words[0])) {
					String[] spinner = rest.split(" ");
					((Spinner) Screen.view(app, spinner[0])).setSelection(Integer.parseInt(spinner[1]));
				} else if ("type".equals(words[0])) {
					((android.widget.EditText) Screen.view(app, "WriteValues")).setText(rest);
				} else if ("menu".equals(words[0])) {
					Screen.menu(app, rest);
				} else if ("pick".equals(words[0])) {
					Screen.pick(rest);
				} else if ("enter".equals(words[0])) {
					Screen.enter(rest);
				} else if ("back".equals(words[0])) {
					app.onBackPressed();
				} else if ("wait".equals(words[0])) {
					Screen.idle((long) (Double.parseDouble(rest) * 1000));
				} else if ("config".equals(words[0])) {
					StringBuilder hex = new StringBuilder("config:");
					for (byte b : board.config()) {
						hex.append(String.format(" %02x", b));
					}
					System.out.println(hex);
				} else if (words[0].isEmpty() || words[0].startsWith("#")) {
					continue;
				} else {
					System.out.println("unknown command: " + line);
					continue;
				}
			} catch (RuntimeException e) {
				System.out.println(line + ": " + e);
			}
			Screen.idle(300);
			System.out.println("> " + line + "\n" + Screen.print(app));
		}
		board.detach();
	}
}

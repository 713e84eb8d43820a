/*
 * Tests Save Content Data from the options menu, with cat as peer so that typed text comes back.
 * The terminal text is written either into a newly named file in the app's default directory or
 * into a file picked in the browser. Bad names keep the name dialog open, and a folder's name
 * gives a toast and leaves no save open. The saved file is written once and doesn't grow when more
 * text arrives later.
 */
package com.ftdi.ft31x.hyperterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ftdi.ft31x.hyperterm.stubs.Screen;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SaveContentTest extends BoardCase {

	void typeAndSee(String text, String shown) throws Exception {
		type(text);
		// The terminal text must equal shown exactly; with cat as peer the typed text appears once
		// as echo and once more as it comes back.
		assertTrue(Screen.until(5, () -> Screen.text(term, "ReadValues").equals(shown)));
	}

	@Test
	public void contentIntoNewFile() throws Exception {
		startConfigured("cat");
		typeAndSee("hello", "hello\nhello");
		Screen.menu(term, "Save Content Data");
		Screen.pick("Create New File");
		// Each of these names (empty, with a space, '?', backslash or '|') must leave the name
		// dialog on screen.
		for (String bad : new String[] { "", "a b", "a?b", "a\\b", "a|b" }) {
			Screen.enter(bad);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		}
		// Only the latest toast is checked, so this is the one left by the last name, "a|b".
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A file name can't contain space"));
		// a folder's name: the file can't be opened, nothing is written and the app goes on
		new File(term.defaultDirectory, "sub").mkdirs();
		Screen.enter("sub");
		Screen.idle(50);
		assertEquals("Can't open file:sub", ShadowToast.getTextOfLatestToast());
		assertFalse(term.savingFile);
		Screen.menu(term, "Save Content Data");
		Screen.pick("Create New File");
		Screen.enter("screen.txt");
		Screen.idle(50);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The file holds exactly the terminal text at the moment of saving: "hello\nhello" is 11
		// bytes.
		assertArrayEquals("hello\nhello".getBytes(), read(new File(term.defaultDirectory, "screen.txt")));

		// no save stays open: what arrives goes on to the terminal only
		assertFalse(term.savingFile);
		typeAndSee("more", "hello\nhellomore\nmore");
		// Still 11 bytes after "more" has arrived, so the later arrival went to the screen only.
		assertEquals(11, new File(term.defaultDirectory, "screen.txt").length());
	}

	@Test
	public void emptyNameIsAskedFor() throws Exception {
		startConfigured("cat");
		Screen.menu(term, "Save Content Data");
		Screen.pick("Create New File");
		Screen.enter("");
		assertEquals("Please input file name.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contentIntoPickedFile() throws Exception {
		startConfigured("cat");
		write(new File(term.defaultDirectory, "sub/old.txt"), "old text".getBytes());
		write(new File(term.defaultDirectory, "top.txt"), new byte[0]);
		typeAndSee("new", "new\nnew");
		Screen.menu(term, "Save Content Data");
		Screen.pick("Save to File");
		// The browser lists "../", the folder as "sub/" and the empty top.txt, in that order.
		assertTrue(Screen.print(term).endsWith("<../> <sub/> <top.txt>\n"));
		Screen.pick("sub/");
		assertTrue(Screen.print(term).endsWith("<../> <old.txt>\n"));
		Screen.pick("old.txt");
		// The old text is gone: the picked file now holds only the terminal text.
		assertArrayEquals("new\nnew".getBytes(), read(new File(term.defaultDirectory, "sub/old.txt")));
	}
}

package com.ftdi.ft31x.hyperterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.Spinner;

import com.ftdi.ft31x.hyperterm.stubs.Screen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;

public class TerminalTest extends BoardCase {

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	void expectBoardGets(byte[] bytes) throws Exception {
		File got = board.file("got.bin");
		Screen.until(5, () -> got.length() >= bytes.length);
		assertArrayEquals(bytes, read(got));
	}

	@Test
	public void boardModelsAndPermission() throws Exception {
		System.setProperty("board.model", "FTDIUARTDemo");
		try {
			start("cat");
			assertEquals("FT311D accessory is attached.", toast());
			assertTrue(term.accessoryReady);
			detach();

			System.setProperty("board.model", "Other");
			start("cat");
			assertEquals("Model is not matched!", toast());
			detach();
			System.clearProperty("board.model");

			System.setProperty("board.manufacturer", "Other");
			start("cat");
			assertEquals("Manufacturer is not matched!", toast());
			detach();
			System.clearProperty("board.manufacturer");

			System.setProperty("board.version", "2.0");
			start("cat");
			assertEquals("Version is not matched!", toast());
			detach();
			System.clearProperty("board.version");

			System.setProperty("board.permission", "deny");
			start("cat");
			assertEquals("Deny USB Permission", toast());
			assertFalse(term.accessoryReady);
			assertFalse(term.permissionRequested);
			detach();

			System.setProperty("board.permission", "grant");
			start("cat");
			assertTrue(term.accessoryReady);
			Screen.click(term, "Config");
			assertEquals(8, board.config().length);
		} finally {
			System.clearProperty("board.model");
			System.clearProperty("board.permission");
		}
	}

	@Test
	public void detachedBoardShutsDown() throws Exception {
		start("cat");
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
			Screen.idle(10);
		} catch (SecurityException e) {
			assertEquals("exit", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		assertFalse(term.usbThreadRunning);
		assertNull(term.usbOutputStream);
	}

	void select(String spinner, int position) {
		((Spinner) Screen.view(term, spinner)).setSelection(position);
		Screen.idle(20);
	}

	@Test
	public void settingsAndConfig() throws Exception {
		start("cat");
		View settings = Screen.view(term, "menuSettings");
		Screen.click(term, "Setting");
		assertEquals(View.VISIBLE, settings.getVisibility());
		select("baudRateValue", 11);
		select("stopBitValue", 1);
		select("dataBitValue", 0);
		select("parityValue", 2);
		select("flowControlValue", 0);
		// no flow control: the baud list ends at 115200
		Spinner baudRate = (Spinner) Screen.view(term, "baudRateValue");
		assertEquals(9, baudRate.getAdapter().getCount());
		assertEquals("115200", baudRate.getSelectedItem().toString());
		Screen.click(term, "Setting");
		assertEquals(View.GONE, settings.getVisibility());

		Screen.click(term, "Config");
		assertArrayEquals(new byte[] { 0x00, (byte) 0xc2, 0x01, 0x00, 7, 2, 2, 0 }, board.config());
		assertEquals("Format - Character\nUART Setting  -  Baudrate:115200  StopBit:2  DataBit:7  Parity:Even  FlowControl:None", info());
		View keys = Screen.view(term, "menuSpecialKey");
		assertEquals(View.VISIBLE, keys.getVisibility());
		Screen.click(term, "Key Code");
		assertEquals(View.GONE, keys.getVisibility());
		select("flowControlValue", 1);
		assertEquals(12, baudRate.getAdapter().getCount());
	}

	@Test
	public void configWithoutBoard() throws Exception {
		board = com.ftdi.ft31x.hyperterm.stubs.Board.attach("cat");
		System.clearProperty("board.port");
		term = org.robolectric.Robolectric.buildActivity(FT31xHyperTerm.class).setup().get();
		Screen.click(term, "Config");
		assertEquals("Need to connect to cable and allow USB permission.", toast());
	}

	@Test
	public void writeCharHexAndKeys() throws Exception {
		start("cat > got.bin");
		type("AT");
		assertEquals("Need to configure UART.", toast());
		Screen.click(term, "Config");
		assertArrayEquals(new byte[] { (byte) 0x80, 0x25, 0, 0, 8, 1, 0, 1 }, board.config());
		type("hi\\n");
		assertEquals("hi\n\n", Screen.text(term, "ReadValues"));
		Screen.click(term, "CHAR");
		assertEquals("HEX", ((android.widget.Button) Screen.view(term, "FormatButton")).getText().toString());
		type("41424");
		assertTrue(toast().startsWith("Incorrect input for HEX format.\nIt should be 2 bytes"));
		type("4142zz");
		assertTrue(toast().contains("Allowed charater: 0~9, a~f and A~F"));
		assertEquals("4142zz", Screen.text(term, "WriteValues"));
		type("414243");
		assertEquals("", Screen.text(term, "WriteValues"));
		// more than 127 bytes go whole
		String many = new String(new char[130]).replace("\0", "D");
		type(many.replace("D", "44"));
		Screen.click(term, "keyCtrlC");
		Screen.click(term, "keyESC");
		expectBoardGets(("hi\\nABC" + many + "\u0003\u001b").getBytes());
		assertEquals("hi\n\n414243(hex)\n" + many.replace("D", "44") + "(hex)\n", Screen.text(term, "ReadValues"));
	}

	@Test
	public void arrivalShowsAndOldestLinesGo() throws Exception {
		startConfigured("seq 1 1100");
		assertTrue(Screen.until(10, () -> Screen.text(term, "ReadValues").endsWith("\n1100\n")));
		String shown = Screen.text(term, "ReadValues");
		assertTrue(shown.split("\n").length <= 1000);
		assertFalse(shown.startsWith("1\n"));
	}

	@Test
	public void optionsMenu() throws Exception {
		startConfigured("cat");
		type("AB");
		Screen.until(5, () -> Screen.text(term, "ReadValues").equals("AB\nAB"));
		Screen.menu(term, "Content Format");
		Screen.pick("Hexadecimal");
		String hex = Screen.text(term, "ReadValues");
		assertTrue(hex, hex.startsWith("0000000h: 41 42 0a 41 42   ") && hex.endsWith("   ; AB AB\n"));
		assertTrue(info().startsWith("Format - Hexadecimal"));
		Screen.menu(term, "Content Format");
		Screen.pick("Character");
		assertEquals("AB\nAB", Screen.text(term, "ReadValues"));

		Screen.menu(term, "Font Size");
		Screen.pick("20");
		assertEquals(20f, ((android.widget.TextView) Screen.view(term, "ReadValues")).getTextSize(), 0.5f);

		Screen.menu(term, "Echo - On");
		Screen.pick("Off");
		type("C");
		Screen.until(2, () -> Screen.text(term, "ReadValues").endsWith("C"));
		assertEquals("AB\nABC", Screen.text(term, "ReadValues"));
		Screen.menu(term, "Echo - Off");
		Screen.pick("On");
		assertFalse(term.optionsMenu.findItem(term.menuEcho).getTitle().toString().endsWith("Off"));

		Screen.menu(term, "Clean Screen");
		assertEquals("", Screen.text(term, "ReadValues"));

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Screen.menu(term, "Online Help");
		assertEquals("Can't download help file.", toast());
		File manual = write(new File(android.os.Environment.getExternalStorageDirectory(),
				"Download/AN_241_FTDI_AOA_HyperTerm_User_Manual.pdf"), new byte[] { '%' });
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		Screen.menu(term, "Online Help");
		Intent help = shadowOf(term).getNextStartedActivity();
		assertEquals("application/pdf", help.getType());
		manual.delete();
	}

	@Test
	public void backTwiceLeaves() throws Exception {
		start("cat");
		term.onBackPressed();
		assertTrue(toast().startsWith("Are you sure you will exit the program?"));
		assertFalse(term.isFinishing());
		Screen.idle(2500); // the wait has passed: Back asks again
		term.onBackPressed();
		assertFalse(term.isFinishing());
		term.onBackPressed();
		assertTrue(term.isFinishing());
	}
}

/*
 * Checks XModem receiving from sx and sending to rx, in checksum, CRC and 1K-CRC mode, plus ASCII
 * saving and sending and two refusals. The expected XModem files are the data padded with 0x1A to
 * the block size. ASCII moves the bytes unchanged but has no end of its own: a save runs until
 * Stop Saving, and a send's peer stops after a fixed count.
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

public class XModemTest extends BoardCase {

	void receiveFromSx(String protocol, String sxOptions, int block) throws Exception {
		byte[] data = random(5000);
		// Both block sizes give 5120 bytes here: 5000 bytes need 40 blocks of 128 or 5 blocks of
		// 1024.
		receiveFrom("sx -q " + sxOptions, protocol, true, "x.bin", data, padded(data, block));
	}

	@Test
	public void checksumReceive() throws Exception {
		receiveFromSx("XModem-CheckSum", "", 128);
	}

	@Test
	public void crcReceive() throws Exception {
		receiveFromSx("XModem-CRC", "", 128);
	}

	@Test
	public void oneKReceive() throws Exception {
		receiveFromSx("XModem-1KCRC", "-k ", 1024);
	}

	void sendToRx(String protocol, String rxOptions, int block) throws Exception {
		byte[] data = random(5000);
		// rx saves send.bin in the board's folder; "-c " asks rx for CRC mode, and the sleep gives
		// the app time to start first.
		sendTo("sleep 1; rx -q " + rxOptions + "send.bin", protocol, "send.bin", data, padded(data, block));
	}

	@Test
	public void checksumSend() throws Exception {
		sendToRx("XModem-CheckSum", "", 128);
	}

	@Test
	public void crcSend() throws Exception {
		sendToRx("XModem-CRC", "-c ", 128);
	}

	@Test
	public void oneKSend() throws Exception {
		sendToRx("XModem-1KCRC", "-c ", 1024);
	}

	@Test
	public void asciiSaveUntilStopped() throws Exception {
		byte[] data = random(6000);
		startConfigured("sleep 1; cat " + peerFile("ascii.bin", data));
		receive("ASCII", "ascii.bin");
		assertTrue(infoShows("Saving data...", 5));
		// The peer ends once cat has sent the whole file; the 500 ms after that lets the last
		// bytes reach the saved file before Stop.
		assertTrue(board.peerDone(10));
		Screen.idle(500);
		Screen.click(term, "Stop Saving");
		assertTrue(infoShows("Saved data for", 5));
		assertEquals("Save to File", Screen.text(term, "LogButton"));
		// ASCII saving adds no padding: the file equals the data exactly.
		assertArrayEquals(data, read(new File(term.defaultDirectory, "ascii.bin")));
	}

	@Test
	public void asciiSend() throws Exception {
		byte[] data = random(7000);
		// head stops the peer after exactly 7000 bytes and writes them to plain.bin.
		sendTo("head -c 7000 > plain.bin", "ASCII", "plain.bin", data, data);
	}

	@Test
	public void refusedInHexViewAndForEmptyFile() throws Exception {
		startConfigured("cat");
		Screen.menu(term, "Content Format");
		Screen.pick("Hexadecimal");
		Screen.click(term, "Save to File");
		// In hexadecimal view Save to File is refused with a toast and opens no dialog.
		assertEquals("Please change content format to Charater before tranfer file.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Screen.menu(term, "Content Format");
		Screen.pick("Character");
		// A 0-byte file is refused before any transfer starts, and the button stays Send File.
		send("XModem-CRC", write(new File(term.defaultDirectory, "empty.bin"), new byte[0]));
		assertEquals("Selected file is 0 byte!", ShadowToast.getTextOfLatestToast());
		assertEquals("Send File", Screen.text(term, "SendButton"));
	}
}

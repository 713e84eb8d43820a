/*
 * Checks YModem transfers against sb and rb, which carry each file's name, so a received file is
 * saved under the sender's name without a Create New File step. Received and sent data match
 * exactly, with no padding. Receiving two files needs a Save to File for each sb run.
 */
package com.ftdi.ft31x.hyperterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class YModemTest extends BoardCase {

	@Test
	public void receiveTwoFilesFromSb() throws Exception {
		byte[] big = random(12000), small = random(3000);
		File dir = peerFile("big.bin", big).getParentFile();
		write(new File(dir, "small.bin"), small);
		// two sb runs one after the other: the second transfer starts on a clean ring
		startConfigured("cd " + dir + "; sb -q big.bin; sleep 1; sb -q small.bin");
		receive("YModem", null);
		assertTrue(info(), infoShows("Receive file done", 60));
		// The size is shown in KB of 1024 bytes: 12000 / 1024 = 11.72.
		assertTrue(info().contains("File:big.bin(11.72KB)"));
		assertArrayEquals(big, read(new File(term.defaultDirectory, "big.bin")));

		receive("YModem", null);
		assertTrue(info(), infoShows("Receive file done", 60));
		assertArrayEquals(small, read(new File(term.defaultDirectory, "small.bin")));
	}

	@Test
	public void sendToRb() throws Exception {
		byte[] data = random(10500);
		sendTo("sleep 1; rb -q", "YModem", "ysend.bin", data, data);
	}
}

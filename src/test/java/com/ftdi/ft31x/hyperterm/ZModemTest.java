package com.ftdi.ft31x.hyperterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class ZModemTest extends BoardCase {

	File source(byte[] data) throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "sz-" + System.nanoTime());
		return write(new File(dir, "zdata.bin"), data);
	}

	@Test
	public void receiveFromSz() throws Exception {
		byte[] data = random(40000);
		File file = source(data);
		startConfigured("sleep 1; cd " + file.getParent() + "; sz -q zdata.bin");
		receive("ZModem", null);
		assertTrue(info(), infoShows("Receive file done", 60));
		assertTrue(info().contains("File:zdata.bin(39.06KB)"));
		assertArrayEquals(data, read(new File(term.defaultDirectory, "zdata.bin")));
	}

	@Test
	public void szStartsTheReceiveByItself() throws Exception {
		byte[] data = random(30000);
		File file = source(data);
		startConfigured("sleep 1; cd " + file.getParent() + "; sz -q zdata.bin");
		assertTrue(info(), infoShows("Receive file done", 60));
		assertArrayEquals(data, read(new File(term.defaultDirectory, "zdata.bin")));
	}

	@Test
	public void sendToRz() throws Exception {
		byte[] data = random(45000);
		sendTo("sleep 1; rz -q", "ZModem", "zsend.bin", data, data);
	}
}

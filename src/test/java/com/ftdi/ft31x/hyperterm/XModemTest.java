package com.ftdi.ft31x.hyperterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class XModemTest extends BoardCase {

	void receiveFromSx(String protocol, String sxOptions, int block) throws Exception {
		byte[] data = random(5000);
		File source = write(new File(System.getProperty("java.io.tmpdir"), "sx-" + System.nanoTime()), data);
		startConfigured("sx -q " + sxOptions + source);
		receive(protocol, "x.bin");
		assertTrue(info(), infoShows("Receive file done", 60));
		assertArrayEquals(padded(data, block), read(new File(term.defaultDirectory, "x.bin")));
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
}

package com.ftdi.ft31x.hyperterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.ftdi.ft31x.hyperterm.stubs.Screen;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class ZModemTest extends BoardCase {

	@Test
	public void receiveFromSz() throws Exception {
		byte[] data = random(40000);
		receiveFrom("sz -q", "ZModem", false, "zdata.bin", data, data);
		assertTrue(info().contains("File:zdata.bin(39.06KB)"));
	}

	// data whose CRC-16 over it and ZCRCE ('h'), as sz sends it, has a byte that ZModem escapes
	byte[] escapedCrcData() {
		for (int size = 600; ; size++) {
			byte[] block = Arrays.copyOf(random(size), size + 1);
			block[size] = 0x68;
			for (byte b : term.computeCrc16(block, 0, block.length)) {
				if ((b & 0x7f) == 0x10 || (b & 0x7f) == 0x11 || (b & 0x7f) == 0x13 || b == 0x18) {
					return Arrays.copyOf(block, size);
				}
			}
		}
	}

	@Test
	public void szStartsTheReceiveByItself() throws Exception {
		File source = peerFile("zsmall.bin", new byte[0]);
		start("sleep 1; cd " + source.getParent() + "; sz -q zsmall.bin");
		// a file of one subpacket whose CRC has a byte that goes escaped, just before ZEOF
		byte[] data = escapedCrcData();
		write(source, data);
		Screen.click(term, "Config");
		assertTrue(info(), infoShows("Receive file done", 60));
		assertArrayEquals(data, read(new File(term.defaultDirectory, "zsmall.bin")));
	}

	@Test
	public void sendToRz() throws Exception {
		byte[] data = random(45000);
		sendTo("sleep 1; rz -q", "ZModem", "zsend.bin", data, data);
	}
}

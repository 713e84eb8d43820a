/*
 * Starts each transfer with a peer that stays silent for 2 s and clicks Stop inside that wait.
 * Each protocol must then show its cancel message and put its button label back. Once the peer's
 * silent phase is over it loops bytes back, which terminalWorks uses to show that typed text still
 * goes out and returns.
 */
package com.ftdi.ft31x.hyperterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ftdi.ft31x.hyperterm.stubs.Screen;

import org.junit.Test;

import java.io.File;

/** Stop Saving and Stop Sending end a transfer whose peer has not answered yet; the terminal goes on. */
public class StopTransferTest extends BoardCase {
	// answers nothing for 2 s, drops what came by then, and from 2.5 s on is a loopback plug
	static final String PEER = "sleep 2; timeout 0.5 cat >/dev/null; cat";

	void stopReceive(String protocol, String newFile) throws Exception {
		startConfigured(PEER);
		receive(protocol, newFile);
		// 300 ms lets the transfer start and wait on the peer, well inside the 2 s silence.
		Screen.idle(300);
		Screen.click(term, "Stop Saving");
		assertTrue(info(), infoShows("Receiving is cancelled.", 10));
		assertEquals("Save to File", Screen.text(term, "LogButton"));
		terminalWorks();
	}

	void stopSend(String protocol) throws Exception {
		startConfigured(PEER);
		// 3000 bytes is more than one 1024-byte block, so the send can't finish in a single block.
		send(protocol, write(new File(term.defaultDirectory, "stop.bin"), random(3000)));
		Screen.idle(300);
		Screen.click(term, "Stop Sending");
		assertTrue(info(), infoShows("Sending is cancelled.", 10));
		assertEquals("Send File", Screen.text(term, "SendButton"));
		terminalWorks();
	}

	void terminalWorks() throws Exception {
		// The result is not checked: the wait of up to 3 s only lets the peer reach its loopback
		// phase.
		board.peerDone(3);
		type("still here");
		// endsWith, since earlier lines may stay on the terminal above the looped text.
		assertTrue(Screen.until(5, () -> Screen.text(term, "ReadValues").endsWith("still here\nstill here")));
	}

	@Test
	public void stopXModemReceive() throws Exception {
		stopReceive("XModem-CRC", "stopped.bin");
	}

	@Test
	public void stopXModemSend() throws Exception {
		stopSend("XModem-1KCRC");
	}

	@Test
	public void stopYModemReceive() throws Exception {
		stopReceive("YModem", null);
	}

	@Test
	public void stopYModemSend() throws Exception {
		stopSend("YModem");
	}

	@Test
	public void stopZModemReceive() throws Exception {
		stopReceive("ZModem", null);
	}

	@Test
	public void stopZModemSend() throws Exception {
		stopSend("ZModem");
	}
}

package com.ftdi.ft31x.hyperterm;

import android.widget.EditText;

import com.ftdi.ft31x.hyperterm.stubs.Board;
import com.ftdi.ft31x.hyperterm.stubs.Screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** The app started on the stand-in board with a peer, and the steps of its transfers. */
@RunWith(RobolectricTestRunner.class)
public abstract class BoardCase {
	Board board;
	FT31xHyperTerm term;

	void start(String peer) throws Exception {
		board = Board.attach(peer);
		term = Robolectric.buildActivity(FT31xHyperTerm.class).setup().get();
		Screen.idle(100);
	}

	void startConfigured(String peer) throws Exception {
		start(peer);
		Screen.click(term, "Config");
	}

	@After
	public void detach() {
		if (term != null) {
			term.saving = term.sending = false;
		}
		board.detach();
	}

	static byte[] random(int size) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return data;
	}

	static File write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	/** A new folder for the peer's files, with this one in it. */
	static File peerFile(String name, byte[] data) throws IOException {
		return write(new File(new File(System.getProperty("java.io.tmpdir"), "peer-" + System.nanoTime()), name), data);
	}

	static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** XModem pads the last block with 0x1A up to the block size. */
	static byte[] padded(byte[] data, int block) {
		byte[] out = Arrays.copyOf(data, (data.length + block - 1) / block * block);
		Arrays.fill(out, data.length, out.length, (byte) 0x1A);
		return out;
	}

	void type(String text) {
		((EditText) Screen.view(term, "WriteValues")).setText(text);
		Screen.click(term, "Write");
	}

	String info() {
		return Screen.text(term, "UartInfo");
	}

	boolean infoShows(String text, int seconds) throws Exception {
		return Screen.until(seconds, () -> info().contains(text));
	}

	/** Save to File with a protocol; ASCII and XModem then save into a new file of this name. */
	void receive(String protocol, String newFile) {
		Screen.click(term, "Save to File");
		Screen.pick(protocol);
		if (newFile != null) {
			Screen.pick("Create New File");
			Screen.enter(newFile);
		}
		Screen.idle(50);
	}

	/** The peer's sender sends data as a file of this name; Save to File with the protocol saves it. */
	void receiveFrom(String sender, String protocol, boolean newFile, String name, byte[] data, byte[] expected)
			throws Exception {
		startConfigured("sleep 1; cd " + peerFile(name, data).getParent() + "; " + sender + " " + name);
		receive(protocol, newFile ? name : null);
		assertTrue(info(), infoShows("Receive file done", 60));
		assertArrayEquals(expected, read(new File(term.defaultDirectory, name)));
	}

	/** Sends data as a file of this name to the peer, which is to save it under the same name. */
	void sendTo(String peer, String protocol, String name, byte[] data, byte[] expected) throws Exception {
		startConfigured(peer);
		send(protocol, write(new File(term.defaultDirectory, name), data));
		assertTrue(info(), infoShows("Send file done", 60));
		assertTrue(board.peerDone(10));
		assertArrayEquals(expected, read(board.file(name)));
	}

	/** Send File with a protocol, the file picked in the browser. */
	void send(String protocol, File file) {
		Screen.click(term, "Send File");
		Screen.pick(protocol);
		Screen.pick(file.getName());
		Screen.idle(50);
	}
}

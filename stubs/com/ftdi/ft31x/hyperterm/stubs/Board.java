package com.ftdi.ft31x.hyperterm.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Attaches the stand-in board: runs board.sh in a new folder with a peer command (cat, a loopback
 * plug, or an lrzsz program that sends or receives there) and points board.port at its serial end.
 */
public class Board {
	public final File dir;
	final File port;
	final Process process;

	Board(File dir, File port, Process process) {
		this.dir = dir;
		this.port = port;
		this.process = process;
	}

	public static Board attach(String peer) throws IOException, InterruptedException {
		File dir = Files.createTempDirectory("board").toFile();
		File port = new File(dir, "port");
		Process process = new ProcessBuilder("sh", new File("stubs/board.sh").getAbsolutePath(), port.getPath(), peer)
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "board.log")).start();
		for (int i = 0; i < 500 && !port.exists(); i++) {
			Thread.sleep(10);
		}
		System.setProperty("board.port", port.getPath());
		return new Board(dir, port, process);
	}

	/** The 8-byte UART configuration that the app sent first, once it has come. */
	public byte[] config() throws IOException, InterruptedException {
		File file = new File(dir, "port.config");
		for (int i = 0; i < 500 && file.length() < 8; i++) {
			Thread.sleep(10);
		}
		return Files.readAllBytes(file.toPath());
	}

	/** Waits for the peer to end (socat ends with it); true when it has. */
	public boolean peerDone(long seconds) throws InterruptedException {
		return process.waitFor(seconds, TimeUnit.SECONDS);
	}

	public File file(String name) {
		return new File(dir, name);
	}

	public void detach() {
		System.clearProperty("board.port");
		process.destroy();
	}
}

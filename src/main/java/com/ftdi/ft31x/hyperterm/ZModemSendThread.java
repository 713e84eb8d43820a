package com.ftdi.ft31x.hyperterm;

import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Runs the sending side of a ZModem transfer through main's helpers: ZRQINIT, ZFILE with the file
 * information, ZDATA from the position the receiver asks for (ZRPOS) in CRC-16 subpackets, ZEOF,
 * then ZFIN. Binary headers and subpackets are escaped with escapeControlByte, escapeIntoBuffer
 * and escapeBytes; the receiver's hex headers are read with frameTypeAt. The state is kept in
 * ymodemState; messages to the UI are those of YModemSendThread.
 */
class ZModemSendThread extends Thread {
	final FT31xHyperTerm term;
	Handler handler;
	FileInputStream input;
	// bytes held in modemBuffer
	int dataCount = 0;
	// the position of the last ZRPOS read
	int position = 0;

	ZModemSendThread(FT31xHyperTerm term, Handler handler, FileInputStream input){
		this.term = term;
		this.handler = handler;
		this.input = input;
		setPriority(Thread.MAX_PRIORITY);
	}

	// waits for the receiver's next hex header; returns its type as frameTypeAt gives it, or -1
	int readResponse(int timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (term.sending && System.currentTimeMillis() < end) {
			for (int k = 0; k + 3 < dataCount; k++) {
				if (term.zmodemZpad == term.modemBuffer[k] && term.zmodemZpad == term.modemBuffer[k + 1]
						&& term.zmodemZdle == term.modemBuffer[k + 2] && term.zmodemZhex == term.modemBuffer[k + 3]) {
					if (dataCount < k + 18) {
						if (!term.zmWaitReadData(k + 18 - dataCount, dataCount, timeout)) {
							return -1;
						}
						dataCount = k + 18;
					}
					int type = term.frameTypeAt(term.modemBuffer, k);
					position = 0;
					for (int i = 3; i >= 0; i--) {
						position = position << 8 | Character.digit(term.modemBuffer[k + 6 + 2 * i], 16) << 4
								| Character.digit(term.modemBuffer[k + 7 + 2 * i], 16);
					}
					dataCount -= k + 18;
					System.arraycopy(term.modemBuffer, k + 18, term.modemBuffer, 0, dataCount);
					return type;
				}
			}
			// no whole header yet: read on, keeping no more than a header's start of what is not one
			if (dataCount > 1024) {
				System.arraycopy(term.modemBuffer, dataCount - 3, term.modemBuffer, 0, 3);
				dataCount = 3;
			}
			int count = Math.min(term.receivedCount[0], 256);
			if (count > 0 && term.zmWaitReadData(count, dataCount, timeout)) {
				dataCount += count;
			} else {
				try{Thread.sleep(20);}catch(InterruptedException e) {e.printStackTrace();}
			}
		}
		return -1;
	}

	void sendBinaryHeader(int type, int pos) {
		byte[] header = { (byte) type, (byte) pos, (byte) (pos >> 8), (byte) (pos >> 16), (byte) (pos >> 24) };
		byte[] crc = new byte[2];
		term.crc16UpdateBlock(crc, header, 0, header.length);
		byte[] frame = new byte[24];
		frame[0] = term.zmodemZpad;
		frame[1] = term.zmodemZdle;
		frame[2] = term.zmodemZbin;
		int index = 3;
		for (byte b : header) {
			index = term.escapeControlByte(frame, b, index);
		}
		index = term.escapeBytes(frame, crc, index);
		term.sendBytes(index, frame);
	}

	// one data subpacket: the data escaped, ZDLE and the frame end, then the CRC-16 of both
	void sendSubpacket(byte[] data, int length, int frameEnd) {
		byte[] crc = new byte[2];
		term.crc16UpdateBlock(crc, data, 0, length);
		term.crc16UpdateByte(crc, (byte) frameEnd);
		int index = term.escapeIntoBuffer(data, length);
		term.escapedBuffer[index++] = term.zmodemZdle;
		term.escapedBuffer[index++] = (byte) frameEnd;
		index = term.escapeBytes(term.escapedBuffer, crc, index);
		term.sendBytes(index, term.escapedBuffer);
	}

	@Override
	public void run() {
		if (null == input) {
			return;
		}
		byte[] data = new byte[term.size512];
		int retry = 0;

		term.sendCounter = 0;
		term.startTime = System.currentTimeMillis();
		term.lastTime = term.startTime;
		term.ymodemState = 0;

		while (term.sending && term.ymodemState < 5) {
			switch (term.ymodemState) {
			case 0: // "rz", ZRQINIT, until the receiver's ZRINIT
				byte[] rz = { 'r', 'z', '\r' };
				term.sendBytes(rz.length, rz);
				term.sendZmHexHeader(0, 0);
				int type = readResponse(3000);
				if (1 == type) {
					term.ymodemState = 1;
				} else if (++retry > 10) {
					term.ymodemState = 6;
				}
				break;
			case 1: // ZFILE and "name\0size\0", until ZRPOS
				sendBinaryHeader(4, 0);
				byte[] info = (term.sendFileName + "\0" + term.fileSizeBytes + "\0").getBytes(StandardCharsets.ISO_8859_1);
				sendSubpacket(info, info.length, term.zcrcwByte);
				type = readResponse(10000);
				while (1 == type) { // a ZRINIT sent before ZFILE came; with no ZRPOS, ZFILE goes again
					type = readResponse(2000);
				}
				if (9 == type) {
					term.ymodemState = 2;
				} else if (++retry > 10) {
					term.ymodemState = 6;
				}
				break;
			case 2: // ZDATA from the position asked, subpackets up to the end, ZEOF
				try {
					input.getChannel().position(position);
				} catch (IOException e) {
					e.printStackTrace();
				}
				term.sendCounter = position;
				sendBinaryHeader(10, position);
				int readSize = 0;
				while (term.sending) {
					try {
						readSize = Math.max(input.read(data, 0, data.length), 0);
					} catch (IOException e) {
						e.printStackTrace();
						// the file can't be read on: cancel the far end before ZEOF, sending no stale data
						term.sendZmAbort();
						term.sending = false;
						break;
					}
					term.sendCounter += readSize;
					boolean last = (term.sendCounter >= term.fileSizeBytes);
					// ZCRCE ends the frame, ZCRCG goes on with the next subpacket
					sendSubpacket(data, readSize, last ? term.charH : term.charI);
					term.sentTime = System.currentTimeMillis();
					if (term.sentTime - term.lastTime >= 200) {
						handler.sendMessage(handler.obtainMessage(1));
						term.lastTime = term.sentTime;
					}
					if (last) {
						break;
					}
				}
				sendBinaryHeader(11, term.sendCounter);
				term.ymodemState = 3;
				break;
			case 3: // the receiver's ZRINIT after ZEOF, or ZRPOS to send again from there
				type = readResponse(10000);
				if (1 == type) {
					term.sendZmHexHeader(8, 0);
					term.ymodemState = 4;
				} else if (9 == type) {
					term.ymodemState = 2;
				} else {
					term.ymodemState = 6;
				}
				break;
			default: // the receiver's ZFIN, then "OO"
				if (8 == readResponse(10000)) {
					byte[] over = { 'O', 'O' };
					term.sendBytes(over.length, over);
				}
				term.ymodemState = 5;
				break;
			}
		}

		term.transferMode = term.modeAscii;
		term.asciiMode = true;
		Message msg;
		if (!term.sending) {
			term.sendZmAbort();
			msg = handler.obtainMessage(16);
		} else if (5 == term.ymodemState) {
			term.transferEndTime = System.currentTimeMillis();
			msg = handler.obtainMessage(2);
		} else {
			msg = handler.obtainMessage(8);
		}
		handler.sendMessage(msg);
	}
}

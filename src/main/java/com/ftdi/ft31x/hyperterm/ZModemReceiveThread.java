package com.ftdi.ft31x.hyperterm;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;

/**
 * Runs the receiving side of a ZModem transfer through main's helpers: ZRINIT, the ZFILE header and
 * its file information, ZRPOS, the ZDATA subpackets up to ZEOF, then ZFIN. Headers sent are hex
 * headers with CRC-16; the sender's binary headers and data subpackets are read from modemBuffer.
 * The state is kept in zmodemRecvState; messages to the UI are those of YModemReceiveThread.
 */
class ZModemReceiveThread extends Thread {
	final FT31xHyperTerm term;
	Handler handler;
	// bytes held in modemBuffer
	final int[] dataNum = new int[1];
	// the last header read: type, then ZP0..ZP3
	final byte[] header = new byte[5];

	ZModemReceiveThread(FT31xHyperTerm term, Handler handler){
		this.term = term;
		this.handler = handler;
		setPriority(Thread.MAX_PRIORITY);
	}

	void finish(int what) {
		term.transferMode = term.modeAscii;
		term.asciiMode = true;
		Message msg = handler.obtainMessage(what);
		handler.sendMessage(msg);
	}

	// drops count bytes from the front of modemBuffer
	void drop(int count) {
		System.arraycopy(term.modemBuffer, count, term.modemBuffer, 0, dataNum[0] - count);
		dataNum[0] -= count;
	}

	// makes modemBuffer hold the byte at index, reading from the ring as needed
	boolean have(int index, int timeout) {
		if (index < dataNum[0]) {
			return true;
		}
		if (!term.zmWaitReadData(index + 1 - dataNum[0], dataNum[0], timeout)) {
			return false;
		}
		dataNum[0] = index + 1;
		return true;
	}

	// reads the next header into header[] and leaves what follows it at the front of modemBuffer;
	// returns its type, or -1 when nothing comes in time or saving stops
	int readHeader(int timeout) {
		while (true) {
			int start = 0;
			while (start < dataNum[0] && term.modemBuffer[start] != term.zmodemZpad) {
				start++;
			}
			drop(start);
			if (0 == dataNum[0]) {
				dataNum[0] = term.zmReadAllData(timeout);
				if (0 == dataNum[0]) {
					return -1;
				}
				continue;
			}
			if (!have(3, timeout)) {
				return -1;
			}
			int frameType = term.parseZmFrameType();
			if (term.zmodemZhex == frameType) {
				if (!have(17, timeout)) {
					return -1;
				}
				for (int i = 0; i < header.length; i++) {
					header[i] = (byte) (Character.digit(term.modemBuffer[4 + 2 * i], 16) << 4
							| Character.digit(term.modemBuffer[5 + 2 * i], 16));
				}
				drop(18);
				return header[0];
			} else if (term.zmodemZbin == frameType) {
				// type, ZP0..ZP3 and the two CRC bytes, each one perhaps escaped
				int pos = 3;
				for (int i = 0; i < 7; i++) {
					if (!have(pos, timeout)) {
						return -1;
					}
					byte b = term.modemBuffer[pos++];
					if (term.zmodemZdle == b) {
						if (!have(pos, timeout)) {
							return -1;
						}
						b = (byte) (term.modemBuffer[pos++] ^ 0x40);
					}
					if (i < header.length) {
						header[i] = b;
					}
				}
				drop(pos);
				return header[0];
			}
			drop(1);
		}
	}

	// the index of ZDLE ZCRCW in the data read, or of its last byte when it holds none
	int crcwIndex() {
		int i = 0;
		while (i + 1 < dataNum[0] && !(term.zmodemZdle == term.modemBuffer[i]
				&& term.zcrcwByte == term.modemBuffer[i + 1])) {
			i++;
		}
		return i;
	}

	@Override
	public void run() {
		int retry = 0;
		long lastPostTime = 0;
		term.startTime = System.currentTimeMillis();

		while (true) {
			if (!term.saving) {
				term.sendZmAbort();
				finish(19);
				return;
			}
			switch (term.zmodemRecvState) {
			case 0: // ZRINIT: full duplex, overlapped I/O, CRC-16
				term.sendZmHexHeader(1, 0x03 << 24);
				int type = readHeader(3000);
				if (4 == type) { // ZFILE
					term.zmodemRecvState = term.state1;
				} else if (-1 == type && ++retry > 10) {
					finish(12);
					return;
				}
				break;
			case 1: // the file information subpacket, up to ZDLE ZCRCW and its CRC
				have(1, 3000);
				term.waitZmFileInfo(dataNum);
				int end = crcwIndex();
				term.parseZmFileInfo(end);
				if (!term.prepareSaveFile()) {
					finish(14);
					return;
				}
				Message msg = handler.obtainMessage(9);
				handler.sendMessage(msg);
				// skip ZDLE ZCRCW and the two CRC bytes, each one perhaps escaped
				int pos = end + 2;
				for (int i = 0; i < 2; i++) {
					have(pos, 1000);
					pos += (term.zmodemZdle == term.modemBuffer[pos]) ? 2 : 1;
				}
				have(pos - 1, 1000);
				drop(pos);
				term.zmodemRecvState = term.state2;
				break;
			case 2: // ZRPOS: where the data is to start
				term.sendZmHexHeader(9, term.transferredBytes);
				type = readHeader(10000);
				if (10 == type) { // ZDATA
					term.zmodemRecvState = term.state3;
				} else if (-1 == type) {
					finish(12);
					return;
				}
				break;
			case 3: // data subpackets up to ZEOF
				if (0 == dataNum[0]) {
					dataNum[0] = term.zmReadAllData(10000);
					if (0 == dataNum[0]) {
						if (term.saving) {
							finish(12);
							return;
						}
						break;
					}
				}
				// data that holds ZDLE ZCRCW: the sender wants a ZACK for it
				boolean ackWanted = crcwIndex() + 1 < dataNum[0];
				int zeofPos = term.findZmEof(dataNum);
				int length = term.zmParseDataPacket(dataNum, zeofPos);
				try {
					term.bufferedSaveStream.write(term.escapedBuffer, 0, length);
				} catch (IOException e) {
					e.printStackTrace();
				}
				term.transferredBytes += length;
				dataNum[0] = 0;
				if (zeofPos >= 0) {
					term.transferEndTime = System.currentTimeMillis();
					term.zmodemRecvState = term.state4;
				} else if (ackWanted) {
					term.sendZmHexHeader(3, term.transferredBytes); // ZACK
				}
				long now = System.currentTimeMillis();
				if (now - lastPostTime >= 200) {
					handler.sendMessage(handler.obtainMessage(10));
					lastPostTime = now;
				}
				break;
			default: // after ZEOF: ZRINIT, the sender's ZFIN, our ZFIN, then its "OO"
				term.sendZmHexHeader(1, 0x03 << 24);
				if (8 == readHeader(5000)) {
					term.sendZmHexHeader(8, 0);
					term.zmReadAllData(500);
				}
				finish(11);
				return;
			}
		}
	}
}

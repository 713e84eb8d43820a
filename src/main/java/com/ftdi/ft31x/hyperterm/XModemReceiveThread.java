package com.ftdi.ft31x.hyperterm;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the receiving side of an XModem-Checksum, XModem-CRC or XModem-1KCRC transfer: each block
 * goes through parseXModemPacket() and is answered with ACK or NAK until EOT. It reports to the UI
 * with the same message codes as YModemReceiveThread.
 */
class XModemReceiveThread extends Thread {
	final FT31xHyperTerm term;
	Handler handler;

	XModemReceiveThread(FT31xHyperTerm term, Handler handler){
		this.term = term;
		this.handler = handler;
		setPriority(Thread.MAX_PRIORITY);
	}

	// waits until count bytes are there; false when saving stops or no byte comes for timeout ms
	boolean waitData(int count, long timeout) {
		int lastCount = term.receivedCount[0];
		long lastTime = System.currentTimeMillis();
		while(term.receivedCount[0] < count && term.saving) {
			try{Thread.sleep(10);}catch(InterruptedException e) {e.printStackTrace();}
			if(lastCount != term.receivedCount[0]) {
				lastCount = term.receivedCount[0];
				lastTime = System.currentTimeMillis();
			} else if(System.currentTimeMillis() - lastTime >= timeout) {
				return false;
			}
		}
		return term.saving;
	}

	void dropData(int count) {
		term.readRingBufferAt(Math.min(count, term.modemBuffer.length), term.modemBuffer);
		term.receivedCount[0] -= term.readCount;
	}

	void finish(int what) {
		term.transferMode = term.modeAscii;
		term.asciiMode = true;
		Message msg = handler.obtainMessage(what);
		handler.sendMessage(msg);
	}

	@Override
	public void run() {
		int packetLen = term.packetSizeXm1k;
		int failCount = 0;
		long lastPostTime = 0;

		if(term.modeXmChecksumRec == term.transferMode) {
			packetLen = term.packetSizeXmChecksum;
		} else if(term.modeXmCrcRec == term.transferMode) {
			packetLen = term.packetSizeXmCrc;
		}
		term.startTime = System.currentTimeMillis();

		while(true) {
			// the sender starts within a minute and then sends a block at least every 10 s
			boolean dataReady = waitData(1, (1 == term.packetNumber) ? 60000 : 10000);
			if(!term.saving) {
				finish(19);
				return;
			}
			if(!dataReady) {
				TraceLog.log("XM-Rec", "no incoming packet for a period of time");
				finish(12);
				return;
			}

			byte header = term.peekByte();
			if(term.ctrlEot == header) {
				dropData(1);
				term.sendByte(term.ctrlAck);
				term.transferEndTime = System.currentTimeMillis();
				finish(11);
				return;
			} else if(term.ctrlCan == header) {
				TraceLog.log("XM-Rec", "sender cancelled");
				dropData(term.receivedCount[0]);
				finish(12);
				return;
			} else if(term.ctrlSoh != header && term.ctrlStx != header) {
				dropData(1); // noise between blocks
				continue;
			}

			boolean parseResult = false;
			if(waitData(packetLen, 1000)) {
				term.readRingBufferAt(packetLen, term.modemBuffer);
				parseResult = term.parseXModemPacket();
			} else if(!term.saving) {
				continue;
			} else {
				// a short block: drop it and ask again
				dropData(term.receivedCount[0]);
			}

			if(parseResult) {
				failCount = 0;
				if(1 == term.packetNumber) {
					handler.sendMessage(handler.obtainMessage(9));
				}
				term.packetNumber++;
				term.sendByte(term.ctrlAck);
			} else if((byte) (term.packetNumber - 1) == term.modemBuffer[1] && term.readCount == packetLen) {
				// the sender missed our ACK and sent the last block again
				term.sendByte(term.ctrlAck);
			} else {
				TraceLog.log("XM-Rec", "packet NG:" + term.packetNumber);
				term.modemFailPacketCount++;
				if(++failCount > 10) {
					term.sendByte(term.ctrlCan);
					finish(12);
					return;
				}
				term.sendByte(term.ctrlNak);
			}

			long now = System.currentTimeMillis();
			if(now - lastPostTime >= 200) {
				handler.sendMessage(handler.obtainMessage(10));
				lastPostTime = now;
			}
		}
	}
}

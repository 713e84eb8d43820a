package com.ftdi.ft31x.hyperterm;

import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Runs the sending side of an XModem transfer: Checksum (SOH, 128 bytes, sum), CRC (SOH, 128 bytes,
 * CRC-16) or 1KCRC (STX, 1024 bytes, CRC-16), as YModemSendThread does without block 0.
 */
class XModemSendThread extends Thread {
	final FT31xHyperTerm term;
	Handler handler;
	FileInputStream input;

	XModemSendThread(FT31xHyperTerm term, Handler handler, FileInputStream input){
		this.term = term;
		this.handler = handler;
		this.input = input;
		setPriority(Thread.MAX_PRIORITY);
	}

	// reads up to size bytes, fewer only at the end of the file
	int readBlock(byte[] data, int size) {
		int total = 0;
		try {
			int n;
			while(total < size && (n = input.read(data, total, size - total)) > 0) {
				total += n;
			}
		} catch (IOException e) {e.printStackTrace();}
		return total;
	}

	// sends the packet or EOT until the receiver answers ACK; false on no answer or too many NAKs
	boolean sendUntilAck(int length) {
		for(int retry = 0; retry <= 10 && term.sending; retry++) {
			term.sendBytes(length, term.modemBuffer);
			int response = term.waitAck(10 * 1000);
			if(1 == response) {
				return true;
			} else if(0 == response) {
				return false;
			}
			term.modemFailPacketCount++;
		}
		return false;
	}

	@Override
	public void run() {
		if(null == input) {
			return;
		}
		boolean checksumMode = (term.modeXmChecksumSend == term.transferMode);
		int blockSize = (term.modeXm1kSend == term.transferMode) ? term.size1024 : term.size128;
		byte[] data = new byte[blockSize];
		byte blockNumber = 1;
		boolean ok = true;

		term.sendCounter = 0;
		term.modemFailPacketCount = 0;
		term.startTime = System.currentTimeMillis();
		term.lastTime = term.startTime;

		// the receiver starts it: NAK for checksum, 'C' for CRC
		int response;
		do {
			response = term.waitAck(60 * 1000);
		} while(1 == response);
		if(0 == response) {
			ok = false;
		}

		while(ok && term.sending) {
			int readSize = readBlock(data, blockSize);
			if(readSize <= 0) {
				break;
			}
			term.modemBuffer[0] = (term.size1024 == blockSize) ? term.ctrlStx : term.ctrlSoh;
			term.modemBuffer[1] = blockNumber;
			term.modemBuffer[2] = (byte) ~blockNumber;
			for(int i = 0; i < blockSize; i++) {
				// the last block is padded with 0x1A
				term.modemBuffer[i + 3] = (i < readSize) ? data[i] : (byte) 0x1A;
			}
			int length = blockSize + 3;
			if(checksumMode) {
				byte checksum = 0;
				for(int i = 3; i < length; i++) {
					checksum += term.modemBuffer[i];
				}
				term.modemBuffer[length++] = checksum;
			} else {
				byte[] crc = term.computeCrc16(term.modemBuffer, 3, blockSize);
				term.modemBuffer[length++] = crc[0];
				term.modemBuffer[length++] = crc[1];
			}
			ok = sendUntilAck(length);
			if(ok) {
				term.sendCounter += readSize;
				blockNumber++;
			}

			term.sentTime = System.currentTimeMillis();
			if(term.sentTime - term.lastTime >= 200) {
				handler.sendMessage(handler.obtainMessage(1));
				term.lastTime = term.sentTime;
			}
		}

		if(ok && term.sending) {
			term.modemBuffer[0] = term.ctrlEot;
			ok = sendUntilAck(1);
		}

		term.transferMode = term.modeAscii;
		term.asciiMode = true;
		Message msg;
		if(!term.sending) {
			msg = handler.obtainMessage(16);
		} else if(ok) {
			term.transferEndTime = System.currentTimeMillis();
			msg = handler.obtainMessage(2);
		} else {
			msg = handler.obtainMessage(8);
		}
		handler.sendMessage(msg);
	}
}

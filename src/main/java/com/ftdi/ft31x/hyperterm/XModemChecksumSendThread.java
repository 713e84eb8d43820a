package com.ftdi.ft31x.hyperterm;

import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Sends a file as plain ASCII: its bytes as they are, with progress (1), done (2) and cancel (16).
 */
class XModemChecksumSendThread extends Thread {
	final FT31xHyperTerm term;
	Handler handler;
	FileInputStream input;

	XModemChecksumSendThread(FT31xHyperTerm term, Handler handler, FileInputStream input){
		this.term = term;
		this.handler = handler;
		this.input = input;
	}

	@Override
	public void run() {
		if(null == input) {
			return;
		}
		byte[] data = new byte[term.size1024];
		int readSize = 0;

		term.sendCounter = 0;
		term.startTime = System.currentTimeMillis();
		term.lastTime = term.startTime;
		while(term.sending) {
			try {
				readSize = input.read(data, 0, data.length);
			} catch (IOException e) {
				e.printStackTrace();
				// the file can't be read on: stop as a cancel, sending no stale data
				readSize = -1;
				term.sending = false;
			}
			if(readSize <= 0) {
				break;
			}
			term.sendBytes(readSize, data);
			term.sendCounter += readSize;

			term.sentTime = System.currentTimeMillis();
			if(term.sentTime - term.lastTime >= 200) {
				handler.sendMessage(handler.obtainMessage(1));
				term.lastTime = term.sentTime;
			}
		}

		Message msg;
		if(!term.sending) {
			msg = handler.obtainMessage(16);
		} else {
			term.transferEndTime = System.currentTimeMillis();
			msg = handler.obtainMessage(2);
		}
		handler.sendMessage(msg);
	}
}

package com.ftdi.ft31x.hyperterm;

import android.os.Handler;

import java.io.FileInputStream;
import java.io.IOException;

class UsbReaderThread extends Thread {
	final FT31xHyperTerm term;
	Handler handler;
	FileInputStream input;

	UsbReaderThread(FT31xHyperTerm term, Handler handler, FileInputStream input){
		this.term = term;
		this.handler = handler;
		this.input = input;
	}

	@Override
	public void run() {
		byte[] usbData = new byte[4096];
		int readLength;

		while(term.usbThreadRunning) {
			try {
				readLength = input.read(usbData, 0, usbData.length);
			} catch (IOException e) {
				TraceLog.log("Trace", "accessory read stopped: " + e);
				break;
			}
			if(readLength < 0) {
				break;
			}
			// wait for room in the ring rather than overwrite what is not read yet
			while(term.ringCount + readLength > term.maxRingSize && term.usbThreadRunning) {
				try{Thread.sleep(5);}catch(InterruptedException e) {e.printStackTrace();}
			}
			synchronized(term) {
				int writeIndex = (term.ringReadPos + term.ringCount) % term.maxRingSize;
				for(int i = 0; i < readLength; i++) {
					term.ringBuffer[writeIndex] = usbData[i];
					writeIndex = (writeIndex + 1) % term.maxRingSize;
				}
				term.ringCount += readLength;
				// a modem transfer takes its bytes straight from the ring and counts them here
				if(term.modeAscii != term.transferMode) {
					term.receivedCount[0] += readLength;
				}
			}
		}
	}
}

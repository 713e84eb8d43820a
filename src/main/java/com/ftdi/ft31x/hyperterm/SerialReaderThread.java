package com.ftdi.ft31x.hyperterm;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;

class SerialReaderThread extends Thread {
	final FT31xHyperTerm term;
	Handler handler;

	SerialReaderThread(FT31xHyperTerm term, Handler handler){
		this.term = term;
		this.handler = handler;
	}

	//infinite thread
	@Override
	public void run() {

		while(true) {
			try{Thread.sleep(100);}catch(InterruptedException e) {e.printStackTrace();}
			// While discarding, data is read and dropped, with no file write and no handler
			// message.
			if (term.discardReadData) {
				term.readRingBufferAt(10240, term.zmStartBuffer);
			} else {
				// File write and view update happen only when transferMode is ASCII and readRingBufferAt returns
				// 0.
				if((term.modeAscii == term.transferMode) &&(0 == term.readRingBufferAt(10240, term.zmStartBuffer))) {
					if (!term.savingFile) {
						// While no file is saved, the bytes are scanned for a ZModem sender's start.
						// The null check below still guards the stream.
						term.scanZmodemStart();
					}
					if (term.savingFile && term.bufferedSaveStream != null) {
						try {
							term.bufferedSaveStream.write(term.zmStartBuffer, 0, term.readCount);
						} catch (IOException e) {e.printStackTrace();}
					}
					
					//send msg to handler to update view
					Message msg = handler.obtainMessage(0);
					handler.sendMessage(msg);
				}
			}
		}
	}
}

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
				term.readData(10240, term.readBuffer);
			} else {
				// File write and view update happen only when readState is 0 and readData returns
				// 0.
				if((0 == term.readState) &&(0 == term.readData(10240, term.readBuffer))) {
					if (!term.writeFileEnabled) {
						// File setup is retried on every such read until writeFileEnabled is set.
						// The null check below still guards the stream.
						term.prepareFileWrite();
					}
					if (term.writeFileEnabled && term.fileOutputStream != null) {
						try {
							term.fileOutputStream.write(term.readBuffer, 0, term.readLength);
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

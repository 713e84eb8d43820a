package com.ftdi.ft31x.hyperterm;

import android.os.Handler;
import android.os.Message;

class TimerThread extends Thread {
	final FT31xHyperTerm term;
	Handler handler;

	TimerThread(FT31xHyperTerm term, Handler handler){
		this.term = term;
		this.handler = handler;
	}
	@Override
	public void run() {
		term.startTime = System.currentTimeMillis();
		term.savingFile = true;

		while(term.savingFile) {
			// An interrupt is only logged. The loop ends only when savingFile becomes false.
			try{Thread.sleep(100);}catch(InterruptedException e) {e.printStackTrace();}

			Message msg = handler.obtainMessage(17);
	    	handler.sendMessage(msg);
		}

     	//stop timer and update the msg in handler
		Message msg = handler.obtainMessage(17);
    	handler.sendMessage(msg);

		term.transferEndTime = System.currentTimeMillis();
    	msg = handler.obtainMessage(18);
    	handler.sendMessage(msg);
	}
}

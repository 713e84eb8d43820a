package com.ftdi.ft31x.hyperterm;

import android.os.Handler;

class ZModemReceiveThread extends Thread {
	final FT31xHyperTerm term;
	Handler handler;

	ZModemReceiveThread(FT31xHyperTerm term, Handler handler){
		this.term = term;
		this.handler = handler;
	}
}

package com.ftdi.ft31x.hyperterm;

import android.os.Handler;

import java.io.FileInputStream;

class ZModemSendThread extends Thread {
	final FT31xHyperTerm term;
	Handler handler;
	FileInputStream input;

	ZModemSendThread(FT31xHyperTerm term, Handler handler, FileInputStream input){
		this.term = term;
		this.handler = handler;
		this.input = input;
	}
}

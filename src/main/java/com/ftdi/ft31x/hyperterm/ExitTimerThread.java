package com.ftdi.ft31x.hyperterm;

class ExitTimerThread extends Thread {
	final FT31xHyperTerm term;

	ExitTimerThread(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void run() {
		// a second Back within this wait leaves the program
		while(System.currentTimeMillis() - term.exitPressTime < 2000) {
			try{Thread.sleep(100);}catch(InterruptedException e) {e.printStackTrace();}
		}
		term.exitPending = false;
	}
}

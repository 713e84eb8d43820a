package com.ftdi.ft31x.hyperterm;

/**
 * Asks the sender again, every few seconds, to start: 'C' for a CRC transfer. It stops when data
 * arrives, when saving stops, or after retryLimit tries.
 */
class CrcHandshakeThread extends Thread {
	final FT31xHyperTerm term;
	final byte request;

	CrcHandshakeThread(FT31xHyperTerm term){
		this(term, term.ctrlCharC);
	}

	CrcHandshakeThread(FT31xHyperTerm term, byte request){
		this.term = term;
		this.request = request;
	}

	@Override
	public void run() {
		int readPos = term.ringReadPos;
		for(int retry = 0; retry < term.retryLimit; retry++) {
			for(int wait = 0; wait < 30; wait++) {
				try{Thread.sleep(100);}catch(InterruptedException e) {e.printStackTrace();}
				// data has arrived once the ring holds or has given any byte
				if(!term.saving || term.ringCount > 0 || readPos != term.ringReadPos) {
					return;
				}
			}
			TraceLog.log("Trace", "no data yet, send again:" + request);
			term.sendByte(request);
		}
	}
}

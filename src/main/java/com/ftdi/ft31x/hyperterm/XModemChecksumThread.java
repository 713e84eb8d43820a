package com.ftdi.ft31x.hyperterm;

/**
 * Asks the sender of an XModem-Checksum transfer again with NAK until data arrives.
 */
class XModemChecksumThread extends CrcHandshakeThread {

	XModemChecksumThread(FT31xHyperTerm term){
		super(term, term.ctrlNak);
	}
}

package com.ftdi.ft31x.hyperterm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Send File: stops a running send, or asks for the protocol and the file of a new one.
 */
class SendButtonListener implements View.OnClickListener, DialogInterface.OnClickListener {
	final FT31xHyperTerm term;

	SendButtonListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onClick(View v) {
		if(term.sending) {
			// the send thread sees this, stops and posts 16
			term.sending = false;
		} else if(term.canTransferFile()) {
			new AlertDialog.Builder(term).setTitle("Send File")
				.setItems(term.protocolNames, this)
				.show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// protocolNames order: ASCII, XModem-CheckSum, XModem-CRC, XModem-1KCRC, YModem, ZModem
		final int[] sendModes = { term.modeAscii, term.modeXmChecksumSend, term.modeXmCrcSend,
				term.modeXm1kSend, term.modeYmSend, term.modeZmSend };
		term.asciiMode = (0 == which);
		term.pendingTransferMode = sendModes[which];
		term.updateTransferModeName();
		term.fileBrowser.listener.sendFile = true;
		term.fileBrowser.show();
	}
}

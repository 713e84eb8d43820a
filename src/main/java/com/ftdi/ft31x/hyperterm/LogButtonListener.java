package com.ftdi.ft31x.hyperterm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Save to File: stops a running save, or asks for the protocol of a new receive.
 */
class LogButtonListener implements View.OnClickListener, DialogInterface.OnClickListener {
	final FT31xHyperTerm term;

	LogButtonListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onClick(View v) {
		if(term.saving) {
			term.stopSavingFile();
		} else if(term.canTransferFile()) {
			new AlertDialog.Builder(term).setTitle("Save to File")
				.setItems(term.protocolNames, this)
				.show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// protocolNames order: ASCII, XModem-CheckSum, XModem-CRC, XModem-1KCRC, YModem, ZModem
		final int[] receiveModes = { term.modeAscii, term.modeXmChecksumRec, term.modeXmCrcRec,
				term.modeXm1kRec, term.modeYmRec, term.modeZmRec };
		term.asciiMode = (0 == which);
		term.pendingTransferMode = receiveModes[which];
		term.updateTransferModeName();
		if(term.modeYmRec == term.transferMode || term.modeZmRec == term.transferMode) {
			// YModem and ZModem bring the file name with the file
			term.startReceiveTransfer();
		} else {
			term.showFileDestinationDialog();
		}
	}
}

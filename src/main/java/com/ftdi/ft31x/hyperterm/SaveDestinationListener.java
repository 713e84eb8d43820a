package com.ftdi.ft31x.hyperterm;

import android.content.DialogInterface;

class SaveDestinationListener implements DialogInterface.OnClickListener {
	final FT31xHyperTerm term;

	SaveDestinationListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		term.updateTransferModeName();
		if(0 == which) { // Create New File
			term.showCreateFileDialog();
		} else { // Save to File: pick one in the file browser
			term.fileBrowser.listener.sendFile = false;
			term.fileBrowser.show();
		}
	}
}

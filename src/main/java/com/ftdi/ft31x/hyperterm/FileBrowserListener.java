package com.ftdi.ft31x.hyperterm;

import java.io.File;

class FileBrowserListener {
	final FT31xHyperTerm term;
	// set when Send File opened the browser, clear when a save did
	boolean sendFile = false;

	FileBrowserListener(FT31xHyperTerm term){
		this.term = term;
	}

	void fileSelected(File file) {
		term.selectedFile = file;
		if(sendFile) {
			term.sendSelectedFile();
		} else {
			term.beginSaveFile();
		}
	}
}

package com.ftdi.ft31x.hyperterm;

import android.content.DialogInterface;

class ContentFormatListener implements DialogInterface.OnClickListener {
	final FT31xHyperTerm term;

	ContentFormatListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// item 0 is Character, item 1 Hexadecimal; only a change of format redraws the view
		if((1 == which) != term.hexView) {
			term.toggleHexView(1 == which);
		}
	}
}

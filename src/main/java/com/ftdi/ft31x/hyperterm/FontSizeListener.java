/*
 * Sets the output view's text size from the chosen fontSizeNames label, which must parse as an
 * integer or parseInt throws.
 */
package com.ftdi.ft31x.hyperterm;

import android.content.DialogInterface;

class FontSizeListener implements DialogInterface.OnClickListener {
	final FT31xHyperTerm term;

	FontSizeListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		term.fontSizeIndex = Integer.parseInt(term.fontSizeNames[which]);
		term.readValuesView.setTextSize(term.fontSizeIndex);
	}
}

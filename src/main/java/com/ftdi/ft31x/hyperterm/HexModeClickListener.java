/*
 * Switches the terminal between hex and character input, keeping the format button label in step
 * with the hexMode flag that SendClickListener reads.
 */
package com.ftdi.ft31x.hyperterm;

import android.view.View;

class HexModeClickListener implements View.OnClickListener {
	final FT31xHyperTerm term;

	HexModeClickListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onClick(View v) {
		if(false==term.hexMode) {
			term.formatButton.setText("HEX");
			term.hexMode = true;
		} else {
			term.formatButton.setText("CHAR");
			term.hexMode = false;
		}
	}
}

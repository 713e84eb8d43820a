/*
 * Sends the single ASCII Ctrl-C byte 0x03 by overwriting the first slot of the terminal's shared
 * write buffer.
 */
package com.ftdi.ft31x.hyperterm;

import android.view.View;

class CtrlCClickListener implements View.OnClickListener {
	final FT31xHyperTerm term;

	CtrlCClickListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onClick(View v) {
		term.writeBuffer[0]=0x03;
		term.sendBytes(1, term.writeBuffer);
	}
}

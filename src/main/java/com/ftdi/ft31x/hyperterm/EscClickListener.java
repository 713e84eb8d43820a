/*
 * Sends the single ASCII escape byte 0x1B by overwriting the first slot of the terminal's shared
 * write buffer.
 */
package com.ftdi.ft31x.hyperterm;

import android.view.View;

class EscClickListener implements View.OnClickListener {
	final FT31xHyperTerm term;

	EscClickListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onClick(View v) {
		term.writeBuffer[0]=0x1B;
		term.sendBytes(1, term.writeBuffer);
	}
}

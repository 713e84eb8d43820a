/*
 * Applies a pick from the Echo dialog: only item 0 turns echo on, and the Echo menu title shows
 * echoNames[which].
 */
package com.ftdi.ft31x.hyperterm;

import android.content.DialogInterface;

class EchoListener implements DialogInterface.OnClickListener {
	final FT31xHyperTerm term;

	EchoListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// item 0 is On, item 1 Off
		term.echoOn = (0 == which);
		term.optionsMenu.findItem(term.menuEcho).setTitle("Echo - " + term.echoNames[which]);
	}
}

/*
 * Stores the stop-bit count chosen in a spinner into term.stopBits; the item's text must be an
 * integer, e.g. "2" gives 2.
 */
package com.ftdi.ft31x.hyperterm;

import android.view.View;
import android.widget.AdapterView;

class StopBitSelectedListener implements AdapterView.OnItemSelectedListener {
	final FT31xHyperTerm term;

	StopBitSelectedListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onItemSelected(
			AdapterView<?> parent, View view, int position, long id) {
		term.stopBits = (byte)Integer.parseInt(parent.getItemAtPosition(position).toString());
	}

	/**
	 * An empty selection leaves stopBits as it was.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}

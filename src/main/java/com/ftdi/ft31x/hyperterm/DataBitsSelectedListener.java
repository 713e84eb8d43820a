/*
 * Stores the data bit count picked in a spinner on the terminal object as a byte parsed from the
 * item's text.
 */
package com.ftdi.ft31x.hyperterm;

import android.view.View;
import android.widget.AdapterView;

class DataBitsSelectedListener implements AdapterView.OnItemSelectedListener {
	final FT31xHyperTerm term;

	DataBitsSelectedListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onItemSelected(
			AdapterView<?> parent, View view, int position, long id) {
		// Text that is not numeric throws NumberFormatException, and values above 127 would wrap
		// when cast to byte.
		term.dataBits = (byte)Integer.parseInt(parent.getItemAtPosition(position).toString());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}

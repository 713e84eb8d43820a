/*
 * Stores the baud rate picked in a spinner on the shared terminal object by parsing the selected
 * item's text as a decimal integer.
 */
package com.ftdi.ft31x.hyperterm;

import android.view.View;
import android.widget.AdapterView;

class BaudRateSelectedListener implements AdapterView.OnItemSelectedListener {
	final FT31xHyperTerm term;

	BaudRateSelectedListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onItemSelected(
			AdapterView<?> parent, View view, int position, long id) {
		// Item text that is not numeric makes parseInt throw NumberFormatException.
		term.baudRate = Integer.parseInt(parent.getItemAtPosition(position).toString());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}

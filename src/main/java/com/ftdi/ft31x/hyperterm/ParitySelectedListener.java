package com.ftdi.ft31x.hyperterm;

import android.view.View;
import android.widget.AdapterView;

class ParitySelectedListener implements AdapterView.OnItemSelectedListener {
	final FT31xHyperTerm term;

	ParitySelectedListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onItemSelected(
			AdapterView<?> parent, View view, int position, long id) {
		String parity = new String(parent.getItemAtPosition(position).toString());
		// Label-to-index mapping must stay in step with the names in ConnectClickListener. An
		// unknown label keeps the previous parityMode.
		if(parity.compareTo("None")==0) {
			term.parityMode = 0;
		} else if(parity.compareTo("Odd")==0) {
			term.parityMode = 1;
		} else if(parity.compareTo("Even")==0) {
			term.parityMode = 2;
		} else if(parity.compareTo("Mark")==0) {
			term.parityMode = 3;
		} else if(parity.compareTo("Space")==0) {
			term.parityMode = 4;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}

/*
 * Maps the flow control spinner label to the terminal's flowControlMode, 0 for "None" and 1 for
 * "CTS/RTS". It also asks the terminal to rebuild its baud rate choices with a different argument
 * for each mode.
 */
package com.ftdi.ft31x.hyperterm;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

class FlowControlSelectedListener implements AdapterView.OnItemSelectedListener {
	final FT31xHyperTerm term;

	FlowControlSelectedListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onItemSelected(
			AdapterView<?> parent, View view, int position, long id) {
		String flowControl = new String(parent.getItemAtPosition(position).toString());

		// Any other label leaves flowControlMode and the baud rate list unchanged.
		if(flowControl.compareTo("None")==0) {
			term.flowControlMode = 0;
			term.updateBaudRateAdapter(2);
			term.showToast("When using None Flow control option, please consider you know how data flow between the receiver and the transmitter.", Toast.LENGTH_LONG);
		} else if(flowControl.compareTo("CTS/RTS")==0) {
			term.flowControlMode = 1;
			term.updateBaudRateAdapter(1);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}

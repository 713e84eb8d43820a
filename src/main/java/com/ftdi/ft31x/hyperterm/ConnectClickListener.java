package com.ftdi.ft31x.hyperterm;

import android.view.View;
import android.widget.Toast;

class ConnectClickListener implements View.OnClickListener {
	final FT31xHyperTerm term;

	ConnectClickListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onClick(View v) {
		String parity;

		if(false == term.accessoryReady) { //not attached and no permission yet
			term.showToast("Need to connect to cable and allow USB permission.", Toast.LENGTH_SHORT);
		} else if((true == term.accessoryReady)&&(false == term.uartConfigured)) { //attached and with permission
			// parityMode 0-4 must map to the same names that ParitySelectedListener uses. Any
			// other value is shown as "None".
			switch(term.parityMode) {
			case 0: parity = new String("None");
			break;
			case 1: parity = new String("Odd");
			break;
			case 2: parity = new String("Even");
			break;
			case 3: parity = new String("Mark");
			break;
			case 4: parity = new String("Space");
			break;
			default: parity = new String("None");
			break;
			}
			term.formatNote = "UART Setting  -  Baudrate:" + term.baudRate +
					"  StopBit:" + term.stopBits +
					"  DataBit:" + term.dataBits +
					"  Parity:" + parity +
					"  FlowControl:" + ((term.flowControlMode==0) ? "None":"CTS/RTS");
			term.toggleSpecialKeyMenu();
			term.setConfig(term.baudRate, term.dataBits, term.stopBits, term.parityMode, term.flowControlMode);
			// Set only after the UART settings are sent, so Send is refused before this point and later clicks take
			// the cancel branch.
			term.uartConfigured = true;
			term.updateFormatLabel();
			term.showToast(term.formatNote, Toast.LENGTH_SHORT);
			term.configButton.setText("Key Code");
		} else { //cancel configuration
			term.toggleSpecialKeyMenu();
		}
	}
}

/*
 * Sends the input field's text over the UART once it is configured. The text goes either as
 * characters or as hex pairs decoded by the terminal, is optionally echoed to the output view, and
 * the field is cleared after the send.
 */
package com.ftdi.ft31x.hyperterm;

import android.view.View;
import android.widget.Toast;

class SendClickListener implements View.OnClickListener {
	final FT31xHyperTerm term;

	SendClickListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onClick(View v) {
		int i;
		if(false == term.uartConfigured)
		{
			term.showToast("Need to configure UART.", Toast.LENGTH_SHORT);
		}
		else if(0 != term.writeInput.length())
		{
			if(false == term.hexMode) { //character input
				if(term.echoOn) { //echo the sent text
					String input = term.writeInput.getText() + "\n";
					// A typed backslash-n pair becomes a line break only in the echo. The bytes
					// sent keep the literal backslash and n.
					String output = input.replace("\\n", "\n");
					term.appendOutput(output);
				}
				int bufLen = term.writeInput.length();
				for(i=0;i<bufLen;i++) {
					// Each char keeps only its low 8 bits, and the input length must fit in
					// writeBuffer.
					term.writeBuffer[i] = (byte)term.writeInput.getText().charAt(i);
				}

				term.sendBytes(bufLen, term.writeBuffer);
				term.writeInput.setText("");
			} else { //hex input
				// Odd lengths are refused before decoding; for example "ABC" has 3 characters.
				if(0 != term.writeInput.length()%2) {
					term.showToast("Incorrect input for HEX format.\n" +
							"It should be 2 bytes for each HEX word.", Toast.LENGTH_SHORT);
				} else {
					int bufLen = 0;
					String inputBuf = term.writeInput.getText().toString();
					try {
						String atemp = term.hexStringToBytes(inputBuf);
						TraceLog.log("Trace", "atemp:" + atemp);
						bufLen = atemp.length();
						for(i=0;i<bufLen;i++)
						{
							term.writeBuffer[i] = (byte)atemp.charAt(i);
						}
						term.sendBytes(bufLen, term.writeBuffer);
					} catch (IllegalArgumentException e) {
						term.showToast("Incorrect input for HEX format.\n" +
								"Allowed charater: 0~9, a~f and A~F", Toast.LENGTH_SHORT);
						TraceLog.log("Trace", "Illeagal HEX input.");
						// Returning here skips the echo and the clearing, so the bad text stays in
						// the field.
						return;
					}

					if(term.echoOn) { //echo the sent text
						String output = inputBuf + "(hex)" + "\n";
						output = output.replace("\\n", "\n");
						term.highlightNext = true;
						term.appendOutput(output);
					}

					term.writeInput.setText("");
				}
			}
		}
	}
}

package com.ftdi.ft31x.hyperterm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

/**
 * Runs on the UI thread what the reader, transfer and timer threads post, by message code.
 */
class UiMessageHandler extends Handler {
	final FT31xHyperTerm term;

	UiMessageHandler(FT31xHyperTerm term){
		super(Looper.getMainLooper());
		this.term = term;
	}

	String elapsed(long endTime) {
		return ((endTime - term.startTime) / 1000.0) + " seconds";
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 0: // bytes read in ASCII mode
			for(int i = 0; i < term.readCount; i++) {
				term.charBuffer[i] = (char) (term.zmStartBuffer[i] & 0xff);
			}
			term.appendOutput(String.copyValueOf(term.charBuffer, 0, term.readCount));
			break;
		case 1: // send progress
			term.setUartInfo(term.transferModeName + " - Sent " + term.sendCounter + " of " + term.fileSizeBytes + " bytes");
			break;
		case 2: // send done
			term.resetSendingUi();
			term.setUartInfo("Send file done. Sent " + term.sendCounter + " bytes in " + elapsed(term.transferEndTime));
			break;
		case 5: // new file from the Create New File dialog
			term.selectedFile = new File((String) msg.obj);
			term.beginSaveFile();
			break;
		case 8:
			term.resetSendingUi();
			term.setUartInfo("Send stopped: no ACK from the receiver.");
			break;
		case 16:
			term.resetSendingUi();
			term.setUartInfo("Sending is cancelled.");
			break;
		case 9: // receive started
			term.setUartInfo(term.transferModeName + " - Receiving data...");
			break;
		case 10: // receive progress
			term.setUartInfo(term.transferModeName + " - Received " + term.transferredBytes + " bytes");
			break;
		case 11: // receive done
			term.setUartInfo("Receive file done. Received " + term.transferredBytes + " bytes in " + elapsed(term.transferEndTime));
			term.stopSavingFile();
			break;
		case 12:
		case 14:
		case 15:
		case 19:
			term.stopSavingFile();
			term.setUartInfo(12 == msg.what ? "Receive failed: no valid data from the sender."
					: 14 == msg.what ? "Receive failed: can't open the file to save."
					: 15 == msg.what ? "Receive failed: can't read the file information."
					: "Receiving is cancelled.");
			break;
		case 17: // timer tick of an ASCII save
			term.setUartInfo("Saving data... " + elapsed(System.currentTimeMillis()));
			break;
		case 18:
			term.setUartInfo("Saved data for " + elapsed(term.transferEndTime));
			break;
		case 21: // a ZModem sender started at the far end
			term.asciiMode = false;
			term.pendingTransferMode = term.modeZmRec;
			term.updateTransferModeName();
			term.startReceiveTransfer();
			break;
		case 98:
			term.appendOutput((String) msg.obj);
			break;
		case 99:
			if(null == msg.obj) { // a send thread stopped otherwise: no answer, or the file could not be read
				term.resetSendingUi();
				term.setUartInfo("Send failed.");
			}
			TraceLog.log("Trace", String.valueOf(msg.obj));
			break;
		default:
			break;
		}
	}
}

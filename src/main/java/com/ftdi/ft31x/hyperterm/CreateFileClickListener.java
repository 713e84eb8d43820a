/*
 * Checks a file name typed into a dialog. A valid name is joined to the given directory, the path
 * is posted to the handler as message 5, and the dialog closes. An empty or rejected name only
 * shows a toast and leaves the dialog open.
 */
package com.ftdi.ft31x.hyperterm;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

class CreateFileClickListener implements View.OnClickListener {

	EditText fileNameInput;
	final FT31xHyperTerm term;
	final Dialog dialog;
	Handler handler;
	String directory;

	public CreateFileClickListener(FT31xHyperTerm term, Dialog dialog, Handler handler, String directory){
		this.term = term;
		this.dialog = dialog;
		this.handler = handler;
		this.directory = directory;
	}

	@Override
	public void onClick(View v) {
		fileNameInput = (EditText) dialog.findViewById(R.id.createFileName);
		final String fileName = fileNameInput.getText().toString();
		if(fileName.length()==0) { //check empty name
			term.showToast("Please input file name.", Toast.LENGTH_SHORT);
		} else if (fileName.matches(".*[:?\\s/\"<>|\\*]+.*")||fileName.contains("\\")) { //check illegal char and space
			term.showToast("A file name can't contain space or any of \n" +
					"the following characters: \\ / : * ? \" < > ", Toast.LENGTH_SHORT);
		} else {
			String newDir = directory + File.separator + fileName;

			Message msg = handler.obtainMessage(5, newDir);
	    	handler.sendMessage(msg);

			dialog.dismiss();
		}
	}
}

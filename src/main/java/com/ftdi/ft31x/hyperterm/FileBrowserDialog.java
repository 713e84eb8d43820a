/*
 * A list dialog that browses folders from a start directory and hands a picked file to the
 * FileBrowserListener given by setListener. openDirectory fills entries and the adapter's names
 * together, so one list position indexes both; show rebuilds them so the list matches the
 * directory as it is now.
 */
package com.ftdi.ft31x.hyperterm;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the current directory: the way up, then its folders, then its files. A folder opens, a
 * file goes to the listener.
 */
class FileBrowserDialog extends Dialog implements AdapterView.OnItemClickListener {
	final Handler handler;
	final ListView listView;
	final List<File> entries = new ArrayList<File>();
	File directory;
	FileBrowserListener listener;

	FileBrowserDialog(Activity activity, Handler handler, File directory){
		super(activity);
		this.handler = handler;
		if(!directory.isDirectory()) {
			directory.mkdirs();
		}
		listView = new ListView(activity);
		listView.setOnItemClickListener(this);
		setContentView(listView);
		openDirectory(directory);
	}

	void setListener(FileBrowserListener listener) {
		this.listener = listener;
	}

	File getDirectory() {
		return directory;
	}

	void openDirectory(File dir) {
		directory = dir;
		setTitle(dir.getPath());
		entries.clear();
		List<String> names = new ArrayList<String>();
		// The root has no parent, so it gets no ../ entry.
		if(dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			names.add("../");
		}
		File[] files = dir.listFiles();
		// listFiles gives null when dir can't be listed; an empty array then shows only the way
		// up.
		if(files == null) {
			files = new File[0];
		}
		// File.compareTo orders by pathname, so folders and files each appear in name order.
		Arrays.sort(files);
		for(File file : files) {
			if(file.isDirectory()) {
				entries.add(file);
				names.add(file.getName() + "/");
			}
		}
		for(File file : files) {
			if(!file.isDirectory()) {
				entries.add(file);
				names.add(file.getName());
			}
		}
		listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void show() {
		openDirectory(directory);
		super.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// entries runs parallel to the adapter names, so with a parent, position 0 is ../ and
		// opens it.
		File file = entries.get(position);
		if(file.isDirectory()) {
			openDirectory(file);
		} else {
			dismiss();
			listener.fileSelected(file);
		}
	}
}

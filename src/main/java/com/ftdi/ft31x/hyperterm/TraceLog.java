/*
 * Sends trace messages to Android's debug log under the given tag.
 */
package com.ftdi.ft31x.hyperterm;

import android.util.Log;

class TraceLog {
	static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}

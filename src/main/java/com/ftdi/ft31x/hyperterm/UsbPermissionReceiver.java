/*
 * Reacts to the USB permission broadcast and to accessory detach: a grant marks the accessory
 * ready and opens it, a denial shows a toast, and either answer clears permissionRequested; a
 * detach shuts the USB side down.
 */
package com.ftdi.ft31x.hyperterm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

class UsbPermissionReceiver extends BroadcastReceiver {
	final FT31xHyperTerm term;

	UsbPermissionReceiver(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(term.ACTION_USB_PERMISSION.equals(action)) {
			synchronized(this) {
				// The accessory is read before the grant check so a denial can log it too.
				UsbAccessory accessory = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
				if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					term.accessoryReady = true;
					term.openAccessory(accessory);
				} else {
					term.showToast("Deny USB Permission", Toast.LENGTH_SHORT);
					TraceLog.log("Trace", "permission denied for accessory " + accessory);
				}
				term.permissionRequested = false;
			}
		} else if(UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
			term.shutdownUsb();
		}
	}
}

package com.ftdi.ft31x.hyperterm.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the USB host side of the FT311D/FT312D accessory board (a device): Robolectric's
 * UsbManager lists one accessory while the system property board.port names the board's serial
 * end (made by board.sh) and opens that port. Settings, as system properties:
 * board.manufacturer (FTDI), board.model ("Android Accessory FT312D"; the FT311D is
 * "FTDIUARTDemo"), board.version (1.0), board.permission: held (default), grant or deny, the
 * answer to the app's permission request.
 */
@Implements(UsbManager.class)
public class ShadowBoardUsbManager extends ShadowUsbManager {
	static boolean granted;

	static UsbAccessory accessory() {
		return new UsbAccessory(System.getProperty("board.manufacturer", "FTDI"),
				System.getProperty("board.model", "Android Accessory FT312D"), "FT31x UART board",
				System.getProperty("board.version", "1.0"), "", "FT31x");
	}

	static String permission() {
		return System.getProperty("board.permission", "held");
	}

	@Implementation
	@Override
	protected UsbAccessory[] getAccessoryList() {
		return System.getProperty("board.port") == null ? null : new UsbAccessory[] { accessory() };
	}

	@Implementation
	@Override
	protected boolean hasPermission(UsbAccessory accessory) {
		return "held".equals(permission()) || granted;
	}

	@Implementation
	protected void requestPermission(UsbAccessory accessory, PendingIntent pendingIntent) {
		granted = "grant".equals(permission());
		Intent answer = new Intent().putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
		try {
			pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	@Override
	protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
		try {
			return ParcelFileDescriptor.open(new File(System.getProperty("board.port")),
					ParcelFileDescriptor.MODE_READ_WRITE);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}

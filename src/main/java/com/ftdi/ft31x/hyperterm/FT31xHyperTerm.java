/*
 * Runs a serial terminal on Android over a USB accessory link. It matches and opens the accessory,
 * writes UART settings and typed bytes to it, shows received text either as characters or as a hex
 * dump, and moves files with ASCII, XModem, YModem and ZModem. Incoming bytes sit in ringBuffer,
 * counted by ringCount and read from ringReadPos by the synchronized ring helpers, while
 * receivedCount[0] tracks what the current transfer has yet to consume. Transfers run on worker
 * threads; the helpers here parse their packets, compute CRCs and apply ZDLE escaping, and the
 * ZModem wait loops give up once neither saving nor sending is set. The call order is fixed:
 * onCreate allocates buffers and views, onResume opens the accessory and starts the reader, and
 * the file actions set the mode and flags before starting their threads.
 */
package com.ftdi.ft31x.hyperterm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * One activity holds all terminal and transfer state in package-visible fields, and the listener,
 * handler and thread classes are each built with a reference to it; many int fields below are
 * plain numeric constants named by their value.
 */
public class FT31xHyperTerm extends Activity {

	/**
	 * When true, findZmEof may post a msgWhatUnhandled message to uiHandler.
	 */
	boolean handlerEnabled = true;
	Menu optionsMenu;
	/**
	 * Item ids given to optionsMenu in onCreateOptionsMenu and matched by the switch in
	 * onOptionsItemSelected; they must stay distinct.
	 */
	final int menuContentFormat = 1;
	final int menuFontSize = 2;
	final int menuSaveContent = 3;
	final int menuCleanScreen = 4;
	final int menuEcho = 5;
	final int menuOnlineHelp = 6;
	/**
	 * Listed in this order by the Content Format dialog, so index 0 is Character and index 1 is
	 * Hexadecimal.
	 */
	final String[] contentFormatNames = { "Character", "Hexadecimal" };
	final String[] fontSizeNames = { "5", "6", "7", "8", "10", "12", "14", "16", "18", "20" };
	final String[] echoNames = { "On", "Off" };
	
	FileBrowserDialog fileBrowser;
	final String traceTag = "Trace";
	final String tagXmSend = "XM-Send";
	final String tagXmRec = "XM-Rec";
	final String tagYmSend = "YM-Send";
	final String tagYmRec = "YM-Rec";
	final String tagZmSend = "ZM-Send";
	final String tagZmRec = "ZM-Rec";
	public Context appContext;
	/**
	 * Working buffer of size2048 bytes, allocated in onCreate: zmWaitReadData and zmReadAllData
	 * copy ring bytes into it, and the XModem, YModem and ZModem parsers read packets from index
	 * 0.
	 */
	byte[] modemBuffer;
	/**
	 * Shared output of escapeIntoBuffer (escaped bytes to send) and zmParseDataPacket (unescaped
	 * received data); both write from index 0, so a result must be used before the next call.
	 */
	byte[] escapedBuffer;
	/**
	 * One-element array so the count can be changed in place by any holder: bytes received for the
	 * current transfer and not yet consumed. startSavingUi sets it to zero, and the parsers and
	 * wait helpers subtract what they take.
	 */
	int[] receivedCount;
	final int  value0 = 0, value1 = 1, value2 = 2, value3 = 3, value4 = 4;
	final int  value5 = 5, value6 = 6, value7 = 7, value8 = 8, value9 = 9;
	final int  value10 = 10, value11 =11, value12 = 12, value13 = 13, value14 = 14;
	final int  value15 = 15, value16 = 16, value17 = 17, value18 = 18, value19 = 19;
	final int  value20 = 20, value21 = 21;
	/**
	 * Message codes for uiHandler: append received text, and report a parsing case with no
	 * handling.
	 */
	final int  msgWhatAppendText = 98;
	final int  msgWhatUnhandled = 99;
	/**
	 * XON and XOFF flow-control bytes; sendZmHexHeader appends XON and scanZmodemStart expects it
	 * as the last byte of the start sequence.
	 */
	final byte xonByte = 0x11;
	final byte xoffByte = 0x13;
	
	UsbReaderThread usbReader;
	TextView uartInfoView;
	ScrollView readScroll;
	TextView readValuesView;
	SerialReaderThread portMonitor;
	EditText writeInput;
	Button writeButton;
	Button settingButton;
	Button formatButton;
	Spinner baudRateSpinner;
	Spinner stopBitSpinner;
	Spinner dataBitSpinner;
	Spinner paritySpinner;
	Spinner flowControlSpinner;
	ArrayAdapter<CharSequence> baudRateAdapter;

	// USB write
	UsbManager	       usbManager;
	/**
	 * Set by openAccessory; the two USB streams below sit on this accessory's descriptor and are
	 * closed by closeStreams.
	 */
	UsbAccessory       usbAccessory;
	PendingIntent      permissionIntent;
	ParcelFileDescriptor accessoryDescriptor;
	FileInputStream usbInputStream;
	FileOutputStream usbOutputStream;
	/**
	 * sendInputStream is the file being sent, handed to the send thread; saveOutputStream and
	 * bufferedSaveStream are the file being written, closed by stopSavingFile or right after a
	 * content save.
	 */
	FileInputStream sendInputStream;
	FileOutputStream saveOutputStream;
	BufferedOutputStream bufferedSaveStream;

	// Save Log
	Button saveButton;
	Button sendButton;
	Button ctrlCButton;
	Button escButton;
	Button configButton;
	byte[] readBuffer;
	/**
	 * Bytes that scanZmodemStart searches for a ZModem start sequence; only the first readCount
	 * entries are scanned.
	 */
	byte[] zmStartBuffer;
	char[] charBuffer;
	/**
	 * Set by readRingBuffer and readRingBufferAt to the bytes they copied, zero when the ring was
	 * empty; scanZmodemStart also takes it as the length of zmStartBuffer.
	 */
	int readCount;
	/**
	 * These five values are what setConfig packs into the 8-byte settings frame.
	 */
	int baudRate; /* baud rate */
	byte stopBits;
	byte dataBits;
	byte parityMode;
	byte flowControlMode;
	
	
	final int  size128 = 128;
	final int  size256 = 256;
	final int  size512 = 512;
	final int  size1024 = 1024;
	final int  size2048 = 2048;
	    
	/**
	 * Block number the next XModem packet must carry; startSavingUi resets it to 1. As a byte it
	 * wraps from 127 to -128, matching the signed byte read from the packet.
	 */
	byte packetNumber = 0x01;
	boolean zmodemSeenFileInfo = false;
	boolean zmodemFlagD = false;
	boolean zmodemFlagE = false;
	boolean zmodemFlagF = false;
	/**
	 * Data bytes written to the save file during this receive; parseXModemPacket adds each block's
	 * saved length.
	 */
	int transferredBytes = 0;
	int transferredBlocks = 0;
	boolean duplicateInfoFlag = false;
	/**
	 * Read by parseXModemPacket: a YModem block 0 arriving while this is false is dropped as a
	 * repeated file info packet.
	 */
	boolean ymodemInfoSeen = false;
	boolean ymodemDuplicateFlag = false;

	/**
	 * True selects plain ASCII; when false, updateTransferModeName takes the mode from
	 * pendingTransferMode.
	 */
	boolean asciiMode = true;
	boolean uartMode = true;

	long lastTime;
	long sentTime;
	long waitTimeout;

	byte[] sendBuffer;
	/**
	 * Receive ring of maxRingSize bytes allocated in onCreate: ringCount bytes wait from index
	 * ringReadPos, and every read wraps the index modulo maxRingSize.
	 */
	byte[] ringBuffer;
	int ringCount;
	int ringReadPos;
	String sendFileName;
	boolean exitPending = false;
	String transferFileName;
	String transferFileSize;

	/**
	 * Static, so the panels found in onCreate are shared by every instance of this activity.
	 */
	static RelativeLayout menuSettingsLayout;
	static RelativeLayout specialKeyLayout;
	/**
	 * The ZModem wait helpers stop once neither flag is set, waitAck stops once sending is
	 * cleared, and toggleHexView and the Save Content menu refuse to run while either is set.
	 */
	boolean sending = false;
	boolean saving = false;
	
	final int  index0 = 0, index1 = 1, index2 = 2, index3 = 3, index4 = 4, index5 = 5;
	final int  index6 = 6, index7 = 7, index8 = 8, index9 = 9, index10 = 10;
	final int  option0 = 0, option1 = 1, option2 = 2, option3 = 3;
	int statusCode = 0;
	
	
	/**
	 * transferMode drives the parsers and the choice of thread; pendingTransferMode holds a
	 * protocol chosen in a dialog until updateTransferModeName copies it when asciiMode is false.
	 */
	int transferMode = 0;
	int pendingTransferMode = 0;
	final String[] protocolNames = {
			"ASCII", "XModem-CheckSum", "XModem-CRC", "XModem-1KCRC",
			"YModem", "ZModem"
	};
	/**
	 * Receive variants take odd ids and send variants even ids; 0 is ASCII and 11 saves the screen
	 * text.
	 */
	final int modeAscii = 0;
	final int modeXmChecksumRec = 1;
	final int modeXmChecksumSend = 2;
	final int modeXmCrcRec = 3;
	final int modeXmCrcSend = 4;
	final int modeXm1kRec = 5;
	final int modeXm1kSend = 6;
	final int modeYmRec = 7;
	final int modeYmSend = 8;
	final int modeZmRec = 9;
	final int modeZmSend = 10;
	final int modeContentSave = 11;

	/**
	 * Full packet lengths: 132 is start byte, block number, its complement, 128 data bytes and a
	 * one-byte checksum; 133 carries a two-byte CRC instead; 1029 is 3 header bytes, 1024 data
	 * bytes and two CRC bytes.
	 */
	final int packetSizeXmChecksum = 132;
	final int packetSizeXmCrc = 133;
	final int packetSizeXm1k = 1029;
	
	String transferModeName;
	/**
	 * XModem and YModem handshake bytes: SOH opens a 128-byte block, STX a 1024-byte block, and
	 * 'C' asks for CRC mode.
	 */
	final byte ctrlSoh = 0x01;
	final byte ctrlStx = 0x02;
	final byte ctrlEot = 0x04;
	final byte ctrlAck = 0x06;
	final byte ctrlNak = 0x15;
	final byte ctrlCan = 0x18;
	final byte ctrlCharC = 0x43;
	final byte ctrlCharG = 0x47;
	
	

	
	
	/**
	 * YModem bytes still expected, set from the announced size in prepareSaveFile;
	 * parseXModemPacket uses it to keep the last block's padding out of the file.
	 */
	int ymodemRemainBytes = 0;
	final int retryLimit = 4;
	
	//zmodem constants
	final byte zmodemZpad = 0x2A;
	/**
	 * ZModem framing bytes: ZDLE has the same value as CAN, and the letters A, B and C mark
	 * binary, hex and 32-bit binary headers.
	 */
	final byte zmodemZdle = 0x18;
	final byte zmodemX = 0x58;
	final byte zmodemZbin = 0x41;
	final byte zmodemZhex = 0x42;
	final byte zmodemZbin32 = 0x43;
	final byte charLf = 0x0a;
	final byte charCr = 0x0d;
	
	
	final int seq0 = 0, seq1 = 1, seq2 = 2, seq3 = 3, seq4 = 4, seq5 = 5;
	final int seq6 = 6, seq7 = 7, seq8 = 8, seq9 = 9, seq10 = 10, seq11 = 11;
	final int seq12 = 12, seq13 = 13, seq14 = 14, seq15 = 15, seq16 = 16, seq17 = 17;
	final int seq18 = 18, seq19 = 19, seq20 = 20, seq21 = 21, seq22 = 22;
	final int charH = 0x68, charI = 0x69;
	/**
	 * Byte after ZDLE that waitZmFileInfo looks for as the end of the file info subpacket.
	 */
	final int zcrcwByte = 0x6b;
	final int tag4 = 0x04, tag5 = 0x05, tag6 = 0x06, tag3 = 0x03, tag2 = 0x02, tag1 = 0x01, tag0 = 0x00;
	final int tagB0 = 0x00, tagB1 = 0x01, tagB2 = 0x02, tagB3 = 0x03;
	
	
	/**
	 * ZModem receive state; startReceiveTransfer resets it to state0 before starting the receive
	 * thread.
	 */
	int zmodemRecvState = 0;
	final int state0 = 0, state1 = 1, state2 = 2, state3 = 3, state4 = 4, state5 = 5;
	final int state6 = 6, state7 = 7, state8 = 8, state9 = 9, state10 = 10, state11 = 11;
	final int state12 = 12, state13 = 13, state14 = 14, state15 = 15, state16 = 16;
	final int state17 = 17, state18 = 18, state19 = 19, state20 = 20, state21 = 21;
	final int state22 = 22, state23 = 23, state24 = 24;
	/**
	 * Progress of scanZmodemStart through the start sequence; it is a field so a sequence split
	 * across two reads still matches.
	 */
	int zmodemStartState = 0;
	int ackCounter = 0;
	
	int sendCounter = 0;
	/**
	 * File line that setUartInfo shows above each status message; set when a file is chosen or
	 * announced.
	 */
	String displayFileInfo;
	File defaultDirectory = new File(Environment.getExternalStorageDirectory()+"//DIR//");
	/**
	 * File chosen for sending or saving; prepareSaveFile sets it from the name the other side
	 * sends.
	 */
	File selectedFile = null;
	long startTime;
	long exitPressTime;
	
	boolean flagDg = false;
	
	boolean highlightNext = false;
	boolean hexView = false;
	int fontSizeIndex = 12;
	boolean echoOn = true;
	int hexWarnCount = 0;
	
	
	/**
	 * Default wait, in ms, for the zmWaitReadData calls made while parsing ZModem data.
	 */
	final int readTimeoutMs = 1000;
	CharSequence savedContent;
	final int ringSize = 10 * 1024;
	boolean flagDz = false;
	/**
	 * Action of the permission reply: permissionIntent broadcasts it and the receiver registered
	 * in onCreate listens for it together with accessory detach.
	 */
	final String ACTION_USB_PERMISSION = "com.UARTTest.USB_PERMISSION";
	String formatNote = "";
	/**
	 * True while a save file is open; parseXModemPacket writes only while it is set.
	 */
	boolean savingFile = false;
	/**
	 * Size of the file being sent, or the size announced for a file being received.
	 */
	int fileSizeBytes = 0;
	int fileSizeRemain = 0;
	/**
	 * Capacity of ringBuffer and the modulus of its read index.
	 */
	final int maxRingSize = 64 * 1024;
	
	/**
	 * Set once a UsbReaderThread has been started, so openAccessory starts only one; shutdownUsb
	 * clears it.
	 */
	boolean usbThreadRunning = false;
	boolean uartConfigured = false;
	boolean hexMode = false;
	byte[] writeBuffer;
	boolean discardReadData = false;
	boolean modemReceiveActive = false;
	boolean ymodemBlocksStarted = false;
	int modemFailPacketCount = 0;
	int ymodemState = 0;
	long transferEndTime;
	/**
	 * Keeps checkUsbAccessory from asking for permission more than once; it is read and set while
	 * holding usbPermissionReceiver's lock.
	 */
	boolean permissionRequested = false;
	boolean accessoryReady = false;
	/**
	 * Substrings searched for in UsbAccessory.toString() by checkUsbAccessory: manufacturer and
	 * version must both appear, then one of the two model strings selects the device.
	 */
	final String accessoryManufacturer = "mManufacturer=FTDI";
	final String accessoryModel = "mModel=FTDIUARTDemo";
	final String accessoryModelFt312d = "mModel=Android Accessory FT312D";
	final String accessoryVersion = "mVersion=1.0";
	
	final BroadcastReceiver usbPermissionReceiver = new UsbPermissionReceiver(this);
	/**
	 * Receives messages posted from worker code, such as code 21 from scanZmodemStart and
	 * msgWhatUnhandled from findZmEof.
	 */
	final Handler uiHandler = new UiMessageHandler(this);
	
	/**
	 * Maps one hex digit in either case to 0 to 15, e.g. 'b' or 'B' gives 11 and '7' gives 7; any
	 * other character throws IllegalArgumentException, which hexStringToBytes passes on to its
	 * caller.
	 */
	static int hexDigitValue(char ch)
	{
		if (('a' <= ch) && (ch <= 'f'))
			return ((ch - 'a') + 10);
		else if (('A' <= ch) && (ch <= 'F'))
			return ((ch - 'A') + 10);
		else if (('0' <= ch) && (ch <= '9'))
			return ((ch - '0'));
		else
			throw(new IllegalArgumentException(String.valueOf(ch)));	
	}
	/**
	 * Moves up to nFetch bytes from the ring into buffer starting at index position, clamping to
	 * ringCount and wrapping the read index: with ringReadPos 65534 and nFetch 4 it reads indexes
	 * 65534, 65535, 0 and 1 and leaves ringReadPos at 2. Returns 0 with readCount set to the bytes
	 * moved, or 1 with readCount 0 when nFetch is below 1 or the ring is empty. receivedCount[0]
	 * is left for the caller to adjust.
	 */
	synchronized byte readRingBuffer(int nFetch, int position, byte buffer[])
	{
		int i;
		

		if ((nFetch < 1) || (ringCount == 0))
		{
			readCount = 0;
			return 1;
		}

		if (nFetch > ringCount)
			nFetch = ringCount;
		ringCount = ringCount - nFetch;
		readCount = nFetch;

		int readIndex = ringReadPos;
		for (i = position; i < (position + nFetch); i++)
		{
			buffer[i] = ringBuffer[readIndex];
			readIndex++;
			readIndex %= maxRingSize;
		}

		ringReadPos = readIndex;
		return 0;
	}
	
	/**
	 * Writes one byte into buffer at index with ZDLE escaping and returns the next free index. The
	 * seven listed values (DLE, XON, XOFF, their high-bit forms, and ZDLE itself) become ZDLE
	 * followed by the byte XOR 0x40; e.g. 0x11 at index 5 becomes 0x18, 0x51 and returns 7, while
	 * any other byte is copied and returns 6. buffer needs room for two bytes.
	 */
	int escapeControlByte(byte buffer[], byte b, int index)
	{
		int i = index;
		buffer[i] = b;
		i++;
		switch (b)
		{
		case 0x10:
		case (byte) 0x90:
		case 0x11:
		case (byte) 0x91:
		case 0x13:
		case (byte) 0x93:
		case 0x18:
			buffer[i - 1] = zmodemZdle;
			buffer[i] = (byte) (b ^ 0x40);
			i++;
			break;
		}
		return i;
	}
	
	/**
	 * Reads a ZModem hex header at offset and returns its frame type, or -1. The first five bytes
	 * must be ZPAD, ZPAD, ZDLE, 'B' and '0'; the sixth, the low type digit, maps '1' and '5' to
	 * '9' onto 1 and 5 to 9, so "**", 0x18, "B08" gives 8. Any other digit, including '2' to '4',
	 * returns -1 even with a valid prefix, and six bytes from offset must be readable.
	 */
	int frameTypeAt(byte buffer[], int offset)
	{
		 int frameType = -1;

		    if (buffer[offset] != zmodemZpad || buffer[offset + 1] != zmodemZpad || buffer[offset + 2] != zmodemZdle || buffer[offset + 3] != zmodemZhex || buffer[offset + 4] != 0x30)   
		    {
			TraceLog.log(tagZmSend, "zmGetFrameType not correct frame format");
		    }
		    else
		    {
			switch (buffer[offset + 5])
			{   
			case 0x31:
			    frameType = 1;
			    break;
			case 0x38:
			    frameType = 8;
			    break;
			case 0x37:
			    frameType = 7;
			    break;
			case 0x39:
			    frameType = 9;
			    break;
			case 0x35:
			    frameType = 5;
			    break;
			case 0x36:
			    frameType = 6;
			    break;
			}
			TraceLog.log(tagZmSend, "zmGetFrameType dataBuf[offset+5]:" + buffer[offset + 5] + " frameType:" + frameType);
		    }
		    return frameType;
	}
	
	/**
	 * Escapes exactly two bytes from b into buffer starting at number, with the same rule as
	 * escapeControlByte, and returns the next free index, between number + 2 and number + 4. An
	 * escaped entry is also rewritten in b to its XOR 0x40 value, so b no longer holds the
	 * original bytes.
	 */
	int escapeBytes(byte buffer[], byte b[], int number)
	{
		int i, idx = number;
		for (i = 0; i < 2; i++)
		{
			buffer[idx] = b[i];
			idx++;
			switch (b[i])
			{
			case 0x10:
			case (byte) 0x90:
			case 0x11:
			case (byte) 0x91:
			case 0x13:
			case (byte) 0x93:
			case 0x18:
				buffer[idx - 1] = zmodemZdle;
				b[i] ^= 0x40;
				buffer[idx] = b[i];
				idx++;
				break;
			}
		}
		return idx;
	}
	/*
	 * return zeofPos, -1 if zeof not found
	 * 
	 * ZEOF = ZDLE + ZBIN + ZEOF, in hex mode = 0x18 + 0x41 + 0x0b
	 */
	int findZmEof(int dataNum[])
	{

		// Scans the first dataNum[0] bytes of modemBuffer for ZPAD, ZDLE, ZBIN, 0x0b and returns
		// the ZPAD index, or -1; a ZPAD that does not start this sequence is data and scanning
		// goes on. With a ZPAD at i 20 and dataNum[0] 22, it waits for 2 bytes (making 24); on a
		// match it waits up to 2000 ms for 6 more (making 30), so the whole 10-byte header is
		// present: ZPAD, ZDLE, ZBIN, type, four position bytes and two CRC bytes. dataNum[0] is
		// raised by the requested count whichever result zmWaitReadData returns.
		int i;
		for (i = 0; i < dataNum[0]; i++)
		{
			if (zmodemZpad == modemBuffer[i])
			{
				TraceLog.log(traceTag, "checkZEOF find ZPAD" + " dataNum:" + dataNum + " i:" + i);
				if (dataNum[0] < (i + 3 + 1))
				{
					TraceLog.log(tagZmRec, " dataNum[0]:" + dataNum[0] + " i:" + i + " zeof append data a");
					// zmWaitReadData copies to modemBuffer at dataNum[0], so the new bytes land
					// right after those already held.
					zmWaitReadData((i + 3 + 1) - dataNum[0], dataNum[0], readTimeoutMs);
					dataNum[0] = dataNum[0] + ((i + 3 + 1) - dataNum[0]);
				}
				if ((i + 3 + 1) <= dataNum[0])
				{
					if (zmodemZdle == modemBuffer[i + 1] && zmodemZbin == modemBuffer[i + 2] && 0x0b == modemBuffer[i + 3])
					{
						TraceLog.log(traceTag, "checkZEOF TRUE");
						if (dataNum[0] < (i + 9 + 1))
						{
							TraceLog.log(tagZmRec, " dataNum[0]:" + dataNum[0] + " i:" + i + " zeof append data b");
							zmWaitReadData((i + 9 + 1) - dataNum[0], dataNum[0], 2000);
							dataNum[0] = dataNum[0] + ((i + 9 + 1) - dataNum[0]);
						}
						TraceLog.log(tagZmRec, "zmCheckZEOF: find zeof i:" + i);
						return i;
					}
				}
				else
				{
					if (handlerEnabled)
					{
						Message msg = uiHandler.obtainMessage(msgWhatUnhandled, "zmCheckZEOF unhandle case");
						uiHandler.sendMessage(msg);
					}
					TraceLog.log(traceTag, "zmCheckZEOF: not enough data for parse, unhandle case");
				}
			}
		}
		return -1;
	}
	
	/**
	 * Unescapes a ZModem data subpacket from modemBuffer into escapedBuffer and returns the count
	 * written; when zeofPos is 0 or more, only the bytes before the ZEOF header are read. A ZDLE
	 * followed by a byte with bit 0x40 set and 0x20 clear is an escaped byte, so 0x18, 0x51 gives
	 * 0x11. Any other ZDLE begins a frame end of ZDLE, end type and two CRC bytes, which is
	 * skipped rather than copied. dataNum[0] grows whenever bytes have to be waited for.
	 */
	int zmParseDataPacket(int dataNum[], int zeofPos)
	{
	
	  int i, j, frameLen = 4;
	
	  if (zeofPos >= 0) /* zeof found*/
	  {
		  TraceLog.log(traceTag, "zmParseDataPacket dataNum:" + dataNum[0] + " zeofPos:" + zeofPos);
	    dataNum[0] = zeofPos;
	  }
	
	  for (i = 0, j = 0; i < dataNum[0]; i++)
	  {
	    if (zmodemZdle == modemBuffer[i])
	    {
	       
	      /* find ZDLE */
	      if (0 == i)
	      {
	    	  TraceLog.log(tagZmRec, "byte 0 find zdle:" + modemBuffer[0]);
	      }
	      // A ZDLE within 3 bytes of the end: wait for the rest so indexes i + 1 to i + 3 can be
	      // read.
	      if (dataNum[0] < (i + 3 + 1))
	      {
	        TraceLog.log(tagZmRec, "checkFrameEnd find zdle but remain byte not enough");
	        TraceLog.log(tagZmRec, "dataNum[0]:" + dataNum[0] + " i:" + i);
	        zmWaitReadData((i + 3 + 1) - dataNum[0], dataNum[0], readTimeoutMs);
	        dataNum[0] = dataNum[0] + ((i + 3 + 1) - dataNum[0]);
	        TraceLog.log(tagZmRec, "append extra data:" + ((i + 3 + 1) - dataNum[0]) + "after extra read dataNum[0]:" + dataNum[0]);
	      }
	      TraceLog.log(tagZmRec, "find zdle, check modemDataBuffer[i+1]:" + modemBuffer[i + 1]);
	      if (0 != (modemBuffer[i + 1] & 0x40) && 0 == (modemBuffer[i + 1] & 0x20)) /* single zdle found */
	      {
	        modemBuffer[i + 1] = (byte) (modemBuffer[i + 1] & 0xbf); /*
															 * un escape
															 * single zdle
															 */
	        escapedBuffer[j] = modemBuffer[i + 1];
	        i++;
	        j++;
	      }
	      else
	      {
	        TraceLog.log(tagZmRec, "zdle frame found");
	        frameLen = 4;
	        // A ZDLE at i + 2 or i + 3 means one CRC byte was itself escaped, making the frame end
	        // 5 bytes; a further ZDLE at i + 4 means both were, making 6.
	        if ((zmodemZdle == modemBuffer[i + 2]) || (zmodemZdle == modemBuffer[i + 3]))
	        {
	          TraceLog.log(tagZmRec, "double zdle case, read 1 extra byte");
	          // read only a byte the buffer does not hold yet: past ZEOF it holds the header
	          if (dataNum[0] < (i + 4 + 1))
	          {
	            zmWaitReadData(1, dataNum[0], readTimeoutMs);
	            dataNum[0] = dataNum[0] + 1;
	          }
	          frameLen = 5;
	          if (zmodemZdle == modemBuffer[i + 4])
	          {
	            TraceLog.log(tagZmRec, "triple zdle case, read 1 extra byte");
	            if (dataNum[0] < (i + 5 + 1))
	            {
	              zmWaitReadData(1, dataNum[0], readTimeoutMs);
	              dataNum[0] = dataNum[0] + 1;
	            }
	            frameLen = 6;
	          }
	        }
	        // skip the frame end
	        i = i + frameLen - 1;
	      }
	    }
	    else
	    {
	      escapedBuffer[j] = modemBuffer[i];
	      j++;
	    }
	  }
	
	  return j;
	}
	
	// a ZModem hex header: type, ZP0..ZP3 (position low byte first, or flags with ZF0 in ZP3), CRC-16
	void sendZmHexHeader(int type, int position)
	{
		// Builds a ZModem hex header: "**", ZDLE and 'B', then the five header bytes as ten
		// lowercase hex digits, their CRC-16 started from zero as four more digits, CR and 0x8a.
		// E.g. type 3 with position 0x1234 gives the digits 03 34 12 00 00. An XON follows except
		// for types 3 and 8.
		byte[] header = { (byte) type, (byte) position, (byte) (position >> 8), (byte) (position >> 16), (byte) (position >> 24) };
		byte[] crc = new byte[2];
		crc16UpdateBlock(crc, header, 0, header.length);
		StringBuilder frame = new StringBuilder("**\u0018B");
		for (byte b : header)
		{
			frame.append(String.format("%02x", b & 0xff));
		}
		frame.append(String.format("%02x%02x\r\u008a", crc[0] & 0xff, crc[1] & 0xff));
		if (type != 3 && type != 8) // no XON after ZACK and ZFIN
		{
			frame.append((char) xonByte);
		}
		// ISO-8859-1 maps each char up to 0xff to one byte, so 0x8a, ZDLE and XON each go out as a
		// single byte.
		byte[] bytes = frame.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		sendBytes(bytes.length, bytes);
	}

	// cancels a ZModem transfer at the far end: eight CAN, then backspaces over them
	void sendZmAbort()
	{
		byte[] abort = { 0x18, 0x18, 0x18, 0x18, 0x18, 0x18, 0x18, 0x18, 0x08, 0x08, 0x08, 0x08 };
		sendBytes(abort.length, abort);
	}

	/**
	 * Stages the byte in sendBuffer[0] and writes it, overwriting whatever another caller had
	 * staged there.
	 */
	void sendByte(byte data)
	{
		TraceLog.log(traceTag, "send buf:" + Integer.toHexString(data));
		sendBuffer[0] = data;
		writeSendBuffer(1);
	}
	
	/**
	 * Swaps the baud rate list: option 1 loads baud_rate_1, any other loads baud_rate_2 and lowers
	 * a rate of 230400 or more to 115200. The spinner is then moved to the position of baudRate;
	 * these positions must match the order of the string arrays, and an unlisted rate selects
	 * position 4, the 9600 entry, without changing baudRate.
	 */
	void updateBaudRateAdapter(int option)
	{
		if (1 == option)
		{
			baudRateAdapter = ArrayAdapter.createFromResource(this, R.array.baud_rate_1, R.layout.my_spinner_textview);
		}
		else
		{
			baudRateAdapter = ArrayAdapter.createFromResource(this, R.array.baud_rate_2, R.layout.my_spinner_textview);
			if (baudRate >= 230400)
				baudRate = 115200;
		}
	
		baudRateAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
		baudRateSpinner.setAdapter(baudRateAdapter);
		baudRateAdapter.notifyDataSetChanged();
	
		switch (baudRate) /* must match with string array */
		{
		case 300:
			baudRateSpinner.setSelection(0);
			break;
		case 600:
			baudRateSpinner.setSelection(1);
			break;
		case 1200:
			baudRateSpinner.setSelection(2);
			break;
		case 4800:
			baudRateSpinner.setSelection(3);
			break;
		case 9600:
			baudRateSpinner.setSelection(4);
			break;
		case 19200:
			baudRateSpinner.setSelection(5);
			break;
		case 38400:
			baudRateSpinner.setSelection(6);
			break;
		case 57600:
			baudRateSpinner.setSelection(7);
			break;
		case 115200:
			baudRateSpinner.setSelection(8);
			break;
		case 230400:
			baudRateSpinner.setSelection(9);
			break;
		case 460800:
			baudRateSpinner.setSelection(10);
			break;
		case 921600:
			baudRateSpinner.setSelection(11);
			break;
		default:
			baudRateSpinner.setSelection(4);
			break;
		}
	}
	
	/**
	 * Sends the 8-byte UART settings frame: baud as four bytes low first, then data bits, stop
	 * bits, parity and flow control; 9600 (0x2580) gives 0x80, 0x25, 0x00, 0x00. The parameters
	 * hide the fields of the same names, so the fields are not updated here.
	 */
	void setConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl)
	{
		sendBuffer[0] = (byte) baud;
		sendBuffer[1] = (byte) (baud >> 8);
		sendBuffer[2] = (byte) (baud >> 16);
		sendBuffer[3] = (byte) (baud >> 24);
		sendBuffer[4] = dataBits;
		sendBuffer[5] = stopBits;
		sendBuffer[6] = parity;
		sendBuffer[7] = flowControl;
		writeSendBuffer(8);
	}

	/**
	 * Copies numberOfBytes bytes into sendBuffer and writes them; at most 2048 fit. When the count
	 * is a multiple of 64, the last byte goes out in a second write, so no single write is a
	 * multiple of 64: 128 bytes go out as 127 and then 1. Zero or negative counts write nothing.
	 */
	void sendBytes(int numberOfBytes, byte[] bytes)
	{
		int i;
		if (numberOfBytes > 0)
		{
			for (i = 0; i < numberOfBytes; i++)
			{
				sendBuffer[i] = bytes[i];
			}
			if ((numberOfBytes % 64) != 0)
				writeSendBuffer(numberOfBytes);
			else
			{
				byte tmpByte = sendBuffer[numberOfBytes - 1];
				writeSendBuffer(numberOfBytes - 1);
				sendBuffer[0] = tmpByte;
				writeSendBuffer(1);
			}
		}
	}
	
	/**
	 * Opens the accessory through UsbManager and, on success, keeps it along with input and output
	 * streams on its file descriptor. A reader thread starts only while usbThreadRunning is false,
	 * and it receives whatever usbInputStream holds at that moment.
	 */
	void openAccessory(UsbAccessory accessory)
	{
		accessoryDescriptor = usbManager.openAccessory(accessory);
		if (accessoryDescriptor != null)
		{
			usbAccessory = accessory;
			FileDescriptor fd = accessoryDescriptor.getFileDescriptor();
			usbInputStream = new FileInputStream(fd);
			usbOutputStream = new FileOutputStream(fd);
			if (usbInputStream == null || usbOutputStream == null)
			{
				return;
			}
		}

		if (usbThreadRunning == false) // Only allow one thread
		{
			usbThreadRunning = true;
			usbReader = new UsbReaderThread(this, uiHandler, usbInputStream);
			usbReader.start();
		}
	}
	

	
	/**
	 * Appends text to the display. In hex view the text is dropped, and a toast says so at most
	 * three times. Otherwise the text is added, in yellow once if highlightNext is set, the view
	 * is trimmed to its last 1000 lines, and it scrolls to the bottom.
	 */
	void appendOutput(String str)
	{
		if (hexView)
		{
			if (hexWarnCount < 3)
			{
				hexWarnCount++;
				showToast("The writing data won’t be showed on data area while content format is hexadecimal format.", Toast.LENGTH_LONG);
			}
		}
		else
		{
			if (highlightNext)
			{
				SpannableString spn = new SpannableString(str);
				spn.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, str.length(), 0);
				readValuesView.append(spn);
				highlightNext = false;
			}
			else
			{
				readValuesView.append(str);
			}
	
			// With 1003 lines, linesToDelete is 3, the loop leaves pos on the third newline, and
			// characters 0 to pos are deleted; if the newlines run out first, the whole text is
			// cleared.
			int linesToDelete = readValuesView.getLineCount() - 1000;
			if (linesToDelete > 0)
			{
				int pos = 0;
				CharSequence charSeq = readValuesView.getText();
				for (int index = 0; index < linesToDelete; index++)
				{
					do
					{
						pos++;
					} while (pos < charSeq.length() && charSeq.charAt(pos) != '\n');
				}
	
				if (pos < charSeq.length())
				{
					Editable editable = readValuesView.getEditableText();
					editable.delete(0, pos + 1);
				}
				else
				{
					readValuesView.setText("");
				}
			}
			readScroll.smoothScrollTo(0, readValuesView.getHeight()+30);
		}
	}
	
	void showToast(String desc, int time)
	{
		Toast toast = Toast.makeText(appContext, desc, time);
		toast.setGravity(Gravity.CENTER, 0, 0);
		((TextView) toast.getView().findViewById(android.R.id.message)).setTextColor(Color.YELLOW);
		toast.show();
	}
	
	/**
	 * Switches the display between plain text and a hex dump, refusing while a transfer runs.
	 * Turning hex on keeps the text in savedContent and rebuilds the view at 16 characters per
	 * line: a 7-digit hex offset with "h:", each character as two hex digits, then "; " and the
	 * characters themselves with NUL, LF and CR shown as spaces. Turning it off puts savedContent
	 * back, so nothing appended in hex view survives.
	 */
	void toggleHexView(boolean isHexOn)
	{
		if (sending || saving)
		{
			showToast("Can't change content format during sending file and saving data.", Toast.LENGTH_LONG);
			return;
		}
		if (isHexOn)
		{
			hexView = true;
			StringBuffer result = new StringBuffer();
			StringBuffer lineText = new StringBuffer(80);
			StringBuffer dataText = new StringBuffer();
			int linePos = 0;
			int i;
	
			savedContent = readValuesView.getText();
			int stringLen = savedContent.length();
			readValuesView.setText("");
	
			for (linePos = 0; linePos * 16 < stringLen; linePos++)
			{
				lineText.delete(0, lineText.length());
				String tmpStr = Integer.toHexString((linePos * 16));
				int len = tmpStr.length();
				for (i = 0; i < (7 - len); i++)
				{
					lineText.append("0");
				}
				lineText.append(tmpStr);
				lineText.append("h:");
	
				dataText.delete(0, dataText.length());
				for (i = linePos * 16; i < (linePos + 1) * 16 && i < stringLen; i++)
				{
					char ch = savedContent.charAt(i);
					// Codes 0 to 15 get a leading zero, so LF gives " 0a"; a four-digit code keeps
					// only its last two digits, so 0x20ac gives " ac".
					switch (ch)
					{
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
						lineText.append(" 0");
						lineText.append(Integer.toHexString(ch));
						break;
					default:
						String temp = Integer.toHexString(ch);
						if (temp.length() == 4)
						{
							lineText.append(" ");
							lineText.append(temp.substring(2, 4));
						}
						else
						{
							lineText.append(" ");
							lineText.append(temp);
						}
						break;
					}
					switch (ch)
					{
					case 0:
					case '\n':
					case '\r':
						dataText.append(" ");
						break;
					default:
						dataText.append(ch);
						break;
					}
				}
				// A short last line is padded with three spaces per missing byte so the text
				// column lines up; a line of 5 bytes gets 11 pads.
				if (i == stringLen && i < (linePos + 1) * 16) // The last line
				{
					for (; i < (linePos + 1) * 16; i++)
					{
						lineText.append("   ");
					}
				}
				result.append(lineText.toString() + "; " + dataText.toString() + "\n");
			}
			readValuesView.append(result.toString());
		}
		else
		{
			readValuesView.setText(savedContent);
			hexView = false;
		}
	
		updateFormatLabel();
	}
	
	/**
	 * Feeds one byte into a CRC-16 with polynomial 0x1021, high bit first, whose state is crc[0]
	 * (high byte) and crc[1] (low byte). The sign extension of data << 8 is cut off by the short
	 * cast, so only the byte's 8 bits reach the CRC.
	 */
	void crc16UpdateByte(byte[] crc, byte data)
	{
		short crc16 = (short) ((crc[0] & 0xff) << 8 | (crc[1] & 0xff));
		crc16 = (short) (crc16 ^ (data << 8));
	
		for (int i = 0; i < 8; i++)
		{
			if ((crc16 & 0x8000) != 0)
			{
				crc16 = (short) ((crc16 << 1) ^ 0x1021);
			}
			else
			{
				crc16 = (short) (crc16 << 1);
			}
		}
	
		crc16 &= 0xffff;
		crc[0] = (byte) (crc16 >> 8 & 0xff);
		crc[1] = (byte) (crc16 & 0xff);
	}

	/**
	 * Same CRC as crc16UpdateByte over length bytes from offset, continuing from the value already
	 * in crc so blocks can be chained; sendZmHexHeader starts it from two zero bytes. A length of
	 * 0 leaves crc unchanged.
	 */
	void crc16UpdateBlock(byte[] crc, byte[] data, int offset, int length)
	{
		short crc16 = (short) ((crc[0] & 0xff) << 8 | (crc[1] & 0xff));
	
		while (--length >= 0)
		{
			crc16 = (short) (crc16 ^ (data[offset++] << 8));
			for (int i = 0; i < 8; i++)
			{
				if ((crc16 & 0x8000) != 0)
					crc16 = (short) ((crc16 << 1) ^ 0x1021);
				else
					crc16 = (short) (crc16 << 1);
			}
	
			crc16 &= 0xffff;
		}

		crc[0] = (byte) (crc16 >> 8 & 0xff);
		crc[1] = (byte) (crc16 & 0xff);
	
	}
	
	/**
	 * Returns false with a toast while hex view is on, true otherwise.
	 */
	boolean canTransferFile()
	{
		if (hexView)
		{
			showToast("Please change content format to Charater before tranfer file.", Toast.LENGTH_LONG);
			return false;
		}
		return true;
	}
	
	/**
	 * Polls every 20 ms until receivedCount[0] reaches size, then copies size bytes from the ring
	 * into modemBuffer at offset and subtracts size from the count. Returns false without copying
	 * after timeout ms, or at once when neither saving nor sending is set.
	 */
	boolean zmWaitReadData(int size, int offset, int timeout)
	{
	  long current = System.currentTimeMillis();
	
	  if (offset != 0)
	  {
	    TraceLog.log(traceTag, "zmWaitReadData, offset:" + offset);
	  }
	
	  while (receivedCount[0] < size)
	  {
	    try
	    {
	      Thread.sleep(20);
	    }
	    catch (InterruptedException e)
	    {
	      e.printStackTrace();
	    }
	
	    if (saving || sending)
	    {
	      long newCurrent = System.currentTimeMillis();
	
	      if (newCurrent - current >= timeout)
	      {
	        TraceLog.log(traceTag, "waitReadData:" + size + " time:" + timeout + " timeout!");
	        return false;
	      }
	    }
	    else
	      return false;
	  }
	  readRingBuffer(size, offset, modemBuffer);
	  receivedCount[0] = receivedCount[0] - size;
	
	  return true;
	}
	
	/**
	 * Returns a new two-byte CRC-16 (polynomial 0x1021, from zero, high byte first) of dataLen
	 * bytes from offset. It works in int: bits shifted past 16 never affect the 0x8000 test and
	 * are dropped by the final mask, so the result matches crc16UpdateBlock. parseXModemPacket
	 * compares it with the two bytes after the data.
	 */
	byte[] computeCrc16(byte[] dataBuf, int offset, int dataLen)
	{
		int crc16 = 0;
		byte[] crcBuf = new byte[2];
	
		while (--dataLen >= 0)
		{
			crc16 = (crc16 ^ (dataBuf[offset++] << 8));
			for (int i = 0; i < 8; i++)
			{
				if ((crc16 & 0x8000) != 0)
					crc16 = ((crc16 << 1) ^ 0x1021);
				else
					crc16 = (crc16 << 1);
			}
		}
		crc16 &= 0xffff;
		crcBuf[0] = (byte) (crc16 >> 8 & 0xff);
		crcBuf[1] = (byte) (crc16 & 0xff);
	
		return crcBuf;
	}
	
	/**
	 * Same as readRingBuffer, but always fills buffer from index 0.
	 */
	synchronized byte readRingBufferAt(int nFetch, byte buffer[])
	{
	
		int i;

		if ((nFetch < 1) || (ringCount == 0))
		{
			readCount = 0;
			return 1;
		}

		if (nFetch > ringCount)
			nFetch = ringCount;
		ringCount = ringCount - nFetch;
		readCount = nFetch;

		int readIndex = ringReadPos;
		for (i = 0; i < nFetch; i++)
		{
			buffer[i] = ringBuffer[readIndex];
			readIndex++;
			readIndex %= maxRingSize;
		}
	
		ringReadPos = readIndex;
		return 0;
	}
	
	/**
	 * ZDLE-escapes the first number bytes of buffer into escapedBuffer and returns the escaped
	 * length. Besides the seven values escapeControlByte handles, any byte with bits 0x20 and 0x40
	 * both clear (0x00 to 0x1f and 0x80 to 0x9f) is escaped, so CR 0x0d becomes 0x18, 0x4d. The
	 * result can reach twice number, so number must stay at most 1024, and escaped bytes are
	 * changed in buffer too.
	 */
	int escapeIntoBuffer(byte[] buffer, int number)
	{
		int i, idx = 0;
		for (i = 0; i < number; i++)
		{
			escapedBuffer[idx] = buffer[i];
			idx++;
			switch (buffer[i])
			{
			case 0x10:
			case (byte) 0x90:
			case 0x11:
			case (byte) 0x91:
			case 0x13:
			case (byte) 0x93:
			case 0x18:
				escapedBuffer[idx - 1] = zmodemZdle;
				buffer[i] ^= 0x40;
				escapedBuffer[idx] = buffer[i];
				idx++;
				break;
			default:
				if (0 == (buffer[i] & 0x60))
				{
					escapedBuffer[idx - 1] = zmodemZdle;
					buffer[i] ^= 0x40;
					escapedBuffer[idx] = buffer[i];
					idx++;
				}
			}
		}
		return idx;
	}
	
	void startSavingUi()
	{
		// a receive starts on a clean ring, with no count or block left from an earlier one
		synchronized (this)
		{
			ringCount = 0;
			receivedCount[0] = 0;
		}
		// XModem blocks are numbered from 1, so parseXModemPacket expects block 1 first; Send
		// stays disabled until stopSavingUi.
		packetNumber = 1;
		transferredBytes = 0;
		saving = true;
		saveButton.setText("Stop Saving");
		saveButton.setBackgroundResource(R.drawable.button_pattern_2);
		sendButton.setClickable(false);
	}

	/**
	 * Writes the first len bytes of sendBuffer to the accessory; without an open stream nothing is
	 * sent, and a write error is only printed.
	 */
	void writeSendBuffer(int len)
	{
		try
		{
			if (usbOutputStream != null)
				usbOutputStream.write(sendBuffer, 0, len);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows info under the file line in displayFileInfo, or under an empty line when none is set;
	 * literal backslash-n pairs in the result become real newlines.
	 */
	void setUartInfo(String info)
	{
		String str;
		if (displayFileInfo == null)
			str = "\n" + info;
		else
			str = displayFileInfo + "\n" + info;
		str = str.replace("\\n", "\n");
		uartInfoView.setText(str);
	}

	/**
	 * Scans modemBuffer from index 0 for ZDLE followed by 0x6b, reading one more byte from the
	 * ring, and raising dataNum[0] by one, each time the pair would pass dataNum[0]. Returns once
	 * the pair is found, or after trying pair starts 0 to 256 without finding it.
	 */
	void waitZmFileInfo(int dataNum[])
	{
		int m = 0;
	
		TraceLog.log(tagZmRec, "zmWaitFileInfoData...dataNum[0] " + dataNum[0]);
		while (true)
		{
	
				TraceLog.log(tagZmRec, "a modemDataBuffer[" + m + "]:" + modemBuffer[m] + " modemDataBuffer[" + (m + 1) + "]:" + modemBuffer[m + 1]);
				if (dataNum[0] < (m + 1 + 1))
				{
					TraceLog.log(tagZmRec, " dataNum[0]:" + dataNum[0] + " i:" + m + " append data");
					zmWaitReadData(1, dataNum[0], readTimeoutMs);
					dataNum[0] = dataNum[0] + 1;
				}
				TraceLog.log(tagZmRec, "b modemDataBuffer[" + m + "]:" + modemBuffer[m] + " modemDataBuffer[" + (m + 1) + "]:" + modemBuffer[m + 1]);
	
				if (zmodemZdle == modemBuffer[m] && zcrcwByte == modemBuffer[m + 1])
				{
					TraceLog.log(tagZmRec, "find ZDLE ZCRCW :" + m);
					return;
				}

			if ((++m) > size256)
				break;
		}
	
	}
	
	/**
	 * Reads the reply to a sent packet one byte at a time while sending stays true: returns 1 for
	 * ACK, 2 for 'C' and 3 for NAK, and skips any other byte. Returns 0 once timeout ms have
	 * passed since the start or when sending is cleared. It consumes ring bytes but leaves
	 * receivedCount[0] unchanged.
	 */
	int waitAck(int timeout)
	{
		int status = 0;
		byte[] responseData = new byte[1];
		long start = System.currentTimeMillis();
		long current;

		TraceLog.log(traceTag, "waitAck...");
		while (sending)
		{
			if (ringCount > 0)
			{
				if (readRingBufferAt(1, responseData) != 0)
				{
					TraceLog.log(tagYmSend, "waitAck - status error");
				}
				if (ctrlNak == responseData[0])
				{
					TraceLog.log(tagYmSend, "get response - NAK");
					return 3;
				}
				else if (ctrlAck == responseData[0])
				{
					TraceLog.log(tagYmSend, "get response - ACK");
					return 1;
				}
				else if (ctrlCharC == responseData[0])
				{
					TraceLog.log(tagYmSend, "get response - CHAR_C");
					return 2;
				}
				else
				{
					TraceLog.log(tagYmSend, "get unexpected response :" +Integer.toHexString(responseData[0]));
				}
				
				current = System.currentTimeMillis();
			}
			else
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				current = System.currentTimeMillis();	
			}
			if (current - start >= timeout)
			{
				TraceLog.log(tagYmSend, "DATA_NONE - timeout no response");
				break;
			}
		}
		return status;
	}
	
	/**
	 * Turns a string of hex digit pairs into one with a char per pair, 0 to 255: "4a0d" gives 'J'
	 * and CR. An odd length throws StringIndexOutOfBoundsException on the last pair, and a non-hex
	 * digit throws from hexDigitValue.
	 */
	String hexStringToBytes(String hexString)
	{
		int len = hexString.length();
		StringBuilder bytes = new StringBuilder(len / 2);

		for (int i = 0; i < len; i += 2)
		{
			char firstChar = hexString.charAt(i);
			char secondChar = hexString.charAt(i + 1);
			bytes.append((char) ((hexDigitValue(firstChar) << 4)
					| hexDigitValue(secondChar)));
		}

		return bytes.toString();
	}

	/**
	 * Undoes the button changes of startSavingUi and clears saving.
	 */
	void stopSavingUi()
	{
		saving=false;
		saveButton.setText("Save to File");
		saveButton.setBackgroundResource(R.drawable.button_pattern);
		sendButton.setClickable(true);
	}

	/**
	 * Marks sending and locks Save and Write until resetSendingUi.
	 */
	void startSendingUi()
	{
		sending = true;
		sendButton.setText("Stop Sending");
		sendButton.setBackgroundResource(R.drawable.button_pattern_2);
		saveButton.setClickable(false);
		writeButton.setClickable(false);
	}

	/**
	 * Reads a ZModem file info block from modemBuffer: the name runs from index 0 to the first
	 * NUL, and the size digits start after that NUL and end at a NUL, a space or index packetSize
	 * - 1. E.g. "a.txt", 0, "1234 ..." gives name a.txt and size "1234". fileSizeChars holds at
	 * most 12 digits, and the method always returns true.
	 */
	boolean parseZmFileInfo(int packetSize)
	{
		char[] fileNameChars = new char[packetSize], fileSizeChars = new char[12];
		int i, j;
	
		TraceLog.log(tagZmRec, "parse zm file info pkt:" + packetSize);
	
		for (i = 0; modemBuffer[i] != 0; i++)
		{
			fileNameChars[i] = (char) modemBuffer[i];
		}
		for (j = 0; (modemBuffer[j + 1 + i] != 0) && (modemBuffer[j + 1 + i] != 0x20) && ((j + 1 + i) < packetSize - 1); j++)
		{
			fileSizeChars[j] = (char) modemBuffer[j + 1 + i];
		}
		TraceLog.log(tagZmRec, "i:" + (i + 1) + " j:" + j);
	
		transferFileName = String.copyValueOf(fileNameChars, 0, i);
		transferFileSize = String.copyValueOf(fileSizeChars, 0, j);
		TraceLog.log(tagZmRec, "File Name:" + transferFileName);
		TraceLog.log(tagZmRec, "File Size:" + transferFileSize);
		return true;
	}
	
	/**
	 * Waits up to timeout ms for any counted byte, then copies up to 256 of them into modemBuffer
	 * from index 0 and returns how many; with 700 pending it takes 256 and leaves 444. Returns 0
	 * on timeout or when neither saving nor sending is set.
	 */
	int zmReadAllData(int timeout)
	{
		long current = System.currentTimeMillis();
	
		TraceLog.log(tagZmRec, "zmReadAllData:" + receivedCount[0] + " waitTime:" + timeout);
		while (receivedCount[0] <= 0)
		{
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			if (saving || sending)
			{
				long newCurrent = System.currentTimeMillis();

				if (newCurrent - current >= timeout)
				{
					TraceLog.log(tagZmRec, "zmReadAllData timeout!");
					return 0;
				}
			}
			else
				return 0;
		}
		int size = receivedCount[0];
		if (size > size256)
		{
			size = size256;
		}

		readRingBufferAt(size, modemBuffer);
		receivedCount[0] -= size;
	
		return size;
	}


	/**
	 * Ends a send on the UI side and returns the mode to ASCII.
	 */
	void resetSendingUi()
	{
		transferMode = modeAscii;
		asciiMode = true;
		sending = false;
		sendButton.setText("Send File");
		sendButton.setBackgroundResource(R.drawable.button_pattern);
		saveButton.setClickable(true);
		writeButton.setClickable(true);
	}
	
	// the two destinations in the order that SaveDestinationListener reads
	void showFileDestinationDialog()
	{
		String[] myItems = { "Create New File", "Save to File" };
		new AlertDialog.Builder(appContext).setTitle("File Destination")
			.setItems(myItems, new SaveDestinationListener(this))
			.show();
	}

	/**
	 * Asks for a new file name in the browser's current folder, and does nothing when the browser
	 * has none. The OK listener is set after show() because getButton returns the button only
	 * then; it replaces the null handler given to the builder, so closing the dialog is left to
	 * CreateFileClickListener.
	 */
	void showCreateFileDialog()
	{
        File tempFile = fileBrowser.getDirectory();
		if (tempFile != null)
		{
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.file_name_dialog, (ViewGroup)findViewById(R.id.filenamedialog));
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Create New File").setView(layout)
				.setPositiveButton("OK", null)
				.setNegativeButton("Cancel", null)
				.create();
	
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			button.setOnClickListener(new CreateFileClickListener(this, dialog, uiHandler, tempFile.toString()));
		}
	}
	
	/**
	 * Starts a YModem or ZModem receive into the browser's folder and returns at once when there
	 * is none. startSavingUi runs first, so the ring and counts are clear before 'C' goes out and
	 * data can come back. YModem sends 'C' and starts a receive thread plus CrcHandshakeThread;
	 * ZModem resets zmodemRecvState and starts its thread; any other mode only logs.
	 */
	void startReceiveTransfer()
	{
		File tempFile = fileBrowser.getDirectory();
		if (tempFile == null)
		{
			return;
		}

		startSavingUi();
		if (modeYmRec == transferMode)
		{
			TraceLog.log(traceTag, "ymodem rec 1k crc -  send C");
			sendByte(ctrlCharC);
			setUartInfo("YModem - Wait data...");
			YModemReceiveThread yModemReceiveThread = new YModemReceiveThread(this, uiHandler);
			yModemReceiveThread.start();
			CrcHandshakeThread crcHandshakeThread = new CrcHandshakeThread(this);
			crcHandshakeThread.start();
		}
		else if (modeZmRec == transferMode)
		{
			setUartInfo("ZModem - Wait data...");
			// receive ZModem
			zmodemRecvState = state0;
			ZModemReceiveThread zmReceiveThread =  new ZModemReceiveThread(this, uiHandler);
			zmReceiveThread.start();
		}
		else
		{
			TraceLog.log(traceTag, "NG CASE!!!!!!!!!!!!!!!!");
		}
	}

	/**
	 * Opens the output for a received file named by the other side. The name is placed in the
	 * browser's folder, or in the external storage root when it has none, and is refused when its
	 * canonical path leaves that folder, as a name "../x" would. The announced size then sets
	 * fileSizeBytes and ymodemRemainBytes and a label: bytes up to 1024, KB up to 1 MiB, else MB,
	 * with two decimals, so 1536 gives "1.50KB". A size that is not a decimal int makes
	 * Integer.parseInt throw.
	 */
	boolean prepareSaveFile()
	{

		TraceLog.log(traceTag, "S:" + Environment.getExternalStorageDirectory().toString());
	
		File tempFile = fileBrowser.getDirectory();
		String filePath = "";
		File baseDir;
		if (tempFile != null)
		{
			filePath = tempFile + File.separator + transferFileName;
			baseDir = tempFile;
		}
		else
		{
			filePath = Environment.getExternalStorageDirectory() + File.separator + transferFileName;
			baseDir = Environment.getExternalStorageDirectory();
		}
		selectedFile = new File(filePath);
	
		if (!isInsideDirectory(baseDir, selectedFile))
		{
			TraceLog.log(traceTag, "Save path is outside the target directory: " + filePath);
			return false;
		}
	
		TraceLog.log(traceTag, "Save data to " + filePath);
		try
		{
			saveOutputStream = new FileOutputStream(filePath);
			bufferedSaveStream = new BufferedOutputStream(saveOutputStream);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}
		ymodemRemainBytes = fileSizeBytes = Integer.parseInt(transferFileSize);
		if (fileSizeBytes <= 1024)
		{
			displayFileInfo = "File:" + transferFileName + "(" + fileSizeBytes + "Bytes)";
		}
		else if (fileSizeBytes <= (1024 * 1024))
		{
			DecimalFormat df = new DecimalFormat("#.00");
			displayFileInfo = "File:" + transferFileName + "(" + df.format((double) fileSizeBytes / 1024) + "KB)";
		}
		else
		{
			DecimalFormat df = new DecimalFormat("#.00");
			displayFileInfo = "File:" + transferFileName + "(" + df.format((double) fileSizeBytes / 1024 / 1024)
					+ "MB)";
		}
		savingFile = true;
		return true;
	}
	
	/**
	 * Canonical paths resolve ".." and links before the prefix test, and the added trailing
	 * separator keeps a sibling such as DIR2 from passing as inside DIR. Any IOException counts as
	 * outside.
	 */
	private boolean isInsideDirectory(File dir, File file)
	{
		try
		{
			String basePath = dir.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Opens selectedFile and starts saving. In content-save mode it writes the view's text in the
	 * platform default charset, closes the file, has the media scanner index it and returns to
	 * ASCII. Otherwise it clears the ring with startSavingUi and starts the receive: checksum
	 * XModem sends NAK, CRC and 1K XModem send 'C', each with XModemReceiveThread plus a second
	 * thread, and ASCII resets ackCounter and starts a TimerThread. A file that cannot be opened
	 * returns the mode to ASCII.
	 */
	void beginSaveFile()
	{
		TraceLog.log(traceTag, "saveFileAction transferMode:" + transferMode + " UART:" + (asciiMode ? "True" : "False"));
		if (selectedFile == null)
		{
			showToast("Selected file null!", Toast.LENGTH_SHORT);
			return;
		}
		// The name shown is the part after the last '/'.
		String[] str = selectedFile.toString().split("/");
		displayFileInfo = str[str.length - 1];
		showToast("Save data to file:" + displayFileInfo, Toast.LENGTH_SHORT);
	
		try
		{
			saveOutputStream = new FileOutputStream(selectedFile);
			bufferedSaveStream = new BufferedOutputStream(saveOutputStream);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			showToast("Can't open file:" + displayFileInfo, Toast.LENGTH_SHORT);
			transferMode = modeAscii;
			asciiMode = true;
			return;
		}
	
		savingFile = true;
		if (modeContentSave == transferMode)
		{
			String myString = readValuesView.getText().toString();
			byte[] byteArray = myString.getBytes();
			try
			{
				bufferedSaveStream.write(byteArray, 0, byteArray.length);
				showToast("Content data is saved.", Toast.LENGTH_SHORT);
	
				bufferedSaveStream.flush();
				bufferedSaveStream.close();
				saveOutputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
	
			MediaScannerConnection.scanFile(appContext, new String[] { selectedFile.toString() }, null, null);
			savingFile = false;
			transferMode = modeAscii;
			asciiMode = true;
		}
		else
		{
			startSavingUi();
			// XModem receive
			if (modeXmChecksumRec == transferMode)
			{
				TraceLog.log(traceTag, "x rec - send NAK");
				sendByte(ctrlNak);
				setUartInfo("XModem-Checksum - Wait data...");
				XModemReceiveThread xModemReceiveThread = new XModemReceiveThread(this, uiHandler);
				xModemReceiveThread.start();
				XModemChecksumThread xModemChecksumThread = new XModemChecksumThread(this);
				xModemChecksumThread.start();
			}
			else if (modeXmCrcRec == transferMode)
			{
				TraceLog.log(traceTag, "x rec crc -  send C");
				sendByte(ctrlCharC);
				setUartInfo("XModem-CRC - Wait data...");
				XModemReceiveThread xModemReceiveThread = new XModemReceiveThread(this, uiHandler);
				xModemReceiveThread.start();
				CrcHandshakeThread crcHandshakeThread = new CrcHandshakeThread(this);
				crcHandshakeThread.start();
			}
			else if (modeXm1kRec == transferMode)
			{
				TraceLog.log(traceTag, "x rec 1k crc -  send C");
				sendByte(ctrlCharC);
				setUartInfo("XModem-1KCRC - Wait data...");
				XModemReceiveThread xModemReceiveThread = new XModemReceiveThread(this, uiHandler);
				xModemReceiveThread.start();
				CrcHandshakeThread crcHandshakeThread = new CrcHandshakeThread(this);
				crcHandshakeThread.start();
			}
			else
			{
				// AsciiReceiveThread
				ackCounter = 0;
				TimerThread asciiReceiveThread = new TimerThread(this, uiHandler);
				asciiReceiveThread.start();
			}
		}
	}
	
	/**
	 * Ends a save. savingFile is cleared first, so parseXModemPacket stops writing, and 50 ms pass
	 * before the streams are flushed and closed; the file is then rescanned and the buttons reset.
	 * With no stream open it only shows a toast.
	 */
	void stopSavingFile()
	{
		savingFile = false;
		
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		if(bufferedSaveStream == null)
		{
			showToast("Stop saving data.", Toast.LENGTH_SHORT);
		}
		else
		{
			showToast("Stop saving data and close file.", Toast.LENGTH_SHORT);
			try
			{
				bufferedSaveStream.flush();
				bufferedSaveStream.close();
				saveOutputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			MediaScannerConnection.scanFile(appContext, new String[] { selectedFile.toString() }, null, null);
		}
		stopSavingUi();
	}

	/**
	 * Starts sending selectedFile. The length goes through Integer.parseInt, so a file of 2 GiB or
	 * more throws NumberFormatException, and a missing or empty file resets the UI. ZModem and
	 * YModem get their own threads, YModem after sending 'C'; the three XModem send modes start
	 * XModemSendThread, while ASCII or any other mode starts XModemChecksumSendThread.
	 */
	void sendSelectedFile()
	{
		if (selectedFile == null)
		{
			showToast("Selected file null!", Toast.LENGTH_SHORT);
			resetSendingUi();
			return;
		}
	
		try
		{
			File file = selectedFile;
			fileSizeBytes = Integer.parseInt(String.valueOf(file.length()));
			sendInputStream = new FileInputStream(file);
	
		}
		catch (FileNotFoundException e)
		{
			resetSendingUi();
			e.printStackTrace();
			return;
		}
	
		if (0 == fileSizeBytes)
		{
			showToast("Selected file is 0 byte!", Toast.LENGTH_SHORT);
			try
			{
				sendInputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			resetSendingUi();
			return;
		}
		
		// The display name is the last '/' segment, and the size label follows the same rule as in
		// prepareSaveFile.
		String[] str = selectedFile.toString().split("/");
		sendFileName = str[str.length - 1];
		
		if (fileSizeBytes <= 1024)
		{
			displayFileInfo = "File:" + sendFileName + "(" + fileSizeBytes + "Bytes)";
		}
		else if (fileSizeBytes <= (1024 * 1024))
		{
			DecimalFormat df = new DecimalFormat("#.00");
			displayFileInfo = "File:" + sendFileName + "(" + df.format((double) fileSizeBytes / 1024) + "KB)";
		}
		else
		{
			DecimalFormat df = new DecimalFormat("#.00");
			displayFileInfo = "File:" + sendFileName + "(" + df.format((double) fileSizeBytes / 1024 / 1024)
					+ "MB)";
		}
	
		startSendingUi();
	
		if (transferMode == modeAscii)
		{
			setUartInfo(transferModeName + " - Sending data...");
		}
		else
		{
			setUartInfo(transferModeName + " - Wait receiver response...");

		}
		TraceLog.log(traceTag, "sendFileAction transferMode:" + transferMode);
		
	
		if (modeZmSend == transferMode)
		{
			// ZModemSendThread
			TraceLog.log(traceTag, "send file - MODE: " + transferModeName);
			ZModemSendThread zmSendThread =  new ZModemSendThread(this, uiHandler, sendInputStream);
			zmSendThread.start();
	
		}
		else if (modeYmSend == transferMode)
		{
			TraceLog.log(traceTag, "send file - MODE: " + transferModeName);
	
			sendByte(ctrlCharC);
			YModemSendThread yModemSendThread = new YModemSendThread(this, uiHandler, sendInputStream);
			yModemSendThread.start();
	
		}
		else if (modeXmChecksumSend != transferMode && modeXmCrcSend != transferMode && modeXm1kSend != transferMode)
		{
			TraceLog.log(traceTag, "send file - MODE: " + transferModeName);
			XModemChecksumSendThread xModemChecksumSendThread = new XModemChecksumSendThread(this, uiHandler, sendInputStream);
			xModemChecksumSendThread.start();
		}
		else
		{
			// XModemSend
			TraceLog.log(traceTag, "send file - MODE: " + transferModeName);
			XModemSendThread xModemSendThread = new XModemSendThread(this, uiHandler, sendInputStream);
			xModemSendThread.start();
		}
	}

	void toggleSettingsMenu()
	{
		if (View.GONE == menuSettingsLayout.getVisibility())
		{

			menuSettingsLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			menuSettingsLayout.setVisibility(View.GONE);
		}	
	}

	void toggleSpecialKeyMenu()
	{
		if (View.GONE == specialKeyLayout.getVisibility())
		{

			specialKeyLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			specialKeyLayout.setVisibility(View.GONE);
		}

	}
		
	/**
	 * Returns the next ring byte without consuming it, or 0 when the ring is empty, so a received
	 * 0x00 and an empty ring give the same result; it does not take the lock.
	 */
	byte peekByte()
	{
		if (ringCount > 0)
		{
			return ringBuffer[ringReadPos];
		}
		return 0;
	}
	
	/**
	 * Runs only while either USB stream is missing. The accessory's toString() must contain
	 * accessoryManufacturer and accessoryVersion, then accessoryModel or accessoryModelFt312d.
	 * With permission it opens the accessory; without it, it asks once, and the answer comes back
	 * as the ACTION_USB_PERMISSION broadcast to usbPermissionReceiver.
	 */
	void checkUsbAccessory()
	{
		if (usbInputStream == null || usbOutputStream == null)
		{
			UsbAccessory[] accessories = usbManager.getAccessoryList();
			if (accessories != null)
			{
				
				// Only the first listed accessory is examined.
				UsbAccessory accessory = accessories[0];
				if (accessory != null)
				{
					if (-1 == accessory.toString().indexOf(accessoryManufacturer))
					{
						showToast("Manufacturer is not matched!", Toast.LENGTH_SHORT);
					}
					else if (-1 == accessory.toString().indexOf(accessoryVersion))
					{
						showToast("Version is not matched!", Toast.LENGTH_SHORT);
					}
					else if (accessory.toString().indexOf(accessoryModel) > 0)
					{
						showToast("FT311D accessory is attached.", Toast.LENGTH_LONG);
						if (usbManager.hasPermission(accessory))
						{
							accessoryReady = true;
							openAccessory(accessory);
						}
						else
						{
							synchronized (usbPermissionReceiver)
							{
								if (permissionRequested == false)
								{
									showToast("Request USB Permission...", Toast.LENGTH_SHORT);
									usbManager.requestPermission(accessory, permissionIntent);
									permissionRequested = true;
								}
							}
						}
					}
					else if (accessory.toString().indexOf(accessoryModelFt312d) > 0)
					{
						showToast("FT312D accessory is attached.", Toast.LENGTH_LONG);
						// open accessory if have permission
		
						if (usbManager.hasPermission(accessory))
						{
							accessoryReady = true;
							openAccessory(accessory);
						}
						else
						{
							synchronized (usbPermissionReceiver)
							{
								if (permissionRequested == false)
								{
									showToast("Request USB Permission...", Toast.LENGTH_SHORT);
									usbManager.requestPermission(accessory, permissionIntent);
									permissionRequested = true;
								}
							}
						}
					}
					else
					{
						showToast("Model is not matched!", Toast.LENGTH_SHORT);		
					}
				}
			}
		}
	}
	
	@Override
	public void onAttachedToWindow()
	{
		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		super.onAttachedToWindow();
	}

	/**
	 * The first Back press only warns, records exitPressTime, sets exitPending and starts
	 * ExitTimerThread; a press while exitPending is true performs the normal Back action.
	 */
	@Override
	public void onBackPressed()
	{
		if (exitPending == false)
		{
			showToast("Are you sure you will exit the program? Press again to exit. \nPlease reset or re-plug the cable if you want to use it.", Toast.LENGTH_LONG);
			exitPressTime = System.currentTimeMillis();
			exitPending = true;
			ExitTimerThread exitThread = new ExitTimerThread(this);
			exitThread.start();
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Allocates the shared buffers, wires the views, spinners and listeners, registers for
	 * permission and detach broadcasts, and starts SerialReaderThread last, so the ring and
	 * counters exist before it runs. The USB streams stay null until onResume calls
	 * checkUsbAccessory.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	
		appContext = this;

		receivedCount = new int[1];
		receivedCount[0] = 0;
		modemBuffer = new byte[size2048];
		escapedBuffer = new byte[size2048];
		
		fileBrowser = new FileBrowserDialog(this, uiHandler, defaultDirectory);
		fileBrowser.setCanceledOnTouchOutside(false);
		fileBrowser.setListener(new FileBrowserListener(this));

		menuSettingsLayout = (RelativeLayout) this.findViewById(R.id.menuSettings);
		menuSettingsLayout.setVisibility(View.GONE);
	
		specialKeyLayout = (RelativeLayout) this.findViewById(R.id.menuSpecialKey);
		specialKeyLayout.setVisibility(View.GONE);

		uartInfoView = (TextView) this.findViewById(R.id.UartInfo);
		readScroll = (ScrollView) this.findViewById(R.id.ReadField);
		readValuesView = (TextView) this.findViewById(R.id.ReadValues);
		writeInput = (EditText) this.findViewById(R.id.WriteValues);
		settingButton = (Button) this.findViewById(R.id.SettingButton);
		saveButton = (Button) this.findViewById(R.id.LogButton);
		sendButton = (Button) this.findViewById(R.id.SendButton);
		configButton = (Button) this.findViewById(R.id.ConfigButton);
		writeButton = (Button) this.findViewById(R.id.WriteButton);
		formatButton = (Button) this.findViewById(R.id.FormatButton);
		ctrlCButton = (Button) this.findViewById(R.id.keyCtrlC);
		escButton = (Button) this.findViewById(R.id.keyESC);
		
		readBuffer = new byte[size512];
		zmStartBuffer = new byte[10240];
		charBuffer = new char[10240];
		readCount = 0;

		baudRateSpinner = (Spinner) this.findViewById(R.id.baudRateValue);
		baudRateAdapter = ArrayAdapter.createFromResource(this, R.array.baud_rate_1, R.layout.my_spinner_textview);
		baudRateAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
		baudRateSpinner.setAdapter(baudRateAdapter);
		// Baud position 4 is the 9600 entry, as in updateBaudRateAdapter; data bits and flow
		// control start at position 1 with fields 8 and 1, and stop bits and parity stay at
		// position 0 with fields 1 and 0.
		baudRateSpinner.setSelection(4); // 9600 default
		baudRate = 9600;
	
		stopBitSpinner = (Spinner) this.findViewById(R.id.stopBitValue);
		ArrayAdapter<CharSequence> stopBitAdapter = ArrayAdapter.createFromResource(this, R.array.stop_bits,
				R.layout.my_spinner_textview);
		stopBitAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
		stopBitSpinner.setAdapter(stopBitAdapter);
		stopBits = 1;
	
		dataBitSpinner = (Spinner) this.findViewById(R.id.dataBitValue);
		ArrayAdapter<CharSequence> dataBitAdapter = ArrayAdapter.createFromResource(this, R.array.data_bits,
				R.layout.my_spinner_textview);
		dataBitAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
		dataBitSpinner.setAdapter(dataBitAdapter);
		dataBitSpinner.setSelection(1);
		dataBits = 8;
	
		paritySpinner = (Spinner) this.findViewById(R.id.parityValue);
		ArrayAdapter<CharSequence> parityAdapter = ArrayAdapter.createFromResource(this, R.array.parity,
				R.layout.my_spinner_textview);
		parityAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
		paritySpinner.setAdapter(parityAdapter);
		parityMode = 0;
	
		flowControlSpinner = (Spinner) this.findViewById(R.id.flowControlValue);
		ArrayAdapter<CharSequence> flowControlAdapter = ArrayAdapter.createFromResource(this, R.array.flow_control,
				R.layout.my_spinner_textview);
		flowControlAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
		flowControlSpinner.setAdapter(flowControlAdapter);
		flowControlSpinner.setSelection(1);
		flowControlMode = 1;
	
		baudRateSpinner.setOnItemSelectedListener(new BaudRateSelectedListener(this));
		stopBitSpinner.setOnItemSelectedListener(new StopBitSelectedListener(this));
		dataBitSpinner.setOnItemSelectedListener(new DataBitsSelectedListener(this));
		paritySpinner.setOnItemSelectedListener(new ParitySelectedListener(this));
		flowControlSpinner.setOnItemSelectedListener(new FlowControlSelectedListener(this));
		settingButton.setOnClickListener(new SettingsButtonListener(this));
		configButton.setOnClickListener(new ConnectClickListener(this));
		ctrlCButton.setOnClickListener(new CtrlCClickListener(this));
		escButton.setOnClickListener(new EscClickListener(this));
		formatButton.setOnClickListener(new HexModeClickListener(this));
		writeButton.setOnClickListener(new SendClickListener(this));

		saveButton.setOnClickListener(new LogButtonListener(this));
		sendButton.setOnClickListener(new SendButtonListener(this));

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		sendBuffer = new byte[size2048];
		writeBuffer = new byte[sendBuffer.length];
	
		ringBuffer = new byte[maxRingSize];
		ringCount = 0;
		ringReadPos = 0;
	
		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
		// One filter takes both the permission reply and accessory detach, so a single receiver
		// handles both.
		permissionFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		registerReceiver(usbPermissionReceiver, permissionFilter);
	
		usbInputStream = null;
		usbOutputStream = null;

		portMonitor = new SerialReaderThread(this, uiHandler);
		portMonitor.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		optionsMenu = menu;
		optionsMenu.add(Menu.NONE, menuContentFormat, 0, "Content Format");
		optionsMenu.add(Menu.NONE, menuFontSize, 0, "Font Size");
		optionsMenu.add(Menu.NONE, menuSaveContent, 0, "Save Content Data");
		optionsMenu.add(Menu.NONE, menuCleanScreen, 0, "Clean Screen");
		optionsMenu.add(Menu.NONE, menuEcho, 0, "Echo - On");
		optionsMenu.add(Menu.NONE, menuOnlineHelp, 0, "Online Help");
		
		return super.onCreateOptionsMenu(optionsMenu);
	}

	/**
	 * shutdownUsb ends in closeStreams, which calls System.exit(0), so the process ends there.
	 */
	@Override
	protected void onDestroy()
	{
		shutdownUsb();
		
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (KeyEvent.KEYCODE_HOME == keyCode)
		{
			TraceLog.log(traceTag, "Home key pressed");
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Handles the menu items. Save Content refuses during a transfer, then sets asciiMode false
	 * and pendingTransferMode to modeContentSave before asking for the destination. Clean Screen
	 * also resets savedContent, so leaving hex view later shows the empty text. Online Help opens
	 * a local PDF if one is present, else a web copy, and shows a toast when no app can open it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		switch (item.getItemId())
		{
		case menuContentFormat:
			new AlertDialog.Builder(appContext).setTitle("Content Format")
				.setItems(contentFormatNames, new ContentFormatListener(this))
				.show();
			break;
		case menuFontSize:
			new AlertDialog.Builder(appContext).setTitle("Font Size")
				.setItems(fontSizeNames, new FontSizeListener(this))
				.show();
			break;
		case menuSaveContent:
		{
			if (sending || saving)
			{
				showToast("Can't save content data to file during sending file and saving data.", Toast.LENGTH_LONG);
				break;
			}
			asciiMode = false;
			pendingTransferMode = modeContentSave;
			showFileDestinationDialog();
			break;
		}
		case menuCleanScreen:
			readValuesView.setText("");
			savedContent = readValuesView.getText();
			break;
		case menuEcho:
			new AlertDialog.Builder(appContext).setTitle("Echo")
				.setItems(echoNames, new EchoListener(this))
				.show();
			break;
		case menuOnlineHelp:
		{
			File objFile = new File(Environment.getExternalStorageDirectory() + "/Download/AN_241_FTDI_AOA_HyperTerm_User_Manual.pdf");
			if (objFile.exists())
			{
				Uri path = Uri.fromFile(objFile);
				Intent objIntent = new Intent(Intent.ACTION_VIEW);
				objIntent.setDataAndType(path, "application/pdf");
				objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				try
				{
					startActivity(objIntent);
				}
				catch (ActivityNotFoundException e)
				{
					showToast("Can't open help file. Please manually open it in the /Download folder.", Toast.LENGTH_SHORT);
				}
			}
			else
			{
				Uri uri = Uri.parse("http://docs.example/manuals/HyperTerm_User_Manual.pdf");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					showToast("Can't download help file.", Toast.LENGTH_SHORT);
				}
			}
			break;
		}
				
		default:
			break;
		}
	
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		checkUsbAccessory();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Clears usbThreadRunning so openAccessory may start a new reader, waits 1 ms, then closes the
	 * streams, which also ends the process.
	 */
	void shutdownUsb()
	{
		usbThreadRunning = false;
		try
		{
			Thread.sleep(1);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		closeStreams();	
	}
	
	/**
	 * Closes the descriptor and both streams, each in its own try so one failure does not skip the
	 * others, clears the references and calls System.exit(0), so no code after a call to this
	 * method runs.
	 */
	void closeStreams()
	{
		try
		{
			if (accessoryDescriptor != null)
			{
				accessoryDescriptor.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			if (usbInputStream != null)
			{
				usbInputStream.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			if (usbOutputStream != null)
			{
				usbOutputStream.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		accessoryDescriptor = null;
		usbInputStream = null;
		usbOutputStream = null;
		System.exit(0);
		return;
	}
	
	/**
	 * Shows the current display format and formatNote, turning literal backslash-n pairs into
	 * newlines.
	 */
	void updateFormatLabel()
	{
		String formatStr = "Format - ";
		if(hexView)
			formatStr += "Hexadecimal";
		else
			formatStr += "Character";
	
		String line = "\n" + formatNote;
		formatStr += line.replace("\\n", "\n");
	
		uartInfoView.setText(formatStr);
	}
	
	/**
	 * Settles the active mode: ASCII when asciiMode is true, else pendingTransferMode, and names
	 * it; receive and send variants share one name, and modeContentSave gives "unknown".
	 */
	void updateTransferModeName()
	{
		if (asciiMode)
		{
			transferMode = modeAscii;
			transferModeName = "Ascii";
		}
		else
		{
			transferMode = pendingTransferMode;
	
			switch (transferMode)
			{
			case modeXmCrcRec:
			case modeXmCrcSend:
				transferModeName = "XModem-CRC";
				break;
			case modeXm1kRec:
			case modeXm1kSend:
				transferModeName = "XModem-1KCRC";
				break;
			case modeXmChecksumRec:
			case modeXmChecksumSend:
				transferModeName = "XModem-Checksum";
				break;
			case modeYmRec:
			case modeYmSend:
				transferModeName = "YModem";
				break;
			case modeZmRec:
			case modeZmSend:
				transferModeName = "ZModem";
				break;
			default:
				transferModeName = "unknown";
			}
		}
	}
	
	/**
	 * Checks one XModem or YModem packet at the start of modemBuffer and, when it is valid and a
	 * file is open, writes its data. The length follows the mode: 132 for checksum, 133 for CRC,
	 * 1029 for 1K and YModem, where an SOH start switches to 133. The block number must equal
	 * packetNumber and the complement of the third byte. receivedCount[0] drops by the packet
	 * length whether or not it is valid, and packetNumber is not moved here.
	 */
	boolean parseXModemPacket()
	{
		int i, packetLen;
		byte pktnum, notpktnum, checksum = 0;
		byte[] tmpCrcBuf;
		boolean ret = true;
		packetLen = packetSizeXmChecksum;
	
		if (modeXmChecksumRec == transferMode)
		{
			packetLen = packetSizeXmChecksum;
		}
		else if (modeXmCrcRec == transferMode)
		{
			packetLen = packetSizeXmCrc;
		}
		else if (modeXm1kRec == transferMode || modeYmRec == transferMode)
		{
			packetLen = packetSizeXm1k;
		}
		TraceLog.log(traceTag, "parse pkt mode:" + transferMode);
	
		pktnum = modemBuffer[1];
		notpktnum = modemBuffer[2];
		TraceLog.log(traceTag, "pktnum:" + pktnum + " notpktnum:" + notpktnum);
	
		// a repeated YModem file info packet is dropped from the buffer
		if (modeYmRec == transferMode && (0x00 == pktnum) && ymodemInfoSeen == false)
		{
			ymodemDuplicateFlag = true;
			TraceLog.log(tagYmRec, "pktnum:" + pktnum + " duplicated file info packet");
			receivedCount[0] -= packetSizeXmCrc;
			for (i = 0; i < (packetLen - packetSizeXmCrc); i++)
			{
				modemBuffer[i] = modemBuffer[i + packetSizeXmCrc];
			}
	
			return true;
		}
		// Both sides are promoted to int with sign extension, so block 1 with complement 0xFE (-2)
		// passes: ~(-2) is 1.
		if (pktnum != ~notpktnum)
		{
			ret = false;
			TraceLog.log(tagXmRec, "error: pktnum != (~notpktnum)");
		}
		if (pktnum != packetNumber)
		{
			ret = false;
			TraceLog.log(tagXmRec, "error: pktnum != packetNumber:" + packetNumber);
		}
		if (modeXm1kRec == transferMode)
		{
			if (modemBuffer[0] != ctrlStx)
			{
				ret = false;
				TraceLog.log(tagXmRec, "error: modemDataBuffer[0] != STX");
			}
		}
		else if (modeYmRec == transferMode)
		{
			if (ctrlSoh == modemBuffer[0])
			{
				TraceLog.log(tagYmRec, "modemDataBuffer[0] == SOH");
				packetLen = packetSizeXmCrc;
			}
			else if (ctrlStx == modemBuffer[0])
			{
				TraceLog.log(tagYmRec, "modemDataBuffer[0] == STX");
			}
			else
			{
				ret = false;
			}
		}
		else
		{
			if (modemBuffer[0] != ctrlSoh)
			{
				ret = false;
				TraceLog.log(tagXmRec, "error: modemDataBuffer[0] != SOH");
			}
		}
		receivedCount[0] -= packetLen;
	
		if (ret == true)
		{
			if (modeXmChecksumRec == transferMode)
			{
				// Byte sum of data bytes 3 to 130, wrapping modulo 256, compared with byte 131.
				for (i = 3; i < packetLen - 1; i++)
				{
					checksum += modemBuffer[i];
				}
				if (modemBuffer[packetLen - 1] != checksum)
				{
					ret = false;
					Log.e(tagXmRec, "checksum check NG");
				}
			}
			else if (modeXmCrcRec == transferMode)
			{
				// CRC over data bytes 3 to 130, compared with bytes 131 and 132, high byte first.
				tmpCrcBuf = computeCrc16(modemBuffer, 3, size128);
				if (tmpCrcBuf[0] != modemBuffer[131] || tmpCrcBuf[1] != modemBuffer[132])
				{
					ret = false;
					TraceLog.log(tagXmRec, "crc check NG");
				}
			}
			else if (modeYmRec == transferMode && packetLen == packetSizeXmCrc)
			{
				// nothing to do
			}
			else if (modeXm1kRec == transferMode || modeYmRec == transferMode)
			{
				// CRC over data bytes 3 to 1026, compared with bytes 1027 and 1028.
				tmpCrcBuf = computeCrc16(modemBuffer, 3, size1024);
				if (tmpCrcBuf[0] != modemBuffer[1027] || tmpCrcBuf[1] != modemBuffer[1028])
				{
					ret = false;
					TraceLog.log(tagXmRec, "1k crc check NG");
				}
			}
			else
			{
				/* catch error case */
				TraceLog.log(traceTag, "Parse ptk error case. transferMode:" + transferMode);
				ret = false;
			}
	
		}
	
		if (ret == true && savingFile == true && bufferedSaveStream != null)
		{
			// save file
			try
			{
				if (modeYmRec == transferMode)
				{
					TraceLog.log(tagYmRec, "ymodemRemainData:" + ymodemRemainBytes);
					// a block holds 128 (SOH) or 1024 (STX) bytes: packetLen less header and CRC
					if (ymodemRemainBytes >= packetLen - 5)
					{
						transferredBytes += packetLen - 5;
						bufferedSaveStream.write(modemBuffer, 3, packetLen - 5);
					}
					else
					{
						transferredBytes += ymodemRemainBytes;
						bufferedSaveStream.write(modemBuffer, 3, ymodemRemainBytes);
					}
					// The count falls by the full block, so the last block's padding stays out of
					// the file: for a 1500-byte file the first STX block writes 1024, leaving 476,
					// and the next writes 476, leaving -548.
					ymodemRemainBytes -= packetLen - 5;
				}
				else if (modeXm1kRec == transferMode)
				{
					transferredBytes += size1024;
					bufferedSaveStream.write(modemBuffer, 3, size1024);
				}
				else
				{
					transferredBytes += size128;
					bufferedSaveStream.write(modemBuffer, 3, size128);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	
		return ret;
	}

	/**
	 * Checks the YModem block 0 at the start of modemBuffer (SOH, block 0, complement 0xFF) and
	 * reads the name and size from its data; 133 bytes come off receivedCount[0] before the
	 * checks. The name runs from byte 3 to the first NUL, and the size digits follow that NUL and
	 * end at a NUL, a space or index 132, so "f.bin", 0, "2048 ..." gives f.bin and "2048". The
	 * CRC is not checked here.
	 */
	boolean parseYModemFirstPacket()
	{
		char[] fileNameChars = new char[size128], fileSizeChars = new char[12];
		int i, j;
		boolean ret = true;
	
		receivedCount[0] -= packetSizeXmCrc;
		TraceLog.log(traceTag, "parse ym first pkt");
		TraceLog.log(tagYmRec, "Mode:" + transferMode + " data 0:[" + Integer.toHexString(modemBuffer[0]) + "] 1:[" + Integer.toHexString(modemBuffer[1]) + "] 2:[" + Integer.toHexString(modemBuffer[2]) + "]");
	
		if (modemBuffer[0] != ctrlSoh)
		{
			ret = false;
			TraceLog.log(tagYmRec, "error: xModemBuffer[0] != SOH");
		}
	
		if (modemBuffer[1] != 0x00)
		{
			ret = false;
			TraceLog.log(tagYmRec, "error: xModemBuffer[1] != 0x00");
		}
	
		if (modemBuffer[2] != (byte) ~modemBuffer[1])
		{
			ret = false;
			TraceLog.log(tagYmRec, "error: xModemBuffer[2] != ~xModemBuffer[1]");
		}
	
		if (true == ret)
		{
			for (i = 0; modemBuffer[i + 3] != 0x00; i++)
			{
				fileNameChars[i] = (char) modemBuffer[i + 3];
			}
			for (j = 0; (modemBuffer[j + 1 + i + 3] != 0x00) && (modemBuffer[j + 1 + i + 3] != 0x20) && ((j + 1 + i + 3) < packetSizeXmChecksum); j++)
			{
				fileSizeChars[j] = (char) modemBuffer[j + 1 + i + 3];
			}
			
	
			TraceLog.log(tagYmRec, "i:" + (i + 1) + " j:" + j);
	
			transferFileName = String.copyValueOf(fileNameChars, 0, i);
			transferFileSize = String.copyValueOf(fileSizeChars, 0, j);
			TraceLog.log(tagYmRec, "File Name:" + transferFileName);
			TraceLog.log(tagYmRec, "File Size:" + transferFileSize);
		}
	
		return ret;
	}
	
	/**
	 * Classifies the header at the start of modemBuffer by its encoding and returns the format
	 * byte, not the frame type: "**", ZDLE, 'B' returns ZHEX; "*", ZDLE, 'A' returns ZBIN and 'C'
	 * returns ZBIN32; anything else returns -1. It reads 21 bytes for the log line, so modemBuffer
	 * must hold that many.
	 */
	int parseZmFrameType()
	{
		  int i;
		  int typeHexChar = -1;
		  String tmpStr = "Data: ";

		  for (i = 0; i < 21; i++)
		  {
		    tmpStr = tmpStr + Integer.toHexString(modemBuffer[i]) + " ";
		  }
		  TraceLog.log(tagZmRec, tmpStr);

		  if (modemBuffer[0] != zmodemZpad)
		  {
		    TraceLog.log(tagZmRec, "error: modem[0] != ZPAD");
		  }
		  else
		  {
		    if (zmodemZpad == modemBuffer[1])
		    {
		      TraceLog.log(tagZmRec, "modem[1] == ZPAD");
		    }
		    else if (zmodemZdle == modemBuffer[1])
		    {
		      TraceLog.log(tagZmRec, "modemDataBuffer[1] == ZDLE");
		    }
		    else
		    {
		      TraceLog.log(tagZmRec, "error: modem[1] != ZPAD || ZDLE, incorrect frame type");
		      return typeHexChar;
		    }

		    if (zmodemZpad == modemBuffer[1])
		    {
		      if (zmodemZdle != modemBuffer[2])
		      {
		        TraceLog.log(tagZmRec, "modem[2] == ZDLE");
		        return typeHexChar;
		      }
		      if (zmodemZhex != modemBuffer[3])
		      {
		        TraceLog.log(tagZmRec, "modem[3] == ZHEX");
		        return typeHexChar;
		      }
		      typeHexChar = zmodemZhex;
		    }
		    else
		    {
		      if (zmodemZbin == modemBuffer[2])
		      {
		        typeHexChar = zmodemZbin;
		      }
		      else if (zmodemZbin32 == modemBuffer[2])
		      {
		        typeHexChar = zmodemZbin32;
		      }
		      else
		      {
		        TraceLog.log(tagZmRec, "modem[2] != ZBIN || ZBIN32, incorrect frame type");
		        return typeHexChar;
		      }
		    }
		    TraceLog.log(tagZmRec, "FrameType:" + typeHexChar);
		    switch (typeHexChar)
		    {
		    case zmodemZbin:
		      TraceLog.log(tagZmRec, " binary mode not support yet");
		      break;
		    case zmodemZbin32:
		      TraceLog.log(tagZmRec, " binary mode 32 not support yet");
		      break;
		    case zmodemZhex:
		      TraceLog.log(tagZmRec, "frame type:" + Integer.toHexString(modemBuffer[3]));
		    default:
		    }
		  }
		  return typeHexChar;
	}
	
	/**
	 * Feeds zmStartBuffer[0..readCount) through a byte-by-byte matcher for "rz" and CR, then the
	 * hex header "**", ZDLE, 'B' and fourteen '0' digits (type 0 with zero position and zero CRC),
	 * then CR, LF or 0x8a, and XON. On the last byte it resets the state and posts message 21 to
	 * uiHandler. A mismatch returns to state0 without re-testing that byte, so "rrz" does not
	 * match.
	 */
	void scanZmodemStart()
	{
		int i = 0;

		for (i = 0; i < readCount; i++)
		{
			switch (zmodemStartState)
			{
			case state0:
				if ((byte) 0x72 == zmStartBuffer[i]) // r
					zmodemStartState = state1;
				break;
			case state1:
				if ((byte) 0x7a == zmStartBuffer[i]) // z
					zmodemStartState = state2;
				else
					zmodemStartState = state0;
				break;
			case state2:
				if (charCr == zmStartBuffer[i])
					zmodemStartState = state3;
				else
					zmodemStartState = state0;
				break;
			case state3:
				if (zmodemZpad == zmStartBuffer[i])
					zmodemStartState = state4;
				else
					zmodemStartState = state0;
				break;
			case state4:
				if (zmodemZpad == zmStartBuffer[i])
					zmodemStartState = state5;
				else
					zmodemStartState = state0;
				break;
			case state5:
				if (zmodemZdle == zmStartBuffer[i])
					zmodemStartState = state6;
				else
					zmodemStartState = state0;
				break;
			case state6:
				if (zmodemZhex == zmStartBuffer[i])
					zmodemStartState = state7;
				else
					zmodemStartState = state0;
				break;
			case state7:
				if ((byte) 0x30 == zmStartBuffer[i]) // 0
					zmodemStartState = state8;
				else
					zmodemStartState = state0;
				break;
			case state8:
				if ((byte) 0x30 == zmStartBuffer[i]) // 0
					zmodemStartState = state9;
				else
					zmodemStartState = state0;
				break;
			case state9:
				if ((byte) 0x30 == zmStartBuffer[i]) // 0
					zmodemStartState = state10;
				else
					zmodemStartState = state0;
				break;
			case state10:
				if ((byte) 0x30 == zmStartBuffer[i]) // 0
					zmodemStartState = state11;
				else
					zmodemStartState = state0;
				break;
			case state11:
				if ((byte) 0x30 == zmStartBuffer[i]) // 0
					zmodemStartState = state12;
				else
					zmodemStartState = state0;
				break;
			case state12:
				if ((byte) 0x30 == zmStartBuffer[i]) // 0
					zmodemStartState = state13;
				else
					zmodemStartState = state0;
				break;
			case state13:
				if ((byte) 0x30 == zmStartBuffer[i]) // 0
					zmodemStartState = state14;
				else
					zmodemStartState = state0;
				break;
			case state14:
				if ((byte) 0x30 == zmStartBuffer[i]) // 0
					zmodemStartState = state15;
				else
					zmodemStartState = state0;
				break;
			case state15:
				if ((byte) 0x30 == zmStartBuffer[i]) // 0
					zmodemStartState = state16;
				else
					zmodemStartState = state0;
				break;
			case state16:
				if ((byte) 0x30 == zmStartBuffer[i]) // 0
					zmodemStartState = state17;
				else
					zmodemStartState = state0;
				break;
			case state17:
				if ((byte) 0x30 == zmStartBuffer[i]) // 0
					zmodemStartState = state18;
				else
					zmodemStartState = state0;
				break;
			case state18:
				if ((byte) 0x30 == zmStartBuffer[i]) // 0
					zmodemStartState = state19;
				else
					zmodemStartState = state0;
				break;
			case state19:
				if ((byte) 0x30 == zmStartBuffer[i]) // 0
					zmodemStartState = state20;
				else
					zmodemStartState = state0;
				break;
			case state20:
				if ((byte) 0x30 == zmStartBuffer[i]) // 0
					zmodemStartState = state21;
				else
					zmodemStartState = state0;
				break;
			case state21:
				if (charCr == zmStartBuffer[i])
				{
					zmodemStartState = state22;
				}
				else
					zmodemStartState = state0;
				break;
			case state22:
				// LF is accepted both as 0x0a and with its high bit set as 0x8a, the form
				// sendZmHexHeader also writes.
				if (charLf == zmStartBuffer[i] || (byte) 0x8a == zmStartBuffer[i]) // LF
				{
					zmodemStartState = state23;
				}
				else
				{
					TraceLog.log(traceTag, "ZMS_22 stop, readBuffer[i]:" + Integer.toHexString(zmStartBuffer[i]));
					zmodemStartState = state0;
				}
				break;
			case state23:
				if (xonByte == zmStartBuffer[i])
					zmodemStartState = state24;
				else
					zmodemStartState = state0;
				break;
			} /* switch */
			if (zmodemStartState >= state1)
			{
				TraceLog.log(tagZmRec, "zmStartState:" + zmodemStartState);
			}
			if (state24 == zmodemStartState)
			{
				TraceLog.log(tagZmRec, "ZModem auto-start receiving file");
				zmodemStartState = state0;

				Message msg = uiHandler.obtainMessage(21);
				uiHandler.sendMessage(msg);
			}
		} /* for loop */
	}
}

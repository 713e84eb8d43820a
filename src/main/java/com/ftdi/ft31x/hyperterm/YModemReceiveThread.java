package com.ftdi.ft31x.hyperterm;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the receiving side of a YModem transfer. It polls term's receive byte count, answers each
 * packet with a control byte, and reports to the UI through handler message codes. Every exit path
 * clears modemReceiveActive and sets modemModeFinished.
 */
class YModemReceiveThread extends Thread
{
	final FT31xHyperTerm term;
	Handler handler;

	YModemReceiveThread(FT31xHyperTerm term, Handler handler)
	{
		super();
		
		this.term = term;
		this.handler = handler;

		/* ensure this thread has a high priority */
		setPriority(Thread.MAX_PRIORITY);
	}
	
	@Override
	public void run()
	{
		int PacketBytes = 0;
		int iFailCount = 0;
		int iLastVerifyByte = 0;
		int iResendPacketCount = 0;
		int iDataSlowCount = 0;
		// Holds the last control byte sent. It is re-sent when data stalls after blocks have
		// started, so it must always hold what the sender is waiting to hear.
		int iYMControlCode = 21;//NAK:21
		long lMessagePostTime = 0;
		boolean bNoDataTimeout = false;
		boolean bEOTReceive = false;

		/* tell the UI-Thread that we are reception active */
		term.modemReceiveActive = true;
		term.ymodemFileInfoReceived = false;
		term.modemFailPacketCount = 0;
		
		while( term.modemReceiveActive)
		{
			TraceLog.log("YM-Rec","xmodemPacketSize:" + PacketBytes + " iTotalBytes:" + term.totalBytes);
			TraceLog.log("YM-Rec","modemRemainData:" + term.modemRemainData);
		
			iDataSlowCount = 0;
    		iLastVerifyByte = 0;
			int iVerifyTimes = 20;

			// Waits for at least one byte so modemHeaderType() has a header to inspect. There is
			// no timeout here; only clearing modemReceiveEnabled ends the wait.
			while( (term.modemReceiveDataBytes[0] < 1))
	    	{
				try
				{
					this.sleep(10);
				} catch (InterruptedException e) {e.printStackTrace();}

				// exit for loop when receive data stop
				if(!term.modemReceiveEnabled)
				{
					break;	
				}
	    	}
			
			//wait for ymodem packet
			if(2 == term.modemHeaderType())
			{
				// A 1024-byte block plus 3 header bytes and 2 CRC bytes is 1029. The 128-byte case
				// gives 133.
				PacketBytes = 1024 + 5;
			}
			else
			{
				PacketBytes = 128 + 5;
			}
			
			
			TraceLog.log("YM-Rec", "ymodemPacketSize:" + PacketBytes);

	    	while(term.modemReceiveDataBytes[0] < PacketBytes)
	    	{
				TraceLog.log("Trace", "modemReceiveDataBytes:" + term.modemReceiveDataBytes[0]);

	    		//if receive data stop too long time, exit
	    		iDataSlowCount ++;

    			try 
    			{
					this.sleep(10);
				}
    			catch (InterruptedException e) {e.printStackTrace();}

    			// exit for loop when receive EOT
    			if(4 == term.modemHeaderType())
    			{
    				break;	
    			}
		
    			// exit for loop when receive data stop
    			if(!term.modemReceiveEnabled)
    			{
    				break;	
    			}
    			
    			// Takes a snapshot of the count after about 100 ms. After about 200 ms, and every
    			// 10 polls after that, an unchanged count triggers a resend of the last control
    			// byte.
    			if(10 == iDataSlowCount)
    			{
    				iLastVerifyByte = term.modemReceiveDataBytes[0];
    			}
    			else if(iDataSlowCount > iVerifyTimes)
    			{
    				iVerifyTimes += 10;
    				//check data state
    				if(iLastVerifyByte == term.modemReceiveDataBytes[0])
    				{
						// no new data, send the last control code again
						if(term.ymodemBlocksStarted)
						{
							TraceLog.log("YM-Rec", "Resend ackData:" + iYMControlCode);
							term.sendByte((byte)iYMControlCode);
						}
    				}
    				else
    				{
    					if(!term.ymodemBlocksStarted)
    					{
    						term.ymodemBlocksStarted = true;
        					Message msg = handler.obtainMessage(9);
    						handler.sendMessage(msg);
    					}	
    					else
    					{
							TraceLog.log("YM-Rec", "Continue getting data...");
							iLastVerifyByte = term.modemReceiveDataBytes[0];
    					}
    				}
    			}
    			
    			// no incoming data for about 60 s
				if(iDataSlowCount > 30*200)
				{
					bNoDataTimeout = true;
					break;
				}
	    	}
	
	    	// Cancellation is checked before the timeout and before any read, so a cancel always
	    	// reports message 19.
	    	if(!term.modemReceiveEnabled)
	    	{ 		
	    		// Send message to UI
	    		Message msg = handler.obtainMessage(19);
				handler.sendMessage(msg);

    			term.terminalMode = 0;
				term.modemModeFinished = true;
				term.modemReceiveActive = false;
			
				return;
	    	}

			if(bNoDataTimeout)
			{
				TraceLog.log("YM-Rec", "YM no incoming packet for a period of time");

				// Send error message to UI
				Message msg = handler.obtainMessage(12);
				handler.sendMessage(msg);

				term.terminalMode = 0;
				term.modemModeFinished = true;
				term.modemReceiveActive = false;

				return;
			}

			// Consumes the single EOT byte. The ACK tells the sender the file is done, and 'C'
			// asks for the closing block.
			if(4 == term.modemHeaderType())
			{
				TraceLog.log("YM-Rec", "EOT send ack & C");
				term.readModemPacket(1, term.modemDataBuffer);

				term.transferEndTime = System.currentTimeMillis();
				bEOTReceive = true;
				term.sendByte((byte)6);	// ACK
				term.sendByte((byte)'C');
			}
			else
			{
				byte verifyResult = term.readModemPacket(PacketBytes,term.modemDataBuffer);

				// Any packet after EOT ends the transfer and is acknowledged without parsing or
				// checking verifyResult.
				if(bEOTReceive)
				{
					TraceLog.log("YM-Rec", "Get last packet after EOT send ack");
					term.sendByte((byte)6);	// ACK

					Message msg = handler.obtainMessage(11);
					handler.sendMessage(msg);

	    			term.terminalMode = 0;
					term.modemModeFinished = true;
					term.modemReceiveActive = false;
				
					return;
				}

				// The verify status is only logged. Whether the packet is accepted depends on the
				// parse result alone.
				if(0 != verifyResult)
				{	
					TraceLog.log("YM-Rec", "YMRead - status error");
				}
				
				TraceLog.log("YM-Rec","Mode:" + term.terminalMode + " data 0:[" +
						Integer.toHexString(term.modemDataBuffer[0]) +"] 1:[" +
						Integer.toHexString(term.modemDataBuffer[1]) +"] 2:[" +
						Integer.toHexString(term.modemDataBuffer[2]) +"]");

				boolean parseResult;
				
				if(!term.ymodemFileInfoReceived)
				{
					parseResult = term.parseYModemFileInfo();
	
					if(!parseResult)
					{
	            		// Parse error, send NAK
						iFailCount ++;
						// The check is made on exactly the 10th failure. iFailCount is never
						// reset, so the count covers all attempts at the info packet.
						if(10 == iFailCount)
						{
							TraceLog.log("YM-Rec","YModem: can't parse first packet, cancel transfer");
		        			Message msg = handler.obtainMessage(15);
							handler.sendMessage(msg);

			    			term.terminalMode = 0;
							term.modemModeFinished = true;
							term.modemReceiveActive = false;

							return;
						}
						TraceLog.log("YM-Rec","YModem: first packet parse NG!");
						term.sendByte((byte)21);	// NAK
						// The continue skips the progress post and the control byte update below.
						// The NAK above is the only reply sent.
						continue;
					}
					else
					{
						if(!term.openSaveFile())
						{
							TraceLog.log("YM-Rec","YModem: open save file fail!");
            				Message msg = handler.obtainMessage(14);
							handler.sendMessage(msg);

			    			term.terminalMode = 0;
							term.modemModeFinished = true;
							term.modemReceiveActive = false;

							return;
						}
					}
				}
				else
				{
					parseResult = term.parseYModemDataPacket();
				}
				
				if(term.ymodemFileInfoReceived)
				{
					// 200 ms post 1 time to UI
					long lTime = System.currentTimeMillis();
					if((lTime - lMessagePostTime) >= 200)
					{
        				// Send packet count data to UI
        				Message msg = handler.obtainMessage(10);
						handler.sendMessage(msg);
						lMessagePostTime = lTime;
					}
				}
				
				if(parseResult)
				{
					// Parse OK
					TraceLog.log("YM-Rec"," Y rec packet OK pkt:" + (int)term.ymodemPacketNumber);
					iResendPacketCount = 0;

					// check first packet or not
					if(!term.ymodemFileInfoReceived)
					{	
						// Starts the 200 ms progress window, so the first data packet does not
						// post straight away.
						lMessagePostTime = System.currentTimeMillis();
						// Start count speed
						term.transferStartTime = System.currentTimeMillis();
						
						Message msg = handler.obtainMessage(9);
						handler.sendMessage(msg);

						term.ymodemFileInfoReceived = true;
						term.ymodemBlocksStarted = true;
						term.sendByte((byte)6);	// ACK
						// then ask for the data blocks with 'C'
						iYMControlCode = 67;
					}
					else
					{
						// A repeated packet is acknowledged again, but the packet number is not
						// advanced.
						if(term.ymodemRepeatPacket)
						{
							// acknowledge without counting the packet again
							term.ymodemRepeatPacket = false;
							iYMControlCode = 6;
						}
						else
						{
							// Get next packet
							term.ymodemPacketNumber ++;
							iYMControlCode = 6;
						}
					}
				}
				else
				{
					TraceLog.log("YM-Rec"," Y rec packet NG:" + (int)term.ymodemPacketNumber);

					// Parse error, ask resend with NAK
					iResendPacketCount ++;
					term.modemFailPacketCount++;

					// iResendPacketCount is cleared on every good packet, so 11 failures in a row
					// stop the transfer. modemFailPacketCount keeps the running total.
					if(iResendPacketCount > 10)
					{
						TraceLog.log("YM-Rec","Get NAK too many times, stop transfer");
	        			Message msg = handler.obtainMessage(12);
						handler.sendMessage(msg);

		    			term.terminalMode = 0;
						term.modemModeFinished = true;
						term.modemReceiveActive = false;
						
						return;
					}
	
					iYMControlCode = 21;
				}

				term.sendByte((byte)iYMControlCode);
			}
		}
	}
}

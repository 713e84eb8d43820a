package com.ftdi.ft31x.hyperterm;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the receiving side of a YModem transfer. It polls term's receive byte count, answers each
 * packet with a control byte, and reports to the UI through handler message codes. Every exit path
 * clears modemReceiveActive and sets transferMode back to ASCII.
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
		int iYMControlCode = term.ctrlNak;
		long lMessagePostTime = 0;
		boolean bNoDataTimeout = false;
		boolean bEOTReceive = false;

		/* tell the UI-Thread that we are reception active */
		term.modemReceiveActive = true;
		term.ymodemInfoSeen = false;
		term.modemFailPacketCount = 0;
		
		while( term.modemReceiveActive)
		{
			TraceLog.log("YM-Rec","xmodemPacketSize:" + PacketBytes + " iTotalBytes:" + term.transferredBytes);
			TraceLog.log("YM-Rec","modemRemainData:" + term.ymodemRemainBytes);
		
			iDataSlowCount = 0;
    		iLastVerifyByte = 0;
			int iVerifyTimes = 20;

			// Waits for at least one byte so peekByte() has a header to inspect. There is
			// no timeout here; only clearing saving ends the wait.
			while( (term.receivedCount[0] < 1))
	    	{
				try
				{
					this.sleep(10);
				} catch (InterruptedException e) {e.printStackTrace();}

				// exit for loop when receive data stop
				if(!term.saving)
				{
					break;	
				}
	    	}
			
			//wait for ymodem packet
			if(term.ctrlStx == term.peekByte())
			{
				// A 1024-byte block plus 3 header bytes and 2 CRC bytes is 1029. The 128-byte case
				// gives 133.
				PacketBytes = term.packetSizeXm1k;
			}
			else
			{
				PacketBytes = term.packetSizeXmCrc;
			}
			
			
			TraceLog.log("YM-Rec", "ymodemPacketSize:" + PacketBytes);

	    	while(term.receivedCount[0] < PacketBytes)
	    	{
				TraceLog.log("Trace", "modemReceiveDataBytes:" + term.receivedCount[0]);

	    		//if receive data stop too long time, exit
	    		iDataSlowCount ++;

    			try 
    			{
					this.sleep(10);
				}
    			catch (InterruptedException e) {e.printStackTrace();}

    			// exit for loop when receive EOT
    			if(term.ctrlEot == term.peekByte())
    			{
    				break;	
    			}
		
    			// exit for loop when receive data stop
    			if(!term.saving)
    			{
    				break;	
    			}
    			
    			// Takes a snapshot of the count after about 100 ms. After about 200 ms, and every
    			// 10 polls after that, an unchanged count triggers a resend of the last control
    			// byte.
    			if(10 == iDataSlowCount)
    			{
    				iLastVerifyByte = term.receivedCount[0];
    			}
    			else if(iDataSlowCount > iVerifyTimes)
    			{
    				iVerifyTimes += 10;
    				//check data state
    				if(iLastVerifyByte == term.receivedCount[0])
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
							iLastVerifyByte = term.receivedCount[0];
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
	    	if(!term.saving)
	    	{ 		
	    		// Send message to UI
	    		Message msg = handler.obtainMessage(19);
				handler.sendMessage(msg);

    			term.transferMode = term.modeAscii;
				term.asciiMode = true;
				term.modemReceiveActive = false;
			
				return;
	    	}

			if(bNoDataTimeout)
			{
				TraceLog.log("YM-Rec", "YM no incoming packet for a period of time");

				// Send error message to UI
				Message msg = handler.obtainMessage(12);
				handler.sendMessage(msg);

				term.transferMode = term.modeAscii;
				term.asciiMode = true;
				term.modemReceiveActive = false;

				return;
			}

			// Consumes the single EOT byte. The ACK tells the sender the file is done, and 'C'
			// asks for the closing block.
			if(term.ctrlEot == term.peekByte())
			{
				TraceLog.log("YM-Rec", "EOT send ack & C");
				term.readRingBufferAt(1, term.modemBuffer);

				term.transferEndTime = System.currentTimeMillis();
				bEOTReceive = true;
				term.sendByte(term.ctrlAck);
				term.sendByte(term.ctrlCharC);
			}
			else
			{
				byte verifyResult = term.readRingBufferAt(PacketBytes,term.modemBuffer);

				// Any packet after EOT ends the transfer and is acknowledged without parsing or
				// checking verifyResult.
				if(bEOTReceive)
				{
					TraceLog.log("YM-Rec", "Get last packet after EOT send ack");
					term.sendByte(term.ctrlAck);

					Message msg = handler.obtainMessage(11);
					handler.sendMessage(msg);

	    			term.transferMode = term.modeAscii;
					term.asciiMode = true;
					term.modemReceiveActive = false;
				
					return;
				}

				// The verify status is only logged. Whether the packet is accepted depends on the
				// parse result alone.
				if(0 != verifyResult)
				{	
					TraceLog.log("YM-Rec", "YMRead - status error");
				}
				
				TraceLog.log("YM-Rec","Mode:" + term.transferMode + " data 0:[" +
						Integer.toHexString(term.modemBuffer[0]) +"] 1:[" +
						Integer.toHexString(term.modemBuffer[1]) +"] 2:[" +
						Integer.toHexString(term.modemBuffer[2]) +"]");

				boolean parseResult;
				
				if(!term.ymodemInfoSeen)
				{
					parseResult = term.parseYModemFirstPacket();
	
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

			    			term.transferMode = term.modeAscii;
							term.asciiMode = true;
							term.modemReceiveActive = false;

							return;
						}
						TraceLog.log("YM-Rec","YModem: first packet parse NG!");
						term.sendByte(term.ctrlNak);
						// The continue skips the progress post and the control byte update below.
						// The NAK above is the only reply sent.
						continue;
					}
					else
					{
						if(!term.prepareSaveFile())
						{
							TraceLog.log("YM-Rec","YModem: open save file fail!");
            				Message msg = handler.obtainMessage(14);
							handler.sendMessage(msg);

			    			term.transferMode = term.modeAscii;
							term.asciiMode = true;
							term.modemReceiveActive = false;

							return;
						}
					}
				}
				else
				{
					parseResult = term.parseXModemPacket();
				}
				
				if(term.ymodemInfoSeen)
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
					TraceLog.log("YM-Rec"," Y rec packet OK pkt:" + term.packetNumber);
					iResendPacketCount = 0;

					// check first packet or not
					if(!term.ymodemInfoSeen)
					{	
						// Starts the 200 ms progress window, so the first data packet does not
						// post straight away.
						lMessagePostTime = System.currentTimeMillis();
						// Start count speed
						term.startTime = System.currentTimeMillis();
						
						Message msg = handler.obtainMessage(9);
						handler.sendMessage(msg);

						term.ymodemInfoSeen = true;
						term.ymodemBlocksStarted = true;
						term.sendByte(term.ctrlAck);
						// then ask for the data blocks with 'C'
						iYMControlCode = term.ctrlCharC;
					}
					else
					{
						// A repeated packet is acknowledged again, but the packet number is not
						// advanced.
						if(term.ymodemDuplicateFlag)
						{
							// acknowledge without counting the packet again
							term.ymodemDuplicateFlag = false;
							iYMControlCode = term.ctrlAck;
						}
						else
						{
							// Get next packet
							term.packetNumber ++;
							iYMControlCode = term.ctrlAck;
						}
					}
				}
				else
				{
					TraceLog.log("YM-Rec"," Y rec packet NG:" + term.packetNumber);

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

		    			term.transferMode = term.modeAscii;
						term.asciiMode = true;
						term.modemReceiveActive = false;
						
						return;
					}
	
					iYMControlCode = term.ctrlNak;
				}

				term.sendByte((byte)iYMControlCode);
			}
		}
	}
}

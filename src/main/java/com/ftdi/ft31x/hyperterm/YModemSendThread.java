package com.ftdi.ft31x.hyperterm;

import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Runs the sending side of a YModem batch with a single file as a state machine. The states 0 to
 * 10 are named in the case comments. The loop ends when bSucc drops or sending is
 * cleared.
 */
class YModemSendThread extends Thread
{
	final FT31xHyperTerm term;
	Handler handler;
	FileInputStream input;

	YModemSendThread(FT31xHyperTerm term, Handler handler, FileInputStream inputstream)
	{
		super();
		
		this.term = term;
		this.handler = handler;
		this.input = inputstream;

		/* ensure this thread has a high priority */
		setPriority(Thread.MAX_PRIORITY);
	}
	
	@Override
	public void run()
	{
		byte[] bData = new byte[term.size1024];
		// With a null stream nothing is sent, no message is posted, and transferMode is left
		// unchanged.
		if(null != input)
		{
			//ymodemFileReadSize 初始化要讀檔大小是0次
			int ymodemFileReadSize = 0;
			//Y-Modem傳輸次數
			byte ymodemPackageCount = 0;
			boolean bSucc = true;

			term.sendCounter = 0;

			// 初始化
			term.modemFailPacketCount = 0;

			//record start time
			term.startTime = System.currentTimeMillis();
			term.lastTime = System.currentTimeMillis();
			
			term.ymodemState = 0;	// Y_MODEM_WAIT_ASK_SEND_FILE

			// stop when the transfer ends or sending is cancelled
			while(bSucc && term.sending)
			{
				// check progress status
				if(term.ymodemState >= 3)
				{
					term.sentTime = System.currentTimeMillis();

					if(term.sentTime - term.lastTime > 200)
					{
						// send message
						Message msg = handler.obtainMessage(1);
						handler.sendMessage(msg);

						term.lastTime = term.sentTime;
					}
				}

				switch(term.ymodemState)
				{
					case 0:	// Y_MODEM_WAIT_ASK_SEND_FILE

						// As the cases read, waitAck returns 1 for ACK, 2 for 'C' and 3
						// for NAK. Any other result ends the transfer.
						switch(term.waitAck(900 * 100))
						{
							case 2:	//Get 'C', ASCII(67), then send file information
								TraceLog.log("Trace","STATE Y_MODEM_WAIT_ASK_SEND_FILE -> Y_MODEM_SEND_FILE_INFO_PACKET");
								term.ymodemState = 1;
								break;
							default:	//no 'C' received, stop
								bSucc = false;
								break;
						}
						break;
					case 1:	// Y_MODEM_SEND_FILE_INFO_PACKET
					{
						TraceLog.log("Trace","sFileName:" + term.sendFileName);
						TraceLog.log("Trace","iFileSize:" + term.fileSizeBytes);

						// The info block holds the name bytes, a 0, then the decimal size. For
						// example "a.txt" with 1500 gives "a.txt\0" followed by "1500", then
						// zeros. getBytes() uses the platform default charset.
						byte bFileName[] = term.sendFileName.getBytes();
						byte bFileSize[] = Integer.toString(term.fileSizeBytes).getBytes();
						int iFileNameTotalByte = bFileName.length;
						int iFileLength = bFileSize.length;

						TraceLog.log("Trace","bFileName:" + bFileName + " len:" + iFileNameTotalByte);
						TraceLog.log("Trace","bFileSize:" + bFileSize + " len:" + iFileLength);

						int iFileInfoTotalByte = 0;

						//ymodem Info block fill
						term.modemBuffer[0] = term.ctrlSoh;
						// ymodemPackageCount is still 0 here, so the info packet is always block
						// 0.
						term.modemBuffer[1] = ymodemPackageCount;
						term.modemBuffer[2] = (byte)(~ymodemPackageCount);

						iFileInfoTotalByte = 3;

		    			// fill file name with relative packet
		    			for(int iByteNameCount = 0; iByteNameCount < iFileNameTotalByte;iByteNameCount++)
		    			{
		    				term.modemBuffer[iByteNameCount + iFileInfoTotalByte] = bFileName[iByteNameCount];
		    			}

		    			// fill "0x00" at package
		    			term.modemBuffer[iFileInfoTotalByte + iFileNameTotalByte] = 0;
		    			iFileInfoTotalByte += (iFileNameTotalByte + 1);

		    			// fill file size with relative packet
		    			for(int iByteSizeCount = 0; iByteSizeCount < iFileLength;iByteSizeCount++)
		    			{
		    				term.modemBuffer[iByteSizeCount + iFileInfoTotalByte] = bFileSize[iByteSizeCount];
		    			}

		    			iFileInfoTotalByte += iFileLength;

						for(; iFileInfoTotalByte < 131;iFileInfoTotalByte++)
						{
							term.modemBuffer[iFileInfoTotalByte] = 0;
						}

						// The CRC covers the 128 data bytes starting at offset 3. It is stored at
						// 131 and 132, making the 133 bytes sent.
						byte[] bCRCBuffer = term.computeCrc16(term.modemBuffer,3,term.size128);

						term.modemBuffer[131] = bCRCBuffer[0];
						term.modemBuffer[132] = bCRCBuffer[1];

						//send ym mode 1st packet
						term.sendBytes(term.packetSizeXmCrc,term.modemBuffer);
						TraceLog.log("Trace","STATE -> Y_MODEM_SEND_FILE_INFO_PACKET_WAIT_ACK");
						term.ymodemState = 2;
						break;
					}
					case 2:	// Y_MODEM_SEND_FILE_INFO_PACKET_WAIT_ACK

						switch(term.waitAck(600 * 100))
						{
							case 3:	//Get NAK, send file information again
								TraceLog.log("Trace","STATE -> Y_MODEM_SEND_FILE_INFO_PACKET");
								term.ymodemState = 1;
								break;
							case 1:	//Get ACK
								// After the info ACK, the receiver must also send 'C' before data
								// starts. Otherwise the info packet is sent again.
								switch(term.waitAck(100 * 100))
								{
									case 2:	//Get 'C', ASCII(67)
										TraceLog.log("Trace","STATE -> Y_MODEM_SEND_FILE_INFO_PACKET");
										//Send 1st file
										term.ymodemState = 3;
										break;
									default:
										TraceLog.log("Trace","STATE -> Y_MODEM_SEND_FILE_INFO_PACKET");
										term.ymodemState = 1;
										break;
								}
								break;
							default:	//no response, stop
								bSucc = false;
								break;
						}
					
						break;
					case 3:	// Y_MODEM_START_SEND_FILE: put up to 1024 bytes of data to buffer

						// reset Y-Modem put buffer
						ymodemPackageCount ++;
						term.modemBuffer[0] = term.ctrlStx;
						term.modemBuffer[1] = ymodemPackageCount;
						term.modemBuffer[2] = (byte)(~ymodemPackageCount);

						//Read up to 1024 bytes of file data
						try 
					 	{
							ymodemFileReadSize = input.read(bData,0,term.size1024);
						} catch (IOException e) {
							e.printStackTrace();
							// the file can't be read on: stop, sending no stale block
							ymodemFileReadSize = -1;
							bSucc = false;
						}
						
						// Only file bytes are counted; padding is not.
						if(ymodemFileReadSize > 0)
						{
							term.sendCounter+=ymodemFileReadSize;
						}
						TraceLog.log("YM-Send","sendByteCount:" + term.sendCounter + " readcount:" + ymodemFileReadSize);

						term.sentTime = System.currentTimeMillis();
						if(term.sentTime - term.lastTime >= 200)
						{
							// send message
							Message msg = handler.obtainMessage(1);
							handler.sendMessage(msg);

							term.lastTime = term.sentTime;
						}

						if(term.size1024 == ymodemFileReadSize)
						{
							for(int iCount = 0; iCount < term.size1024; iCount++)
							{
								term.modemBuffer[iCount + 3] = bData[iCount];
							}

							//Send File Data
							byte[] bCRCBuffer = term.computeCrc16(term.modemBuffer,3,term.size1024);

							term.modemBuffer[1027] = bCRCBuffer[0];
							term.modemBuffer[1028] = bCRCBuffer[1];

							term.sendBytes(term.packetSizeXm1k,term.modemBuffer);

							TraceLog.log("Trace","STATE -> Y_MODEM_START_SEND_FILE_WAIT_ACK");
							term.ymodemState = 4;
						}
						else if(ymodemFileReadSize > 0)
						{
			    			// last, partial block
							TraceLog.log("YM-Send","ACK - readcount > 0");

			    			// copy file data into the packet
			    			for(int iCount = 0; iCount < ymodemFileReadSize;iCount++)
			    			{
			    				term.modemBuffer[iCount + 3] = bData[iCount];
			    			}
	
		    				// pad the rest of the block with 0x1A
		    				for(int iCount = 0; iCount < (term.size1024-ymodemFileReadSize); iCount++)
		    				{
		    					term.modemBuffer[iCount + 3 + ymodemFileReadSize] = (byte)26;
		    				}

							byte[] bCRCBuffer = term.computeCrc16(term.modemBuffer,3,term.size1024); 

							term.modemBuffer[1027] = bCRCBuffer[0];
							term.modemBuffer[1028] = bCRCBuffer[1];

							term.sendBytes(term.packetSizeXm1k,term.modemBuffer);

							TraceLog.log("Trace","STATE -> Y_MODEM_START_SEND_FILE_WAIT_ACK");
							term.ymodemState = 4;
			    		}
						else if((ymodemFileReadSize == 0) || (ymodemFileReadSize == -1))
						{
							TraceLog.log("YM-Send","ACK - readcount = 0, -1, no data, send EOT");
							TraceLog.log("Trace","STATE -> Y_MODEM_SEND_EOT_PACKET");
							term.ymodemState = 6;
						}

						break;
					case 4:	// Y_MODEM_START_SEND_FILE_WAIT_ACK
					
						switch(term.waitAck(600 * 100))
						{
							case 1: //Get 'ACK'
								TraceLog.log("Trace","ok send next pkt STATE -> Y_MODEM_START_SEND_FILE");
								term.ymodemState = 3;
								break;
							case 3:		//Get 'NAK'
								TraceLog.log("Trace","nak resend pkt STATE -> Y_MODEM_START_SEND_FILE_RESEND");
								// NAKs have no retry limit. Only a missing or other response stops
								// the loop.
								term.modemFailPacketCount++;
								term.ymodemState = 5;
								break;
							default:
								TraceLog.log("Trace","no response, stop transfer");
								bSucc = false;
								break;
						}
						break;
					// Sends the buffer unchanged. This relies on nothing writing modemBuffer
					// between the send in state 3 and this resend.
					case 5:	// Y_MODEM_START_SEND_FILE_RESEND
		   
						//  Resend last 1024 byte data
						term.sendBytes(term.packetSizeXm1k,term.modemBuffer);

						TraceLog.log("Trace","STATE -> Y_MODEM_START_SEND_FILE_WAIT_ACK");
						term.ymodemState = 4;
						break;
					case 6:	// Y_MODEM_SEND_EOT_PACKET
						
						//Send EOT ymodem mode file done packet
						term.sendByte(term.ctrlEot);

						TraceLog.log("Trace","STATE -> Y_MODEM_SEND_EOT_PACKET_WAIT_ACT");
						term.ymodemState = 7;
						break;
					case 7:	// Y_MODEM_SEND_EOT_PACKET_WAIT_ACT
						switch(term.waitAck(100 * 100))
						{
							case 3:	//Get 'NAK', send EOT again
								TraceLog.log("Trace","STATE -> Y_MODEM_SEND_EOT_PACKET");
								term.ymodemState = 6;
								break;
							// After the EOT ACK, the end packet follows whether or not a 'C'
							// arrives.
							case 1: 
								//Get 'ACK'
								switch(term.waitAck(100 * 100))
								{
									case 2:	//Get 'C',ASCII:67
										TraceLog.log("Trace","STATE -> Y_MODEM_SEND_LAST_END_PACKET");
										// fall through
									default:
										term.ymodemState = 8;
										break;
								}
								break;
							default:
								TraceLog.log("Trace","Send EOT pkt but no ack, STATE -> Y_MODEM_SEND_FILE_DONE");
								bSucc = false;
								break;
						}
						break;
					case 8:	// Y_MODEM_SEND_LAST_END_PACKET
					{
						// empty block 0 ends the batch
						term.modemBuffer[0] = term.ctrlSoh;
						term.modemBuffer[1] = 0x00;
						term.modemBuffer[2] = (byte)0xFF;

						for(int iCount = 0;iCount < term.size128; iCount++)
						{
							term.modemBuffer[iCount + 3] = 0x00;
						}

						byte[] bCRCBuffer = term.computeCrc16(term.modemBuffer,3,term.size128);

						term.modemBuffer[131] = bCRCBuffer[0];
						term.modemBuffer[132] = bCRCBuffer[1];

						term.sendBytes(term.packetSizeXmCrc,term.modemBuffer);

						// Wait ACK
						TraceLog.log("Trace","STATE -> Y_MODEM_SEND_LAST_END_PACKET_WAIT_ACK");
						term.ymodemState = 9;
						break;
					}
					case 9:	// Y_MODEM_SEND_LAST_END_PACKET_WAIT_ACK

						switch(term.waitAck(400 * 100))
						{
							case 3:	//Get 'NAK', send the end packet again
								TraceLog.log("Trace","STATE -> Y_MODEM_SEND_LAST_END_PACKET");
								term.ymodemState = 8;
								break;
							case 1:	//Get 'ACK'
								TraceLog.log("Trace","STATE -> Y_MODEM_SEND_FILE_DONE");
								term.ymodemState = 10;
								break;
							// A missing ACK for the end packet still counts as a completed
							// transfer.
							default:
								TraceLog.log("Trace","Send end pkt but no ack, STATE -> Y_MODEM_SEND_FILE_DONE");
								term.ymodemState = 10;		
								break;
						}
						break;
					case 10:	// Y_MODEM_SEND_FILE_COMPLETE

						bSucc = false;
						break;
					default:
						TraceLog.log("Trace","YModem NG CASE!!");
						bSucc = false;
						break;
				}
			}
			
			
			TraceLog.log("Trace","ymodemState:" + term.ymodemState);

			//finish modem mode
			term.transferMode = term.modeAscii;
			term.asciiMode = true;

			// Outcome codes: 2 means complete, 16 means cancelled, 8 means the loop stopped while
			// waiting for a data block ACK, and 99 means any other stop.
			if(10 == term.ymodemState)
			{
				term.transferEndTime = System.currentTimeMillis();

				// Send message
				Message msg = handler.obtainMessage(2);
				handler.sendMessage(msg);
			}
			else
			{
				if(!term.sending)
				{
					Message msg = handler.obtainMessage(16);
					handler.sendMessage(msg);
				}
				else
				{
					if(4 == term.ymodemState)
					{
						Message msg = handler.obtainMessage(8);
						handler.sendMessage(msg);
					}
					else
					{
						Message msg = handler.obtainMessage(term.msgWhatUnhandled);
						handler.sendMessage(msg);
					}
				}
			}
		}
	}
}

/*
 * Runs a framed serial link over a pair of streams, with up to four logical slots multiplexed on
 * one wire. A background thread started by the constructor repeats one pass: read whatever bytes
 * are available and feed them to parseRX, then pick one queued slot message and advance its
 * transmit state machine by a single step. parseRX tracks the current slot from ident bytes, fills
 * per-slot receive buffers, completes link handshakes and hands payloads to registered listeners.
 * Public calls such as link, sendMessage and closeLink only queue messages on a Slot; the comms
 * thread does all stream writes, buffering them in mSerPortBuffer until a flush.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class RawComms {

	//------------------------------------------------------------------------------------
    public interface OnLinkUpListener
    {
        /**
         * Called on the comms thread, under the lock on this, when an ACK arrives for a slot in
         * WaitingOnLink; the slot is already Linked at that point.
         */
        void onLinkUp(byte slotNumber, Protocols protocol);
    }

    //------------------------------------------------------------------------------------
    public interface OnLinkDownListener
    {
        /**
         * Called on the comms thread after a DLE (16) for the slot has been written and flushed;
         * newState is the slot's state after it was set to NoLink.
         */
        void onLinkDown(byte slotNumber, SlotStates newState);
    }

    //------------------------------------------------------------------------------------
    public interface OnDataRXListener
    {
        /**
         * data holds only the body bytes of a received message: the three header bytes, any ETX
         * and the closing byte are left out, and SI bits are already stripped.
         */
        void onDataRX(byte slotNumber, byte sequenceNumber, byte[] data);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Objects
    private ArrayList<OnLinkUpListener> mLinkUpListener = new ArrayList<OnLinkUpListener>();
    /**
     * All three listener lists are changed and iterated under the lock on this, so callbacks run
     * on the comms thread while that lock is held.
     */
    private ArrayList<OnLinkDownListener> mLinkDownListener = new ArrayList<OnLinkDownListener>();
    private ArrayList<OnDataRXListener> mDataRXListener = new ArrayList<OnDataRXListener>();

    private CommsThread mCommsThread;
    private InputStream mInStream;
    private OutputStream mOutStream;

    /**
     * The loop in commsLoop runs while mTimeToDie is false; mThreadDied is set once the loop or
     * the thread's run method ends, and isThreadDied reports it.
     */
    private boolean mTimeToDie, mThreadDied;

    /**
     * Count of bytes waiting in mSerPortBuffer; writeByte resets it to 0 after each write to the
     * stream.
     */
    private int mSerPortOffset;
    private byte mSerPortBuffer[] = new byte[2049];

    /**
     * Holds one chunk of raw received bytes per loop pass; a larger backlog is left in the stream
     * for the next pass.
     */
    private byte mRXBuffer[] = new byte[16384];

    /**
     * Slot index chosen by the last received ident byte (28 to 31); it starts at 0 and carries
     * over between parseRX calls, so a chunk without an ident byte continues the previous slot.
     */
    private byte mCurrentSlot;
    
    /**
     * Entries stay null until link creates them; the transmit pass skips null slots, and most
     * receive cases do nothing for them.
     */
    private Slot mSlots[] = new Slot[4];
    private static final int MaximumSlots = 4;

    /**
     * Each slot alternates between this many receive buffers; nextSlotBuffer switches to the other
     * one whenever a new message opener arrives.
     */
    private static final int MaximumSlotBuffer = 2;

    //------------------------------------------------------------------------------------
    private class CommsThread extends Thread
    {
        public CommsThread()
        {
        }

        /**
         * InterruptedException comes from the 2 ms sleep in commsLoop (for example after
         * disconnect), and IOException from a failed stream write; either way the thread ends with
         * mThreadDied set.
         */
        @Override
        public void run()
        {
            try {
				commsLoop();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
            mThreadDied = true;
        }
    }

    //------------------------------------------------------------------------------------
    public RawComms(InputStream inStream, OutputStream outStream)
    {
    	mInStream = inStream;
    	mOutStream = outStream;
    	// The thread starts reading and writing straight away, so both streams must be open before
    	// construction.
    	mCommsThread = new CommsThread();
    	mCommsThread.start();
    }

    //------------------------------------------------------------------------------------
    public void disconnect()
    {
        // An interrupt during the idle Thread.sleep in commsLoop throws InterruptedException
        // there; if the thread is busy, the interrupt flag stays set and the next sleep throws at
        // once.
        mCommsThread.interrupt();
        try {
			// Gives the comms thread time to reach its next sleep and exit; this method does not
			// wait for the thread to end.
			Thread.sleep(250);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    //------------------------------------------------------------------------------------
    public void setOnLinkUpListener(OnLinkUpListener listener)
    {
        synchronized (this) {
        	mLinkUpListener.add(listener);
        }
    }

    //------------------------------------------------------------------------------------
    public void removeOnLinkUpListener(OnLinkUpListener listener)
    {
    	synchronized (this) {
    		mLinkUpListener.remove(listener);
    	}
    }
    
    //------------------------------------------------------------------------------------
    public void setOnLinkDownListener(OnLinkDownListener listener)
    {
    	synchronized (this) {
    		mLinkDownListener.add(listener);
    	}
    }
    
    //------------------------------------------------------------------------------------
    public void removeOnLinkDownListener(OnLinkDownListener listener)
    {
    	synchronized (this) {
    		mLinkDownListener.remove(listener);
    	}
    }
    
    //------------------------------------------------------------------------------------
    public void setOnDataRXListener(OnDataRXListener listener)
    {
    	synchronized (this) {
    		mDataRXListener.add(listener);
    	}
    }
    
    //------------------------------------------------------------------------------------
    public void removeOnDataRXListener(OnDataRXListener listener)
    {
    	synchronized (this) {
    		mDataRXListener.remove(listener);
    	}
    }
    
    //------------------------------------------------------------------------------------
    private void writeByte(byte data, boolean flush) throws IOException
    {
        // Bytes past the end of the buffer are dropped, but the buffer is flushed the moment it
        // becomes full, so the offset never passes its length.
        if (mSerPortOffset < mSerPortBuffer.length) {
            //add data to port buffer
            mSerPortBuffer[mSerPortOffset] = data;
            mSerPortOffset++;
        }

        // Example: an ACK from the peer is sent as ident, 6, sequence and then 23 with flush true,
        // so all four bytes reach the stream in one write.
        if (flush || mSerPortOffset == mSerPortBuffer.length) {
        	mOutStream.write(mSerPortBuffer, 0, mSerPortOffset);
            mSerPortOffset = 0;
        }
    }
    
    //------------------------------------------------------------------------------------
    //SI must be dealt with positive, add extra control byte to realize negatives
    private void writeSIByte(Slot slot, byte data, boolean flush) throws IOException
    {	
        // localData is the unsigned value 0 to 255, and negativeData is non-zero only when bit 7
        // is set.
        int localData = data & 0x000000FF;
        int negativeData = data & 0x00000080;

        // A byte with bit 7 set must go out raw, so SI mode is closed first with 14; the receiver
        // then stores it unchanged.
        if (negativeData != 0) {
            if (slot.isTXSI()) {
                //write end SI
                writeByte((byte)14, false);
                slot.setTXSI(false);
            }
        }

        // Values below 32 would read as control bytes, so SI mode is opened with 15 and the value
        // is sent with bit 7 set; the receiver strips that bit while SI is on.
        if (localData < 32) {
            if (slot.isTXSI() == false) {
                //write start SI
            	slot.setTXSI(true);
            	writeByte((byte)15, false);
            }
        }

        //only negative numbers in SI mode
        if (negativeData == 0) {
            // While SI is on, every plain byte is sent with bit 7 set. Example: 0x05 with SI off
            // writes 15 and then 0x85; a following 0x41 writes 0xC1; a following 0x90 writes 14
            // and then 0x90.
            if (slot.isTXSI()) {
                //always negative
                localData = (localData | 0x00000080);
            }
        }

        // SI state is stored on the Slot, so it carries over between messages; a 15 or 14 is
        // written only when the mode actually changes.
        writeByte((byte)localData, flush);
    }

    //------------------------------------------------------------------------------------
    private void writeSlotID(byte slotNumber, boolean flush) throws IOException
    {
        // Slot numbers 0 to 3 become ident bytes 28 to 31, the same values parseRX maps back to
        // mCurrentSlot.
        writeByte((byte)(slotNumber + 28), flush);
    }
    
    //------------------------------------------------------------------------------------
    private void commsLoop() throws IOException, InterruptedException
    {
        mThreadDied = false;

        // currentMessage is the one message being sent across loop passes; only one message is in
        // flight on the wire at a time, and its bytes go out one state step per pass.
        SlotMessage currentMessage = null;
        // highestMessage keeps each slot's fetched but unsent message, so a message taken from a
        // slot's queue is not lost while another slot's message is chosen.
        SlotMessage highestMessage[] = new SlotMessage[MaximumSlots];
        SlotSendStates sendState[] = new SlotSendStates[MaximumSlots];
        for(int a = 0; a < MaximumSlots; a++) {
        	sendState[a] = SlotSendStates.Initiator;
        }
        
        // rrCurrentSlot decides ties between equal priorities; -1 means unset, and it is reset to
        // -1 whenever a pass finds nothing to send.
        int rrCurrentSlot = -1;

        //forever comms loop
        while (mTimeToDie == false) {
            //check for data from device

        	try {
            // Reads stop when available() reports no bytes or mRXBuffer is full; a read failure
            // leaves the loop through the break without throwing.
            if (mInStream.available() > 0) {
                int byteCount = 0;
                while (mInStream.available() > 0 &&
                        byteCount < mRXBuffer.length) {
                    mRXBuffer[byteCount] = (byte)mInStream.read();
                    byteCount++;
                }

                if (byteCount > 0 && mSlots != null) {
                    parseRX(mRXBuffer, byteCount);
                }
            }
        	} catch(IOException e) {
        		break;
        	}

        	//Phase 1: no message in progress, pick the highest priority message to transmit
        	if (currentMessage == null) {
        		SlotMessage nextMessage = null;

        		// Phase 1 looks at every slot on each pass, so the choice is made again after each
        		// message ends.
        		for (int a = 0; a < MaximumSlots; a++) {
        			//Can we get another message to transmit?
        			if (highestMessage[a] == null) {
        				// Messages are fetched for WaitingOnLink slots too, so the queued SYN can
        				// go out before the slot is Linked.
        				if (mSlots[a] != null &&
        						(SlotStates.Linked == mSlots[a].getSlotState() ||
        						SlotStates.WaitingOnLink == mSlots[a].getSlotState()))
        				{
        					highestMessage[a] = mSlots[a].fetchMessage();//get new message
        				}
        			}

        			//Compare with current message
        			if (highestMessage[a] != null) {
        				//Is there a message to compare?
        				if (-1 == rrCurrentSlot) {
        					// Example: slots 1 and 2 both hold priority 3 messages with
        					// rrCurrentSlot at 2; slot 1 is chosen first, then slot 2 replaces it
        					// because it matches the round-robin slot.
        					rrCurrentSlot = a; //Set Round Robin slot to first found
        				}

        				// A lower getPriority value wins, and on equal values the earlier slot
        				// keeps the choice unless the later one is the round-robin slot.
        				if (nextMessage == null) {
        					nextMessage = highestMessage[a];
        				}
        				else if (highestMessage[a].getPriority() < nextMessage.getPriority()) {
        					//new message
        					nextMessage = highestMessage[a];
        				}
        				else if (highestMessage[a].getPriority() == nextMessage.getPriority() &&
        						rrCurrentSlot == highestMessage[a].getSlot())
        				{
        					//same Round Robin
        					nextMessage = highestMessage[a];
        				}
        			}
        		}

        		if (nextMessage != null && nextMessage != currentMessage) {
        			//update slot and start transmitting this message
        			if (mSlots[nextMessage.getSlot()] != null) {
        				// The slot ident byte goes out before each message, so every message
        				// states its slot and parseRX can select the slot buffer.
        				writeSlotID(nextMessage.getSlot(), false);
        				currentMessage = nextMessage;
        			}
        		}
        	}

        	if (currentMessage != null) {
        		//Phase2: transmit message
        		byte messageSlot = currentMessage.getSlot();
        		Slot slot = mSlots[messageSlot];
                byte messageID = currentMessage.getMessage();

                // Send state is kept per slot. A data message goes Initiator (ID 1), Sequence,
                // StartMessageBody (2), one Message step per payload byte, EndMessageBody and
                // EndMessage (23). Example on slot 1, sequence 5, payload {0x41, 0x03}: 29, 1, 15,
                // 0x85, 2, 0xC1, 0x83, 23.
                switch (sendState[messageSlot]) {
                    case Initiator: {
                        // Immediate messages consist of the ID byte alone and are flushed at once;
                        // the rest move on to the sequence step.
                        boolean immediate = Slot.isImmediate(messageID);
                        writeByte(messageID, immediate); //message ID
                        if (immediate == false) {
                        	sendState[messageSlot] = SlotSendStates.Sequence;
                        }
                        else {
                            // For a DLE the slot drops to NoLink right after the byte is written,
                            // and the link-down listeners hear about it on this thread.
                            if (16 == messageID) {
                                mSlots[messageSlot].setProtocol(mSlots[messageSlot].getProtocol());
                                mSlots[messageSlot].setSlotState(SlotStates.NoLink);
                               
                                synchronized (this) {
									for(OnLinkDownListener d : mLinkDownListener) {
										d.onLinkDown(messageSlot, mSlots[messageSlot].getSlotState());
									}
								}
                            }
                            
                            // Clearing highestMessage lets Phase 1 fetch this slot's next queued
                            // message on a later pass.
                            highestMessage[messageSlot] = null;  // end of message
                            currentMessage = null;
                        }
                        break;
                    }
                    case Sequence: {
                        // IDs 22 and 26 carry no sequence byte; a SYN (26) goes straight to its
                        // one-byte protocol payload.
                        if(22 == messageID || 26 == messageID) {
                            if (currentMessage.getPayload() != null) {
                            	sendState[messageSlot] = SlotSendStates.Message;
                            } else {
                            	sendState[messageSlot] = SlotSendStates.EndMessage;  //finished
                        	}
                        }
                        
                        else
	                        {
	                        	// The sequence goes through SI coding, so the receiver reads the
	                        	// unsigned value back after stripping bit 7.
	                        	writeSIByte(slot, currentMessage.getSequence(), false);  // sequence id
	
	                        	if (21 == messageID) {
	                        		if (currentMessage.getPayload() != null) {
	                        			sendState[messageSlot] = SlotSendStates.Message;
	                        		} else {
	                        			sendState[messageSlot] = SlotSendStates.EndMessage;  //finished
	                        		}
	                        	}
	                        	else if (6 == messageID) {
	                        		sendState[messageSlot] = SlotSendStates.Message;
	                        	}
	                        	else if (1 == messageID) {
	                        		sendState[messageSlot] = SlotSendStates.StartMessageBody;
	                        	}
	                        }
                        break;
                    }
                    case StartMessageBody: {
                        // STX (2) opens the body of a data message; parseRX on the peer accepts it
                        // only right after an SOH.
                        writeByte((byte)2, false);
                        if (currentMessage.getPayload() != null) {
                        	sendState[messageSlot] = SlotSendStates.Message;
                        } else {
                        	sendState[messageSlot] = SlotSendStates.EndMessageBody; //finished
                    	}
                        
                        break;
                    }
                    case Message: {
                        // Exactly one payload byte is written per pass, and getOutPtr records
                        // progress across passes.
                        boolean finished = true;
                        if (currentMessage.getPayload() != null) {
                            if (currentMessage.getOutPtr() < currentMessage.getPayload().length) {
                                finished = false;
                            }
                        }

                        if (finished == false) {
                            writeSIByte(slot, currentMessage.getPayload()[currentMessage.getOutPtr()], false);  // message byte
                            currentMessage.setOutPtr(currentMessage.getOutPtr()+1);  // next byte
                            // Once outPtr reaches the payload length, the state moves on without
                            // an extra pass.
                            if (currentMessage.getOutPtr() >= currentMessage.getPayload().length) {
                                finished = true;  // end of message
                            }
                        }

                        if (finished) {
                        	sendState[messageSlot] = SlotSendStates.EndMessageBody;  //finished
                        }
                        
                        break;
                    }
                    case EndMessageBody:
                    case CRC: {
                        // Both states write nothing and only step to EndMessage, so no ETX or
                        // checksum byte comes before the closing byte.
                        sendState[messageSlot] = SlotSendStates.EndMessage;
                        break;
                    }
                    // The closing 23 is written with flush true, so a whole framed message reaches
                    // the stream in one write unless the buffer filled earlier.
                    default: {
                    	// end message
                        writeByte((byte)23, true);  //flush
                        sendState[messageSlot] = SlotSendStates.Initiator;
             
                        // Round-robin moves forward only when the slot that held the round-robin
                        // turn finishes a message. Example: rrCurrentSlot 3 becomes 0 after slot 3
                        // finishes.
                        if (rrCurrentSlot == messageSlot) {
                            rrCurrentSlot++;
                            rrCurrentSlot = rrCurrentSlot % MaximumSlots;
                        }

                        highestMessage[messageSlot] = null;
                        currentMessage = null;
                        
                        break;
                    }
                }
            } else {
            	// Sleeping only when idle keeps the loop from spinning; this sleep is also where
            	// an interrupt from disconnect ends the thread.
            	Thread.sleep(2); // 2 ms delay
            	
            	rrCurrentSlot = -1;
            }
        }

        mThreadDied = true;

        //thread terminated by app
    }

    //------------------------------------------------------------------------------------
    public int getTXMessageCount(byte slotNumber)
    {
        int count = 0;

        // Out-of-range or uncreated slots report 0.
        if (slotNumber < MaximumSlots) {
            if (mSlots[slotNumber] != null) {
                count = mSlots[slotNumber].getTXMessageCount();
            }
        }

        return count;
    }

    //------------------------------------------------------------------------------------
    private boolean loadSlotByte(SlotBuffer slotBuffer, byte data)
    {
        boolean endOfMessage = false;

        // When the buffer is full, further bytes are dropped and the return value is true.
        if (slotBuffer.getInPtr() < slotBuffer.getBuffer().length) {
            slotBuffer.getBuffer()[slotBuffer.getInPtr()] = data;
            slotBuffer.setInPtr(slotBuffer.getInPtr()+1);
        }

        if (slotBuffer.getInPtr() >= slotBuffer.getBuffer().length) {
            endOfMessage = true;
        }

        return endOfMessage;
    }


    //------------------------------------------------------------------------------------
    private void nextSlotBuffer(Slot slot)
    {
        // Toggles between buffers 0 and 1 and clears the new one; an endOfMessage of 0 means no
        // ETX was seen.
        slot.setBuffer((slot.getBuffer()+1) % MaximumSlotBuffer);
        slot.getRXBuffers()[slot.getBuffer()].setInPtr(0);
        slot.getRXBuffers()[slot.getBuffer()].setEndOfMessage(0);
    }
    
    //------------------------------------------------------------------------------------
    private boolean parseSOH(Slot slot, byte data)
    {
        boolean messageFinished = false;

        if (slot != null) {
            // RX state 1 marks a data message. SOH is kept at index 0, so the received sequence
            // lands at index 1 and STX at index 2.
            slot.setRXState((byte)1);
            nextSlotBuffer(slot);  // SOH starts new message, switch buffers
            loadSlotByte(slot.getRXBuffers()[slot.getBuffer()], data);  // SOH is first data in message
            slot.setLastControl(1);
        }
       
        return messageFinished;
    }

    //------------------------------------------------------------------------------------
    public boolean link(byte slotNumber, Protocols protocol)
    {
        boolean linked = false;

        // Any slotNumber below 4 returns true; the link is only complete once the peer's ACK
        // arrives in parseRX.
        if (slotNumber < MaximumSlots) {
            if (mSlots[slotNumber] == null) {
                mSlots[slotNumber] = new Slot(slotNumber, protocol); //create slot with selected protocol
            }
            else {
                mSlots[slotNumber].setProtocol(protocol);  // Change to this protocol
            }

            // The SYN is queued and the slot is put into WaitingOnLink, which also lets the
            // transmit pass fetch messages for it.
            sendSYN(slotNumber, protocol);  // Attempt to link with this protocol
            linked = true;
        }

        return linked;
    }

    //------------------------------------------------------------------------------------
    private boolean slotLinked(Slot slot)
    {
        boolean linked = false;

        if (slot != null) {
            // Receive cases that need an established link check this helper; WaitingOnLink and
            // NoLink count as not linked.
            if (SlotStates.Linked == slot.getSlotState()) {
                linked = true;
            }
        }

        return linked;
    }
    
    //------------------------------------------------------------------------------------
    private void parseRX(byte[] rxBuffer, int size)
    {
        // One timestamp serves the whole chunk and is handed to msgAcked for each ACK or NAK in
        // it.
        long ticks = SystemClock.elapsedRealtime();
        
        int data, previousByte=0;
        Slot slot;
        SlotBuffer rxBuffer2;
       
        for (int a = 0; a<size; a++) {
        	 // Masking with 0xFF makes bytes 0x80 to 0xFF come out as 128 to 255, so the case
        	 // labels and the data < 32 test see unsigned values.
        	 data = rxBuffer[a] & 0x00FF;

             //record character until a closing byte is seen
             if (4 != previousByte && 23 != previousByte) {
                 previousByte = data;
             }

             // The slot is looked up again for every byte because an ident byte earlier in the
             // same chunk may have changed mCurrentSlot.
             slot = mSlots[mCurrentSlot];  // Establish buffer to fill throughout receive
             
             switch (data) {
                 case 14:
                 case 15: {  // Set or clear coded integer mode
                     if (slot != null) {
                         // 15 turns RX SI mode on and 14 turns it off; the default case then
                         // strips bit 7 from data bytes while it is on.
                         slot.setRXSI(15 == data);
                     }

                     break;
                 }
                 case 24: {
                     // Byte 24 on a linked slot discards what the current buffer has collected so
                     // far.
                     if (slotLinked(slot)) {
                         slot.setRXState((byte)24);
                         slot.getRXBuffers()[slot.getBuffer()].setInPtr(0);
                         slot.setLastControl(24);
                     }
                     else {
                         // For an unlinked slot the NAK with code 38 is queued on that slot, and
                         // the transmit pass sends it once the slot is in a sending state.
                         sendNAK(mCurrentSlot, (byte)0x00, (byte)38);	// No Link Reject
                     }
                     break;
                 }
                 case 1: {
                     parseSOH(slot, (byte)data);
                     break;
                 }
                 case 2: {
                     if (slotLinked(slot)) {
                         rxBuffer2 = slot.getRXBuffers()[slot.getBuffer()];

	                   //Only valid if SOH only previous instruction
	                   if (1 == slot.getLastControl()) {
	                       // STX is stored only when SOH was the last control byte; an STX out of
	                       // that order is dropped.
	                       loadSlotByte(rxBuffer2, (byte)data);
	                       slot.setLastControl(2);
	                   }
                     }
                     else {
                         sendNAK(mCurrentSlot, (byte)0x00, (byte)38);	// No Link Reject
                     }
                     break;
                     
                 }
                 case 3: {
                     if (slotLinked(slot)) {
                         //Only valid if message body was started
                         if (2 == slot.getLastControl()) {
                             rxBuffer2 = slot.getRXBuffers()[slot.getBuffer()];
                             // The ETX position is recorded as the body end, so bytes after ETX
                             // are left out of the payload.
                             rxBuffer2.setEndOfMessage(rxBuffer2.getInPtr());
                             loadSlotByte(rxBuffer2, (byte)data);
                             slot.setLastControl(3);
                         }
                     }
                     else {
                         sendNAK(mCurrentSlot, (byte)0x00, (byte)38);	// No Link Reject
                     }

                     break;
                     
                 }
                 case 4:
                 case 23: {
                     if (slot != null) {
                         // A data message (state 1) is accepted only after STX or ETX; an ACK or
                         // NAK only when its opener was the last control byte. Anything else just
                         // resets the buffer.
                         rxBuffer2 = slot.getRXBuffers()[slot.getBuffer()];

                         //A message must have its body closed, a reply must follow its opening byte
                         if ((1 != slot.getRXState() || 2 == slot.getLastControl() || 3 == slot.getLastControl())
                                 && (1 == slot.getRXState() || 6 == slot.getLastControl()
                                 || 21 == slot.getLastControl() || 22 == slot.getLastControl()
                                 || 26 == slot.getLastControl())) {
				
                		   if (1 == slot.getRXState()) {
                               // Without an ETX, endOfMessage is still 0 from nextSlotBuffer, so
                               // everything collected counts. Example: SOH, seq, STX, 0x41, 0x03
                               // gives inPtr 5, so len becomes 2.
                               int len = (rxBuffer2.getEndOfMessage() == 0) ? rxBuffer2.getInPtr() : rxBuffer2.getEndOfMessage();
			
							// A message with no body bytes (len 3 or less) notifies no listener.
							if (len > 3) {
								len -= 3; // skip the 3 header bytes
								byte[] payload = new byte[len];
								System.arraycopy(rxBuffer2.getBuffer(), 3, payload, 0, len);
								
								 synchronized (this) {
									for(OnDataRXListener d : mDataRXListener) {
										d.onDataRX(slot.getSlot(), slot.getRXSequence(),payload);
									}
								}
							}
                        }
                        else if (6 == slot.getRXState())
                        {
                            // An ACK during WaitingOnLink completes the handshake begun by the SYN
                            // from link; msgAckAll then runs on the slot's queue.
                            if (SlotStates.WaitingOnLink == slot.getSlotState()) {
                                //handshake complete, mark slot as active
                                slot.setSlotState(SlotStates.Linked);
  
                                synchronized (this) {
     								for(OnLinkUpListener d : mLinkUpListener) {
     									d.onLinkUp(slot.getSlot(), slot.getProtocol());
     								}
     							}
                                // Both the ACK and the NAK paths below pass the sequence from the
                                // byte after the opener to msgAcked.
                                slot.msgAckAll();
                            }
                            else {
                                //normal mode, process ack code
                                slot.msgAcked(ticks, slot.getRXSequence());
                            }
                        }
                        else if (21 == slot.getRXState())
                        {
                            // A NAK answering the SYN puts the slot back to NoLink, so the
                            // transmit pass stops fetching its messages.
                            if (SlotStates.WaitingOnLink == slot.getSlotState()) {
                                //Protocol incorrect at remote end, don't set slot to link
                                slot.setSlotState(SlotStates.NoLink);
                            }
                            else {
                                //normal mode, process nak code
                                slot.msgAcked(ticks, slot.getRXSequence());
                            }
                        }
                    }

                    // Resetting inPtr and storing the closing byte as last control means a later
                    // stray STX or ETX is ignored until the next SOH.
                    rxBuffer2.setInPtr(0);
                    slot.setLastControl(data);
                }
                else {
                    sendNAK(mCurrentSlot, (byte)0x00, (byte)38);	// No Link Reject
                }
                break;
            }
            case 6:
            case 21: {
                if (slot != null) {
                    // ACK and NAK each start a fresh buffer with the opener at index 0, so the
                    // next data byte is taken as the sequence.
                    nextSlotBuffer(slot);  // starts new message, switch buffers

                    rxBuffer2 = slot.getRXBuffers()[slot.getBuffer()];
                    loadSlotByte(rxBuffer2, (byte)data);

                    slot.setRXState((byte)data);
                    slot.setLastControl(data);
                }

                break;
            }
            case 5:
            case 7: {
                // Bytes 5 and 7 are consumed without any change.
                break;
            }
            case 28: {  // Slot 1
                // Ident bytes switch the receive slot for all following bytes, including those in
                // later chunks.
                mCurrentSlot = 0;
                break;
            }
            case 29: {  // Slot 2
            	mCurrentSlot = 1;  // Slot Ident
            	break;
            }
            case 30: {  // Slot 3
                mCurrentSlot = 2;  // Slot Ident
                break;
            }
            case 31: {  // Slot 4
                mCurrentSlot = 3;  // Slot Ident
                break;
            }
            case 16: {
                // A received DLE queues a DLE back on the same slot; when it is sent, the transmit
                // state machine sets the slot to NoLink.
                closeLink(mCurrentSlot);
                break;
            }

            default: {
                // Other values below 32 are skipped.
                if (data < 32) {
                    //other control bytes are ignored
                    break;
                }

                if (slot != null) {
                    if (slot.isRXSI()) {
                        // Only bit 7 is cleared, undoing the SI coding of writeSIByte.
                        data = data & 0x0000007F;  //strip SI bit
                    }

                    rxBuffer2 = slot.getRXBuffers()[slot.getBuffer()];
                    // inPtr 1 means only the opener is stored, so this byte is the sequence
                    // number; it is stored as well, which is why payloads start at index 3.
                    if (1 == rxBuffer2.getInPtr()) {
                        //is first byte after message opcode
                        slot.setRXSequence((byte)data);
                    }

                    loadSlotByte(rxBuffer2, (byte)data);
                }
                else {
                    //send NAK No Link Reject
                	sendNAK(mCurrentSlot, (byte)0x00, (byte)38);
                }

                break;
            }
        }
      } //overall for loop
    }

    //------------------------------------------------------------------------------------
    private void sendNAK(byte slotNumber, byte sequenceNumber, byte err)
    {
        if (mSlots[slotNumber] != null) {
            // The error code is the single payload byte, and the sequence argument is passed as
            // given.
            SlotMessage message = new SlotMessage(slotNumber, (byte)21, sequenceNumber, (byte)-1, 1);
            message.getPayload()[0] = err;
            
            mSlots[slotNumber].addTXMessage(message);
        }
    }

    //------------------------------------------------------------------------------------
    private void sendSYN(byte slotNumber, Protocols protocol)
    {
        if (mSlots[slotNumber] != null) {
            // The single payload byte carries the protocol id, which the transmit pass sends after
            // ID 26 without a sequence byte.
            SlotMessage message = new SlotMessage(slotNumber, (byte)26, (byte)0, (byte)-1, 1);

            message.getPayload()[0] = ProtocolsEnum.getId(protocol);
            // The state is set before queuing, so the transmit pass can fetch the SYN even if the
            // slot was NoLink.
            mSlots[slotNumber].setSlotState(SlotStates.WaitingOnLink);  // wait for acknowledge of SYN

            mSlots[slotNumber].addTXMessage(message);
        }
    }

    //------------------------------------------------------------------------------------
    public boolean closeLink(byte slotNumber)
    {
        boolean linkClosed = false;

        if (slotNumber < MaximumSlots) {
            if (mSlots[slotNumber] != null) {
                sendDLE(slotNumber);  // Active slot so attempt to close
            }

            // Returns true for any slotNumber below 4, even when no slot exists and nothing is
            // queued.
            linkClosed = true;
        }

        return linkClosed;
    }

    //------------------------------------------------------------------------------------
    private void sendDLE(byte slotNumber)
    {
        if (mSlots[slotNumber] != null) {
            // A DLE has an empty payload, and the transmit pass sends it as an immediate message.
            SlotMessage message = new SlotMessage(slotNumber, (byte)16, (byte)0, (byte)-1, 0);
            mSlots[slotNumber].addTXMessage(message);
        }
    }
    
    //------------------------------------------------------------------------------------
	private boolean sendMessage(byte slotNumber, byte[] payload)
    {
        boolean messageSent = false;

        //transmit message
        if (payload.length > 0) {
           
            // Each data message takes the slot's current TX sequence, and the arraycopy below
            // fills a payload sized to match.
            SlotMessage message = new SlotMessage(slotNumber, (byte)1, mSlots[slotNumber].getTXSequence(), (byte)-1, (int)payload.length);

            // The sequence is a byte, so it wraps from 127 to -128; writeSIByte then sends it raw
            // with bit 7 set.
            mSlots[slotNumber].setTXSequence((byte)(mSlots[slotNumber].getTXSequence()+1)); // advance TX sequence
            
            System.arraycopy(payload, 0, message.getPayload(), 0, payload.length);
            mSlots[slotNumber].addTXMessage(message);

            messageSent = true;
        }

        return messageSent;
    }

    //------------------------------------------------------------------------------------
    public boolean sendMessage(byte slotNumber, Message msg)
    {
        boolean messageSent = false;

        // Messages are queued only for an existing, Linked slot; otherwise false is returned, and
        // an empty payload also returns false.
        if (mSlots[slotNumber] != null) {
                //check if slot Linked
            
            if (	SlotStates.Linked == mSlots[slotNumber].getSlotState()) {
                //Send message to comms thread
                messageSent = sendMessage(slotNumber, msg.getBytes());
            }
        //else, do not attempt send on invalid slot
    	}

        return messageSent;
    }

    //------------------------------------------------------------------------------------
    public boolean isThreadDied()
    {
        // Reports whether commsLoop or the thread's run method has ended, after an interrupt, a
        // read error or a write error.
        return mThreadDied;
    }

}

/*
 * Collects the numeric protocol constants: batch and remote-variable operation codes,
 * remote-variable type and size masks, link control bytes, slot bytes and NAK reason codes.
 * Operation codes are shorts, and link-level values are bytes. Byte constants at or above 0x80 are
 * negative once cast to a Java byte, so 0x80 is -128 and 0xFF is -1. A byte read as an unsigned
 * int has to be cast or masked with 0xFF before it will compare equal to these.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * Contains protocol constants
 */
public class Codes 
{
	// Batch operations
	public static final short BatchListStart			=  16;
	/**
	 * Batch operation codes run in steps of one from 16 through 28.
	 */
	public static final short BatchListNext				=  17;
	public static final short BatchOpen					=  18;
	public static final short BatchFetchFirst			=  19;
	public static final short BatchFetchNext			=  20;
	public static final short BatchFetchEnd				=  21;
	public static final short BatchRename				=  22;
	public static final short BatchCopy					=  23;
	public static final short BatchDelete				=  24;
	public static final short BatchFetchDataFirst		=  25;
	public static final short BatchFetchDataNext		=  26;
	public static final short BatchFetchDataEnd			=  27;
	public static final short BatchFetchDataStats		=  28;

	
	// Remote variable operations
	public static final short RemoteVariableGet			=  35;
	/**
	 * Remote variable operations use codes 35 to 37.
	 */
	public static final short RemoteVariableSet			=  36;
	public static final short RemoteVariables			=  37;

	// Codes for remote variable requests and responses
	public static final short RemoteVariableTypeMask	=  0x3F00;

	/**
	 * A remote variable code keeps its type in bits 8 to 13 and a size in the low byte. For
	 * 0x0304, 0x0304 & RemoteVariableTypeMask gives 0x0300, the string type, and 0x0304 &
	 * RemoteVariableSizeMask gives 4.
	 */
	public static final short RemoteVariableTypeInteger	=  0x0100;
	public static final short RemoteVariableTypeBoolean	=  0x0200;
	public static final short RemoteVariableTypeString	=  0x0300;
	public static final short RemoteVariableTypeStringDesc =  0x0400;
	public static final short RemoteVariableTypeStringNull = 0x0500;
	public static final short RemoteVariableTypeList	=  0x0800;
	public static final short RemoteVariableTypeByteArray =  0x0900;
	public static final short RemoteVariableTypeFloat	   = 0x0A00;
	public static final short RemoteVariableTypeStructure  = 0x0600;
	public static final short RemoteVariableTypeVariable   = 0x0700;
	public static final short RemoteVariableSizeMask		= 0x00FF;

	// Codes relating 'MessageTypeXxx'
	public static final byte MessageStartOfMessage = (byte)0x01;
	/**
	 * Single-byte link control values; the set is not in numeric order, and MessageCloseLink is
	 * 0x10.
	 */
	public static final byte MessageStartOfMessageBody = (byte)0x02;
	public static final byte MessageEndOfMessageBody= (byte)0x03;
	public static final byte MessageEndOfTransmission= (byte)0x04;
	public static final byte MessagePingResponseExpected = (byte)0x05;
	public static final byte MessageAck				= (byte)0x06;
	public static final byte MessagePing			= (byte)0x07;
	public static final byte MessageShiftOut		= (byte)0x0E;
	public static final byte MessageShiftIn			= (byte)0x0F;
	public static final byte MessageNak				= (byte)0x15;
	public static final byte MessageSync			= (byte)0x16;
	public static final byte MessageEndOfMessage	= (byte)0x17;
	public static final byte MessageCancel			= (byte)0x18;
	public static final byte MessageSyncOverride	= (byte)0x1A;
	public static final byte MessageCloseLink		= (byte)0x10;
	
	public static final byte MessageOffset			= (byte)0x03;
	public static final byte SequenceOffset			= (byte)0x01;
	

	/**
	 * NullSlot is 0xFF, which is -1 as a Java byte. The four slot values 0x1C to 0x1F are
	 * consecutive.
	 */
	public static final byte NullSlot				= (byte)0xFF;
	public static final byte Slot0					= (byte)0x1C;
	public static final byte Slot1					= (byte)0x1D;
	public static final byte Slot2					= (byte)0x1E;
	public static final byte Slot3					= (byte)0x1F;
	
	// Response in the link states
	
	public static final byte MessageNAKRetransmitFlag	= (byte)0x80; // Resend flag
	/**
	 * The retransmit flag uses only bit 7, and each reason code from 0x20 to 0x27 fits in the low
	 * seven bits, so a flag and a reason can be combined without overlap: 0x80 | 0x25 gives 0xA5.
	 * MessageNAKNoError is 0x7F, all seven low bits set.
	 */
	public static final byte MessageNAKNoError		= (byte)0x7F; // no error
	public static final byte MessageNAKNoInterest	= (byte)0x20; // response not expected
	public static final byte MessageNAKInUse		= (byte)0x21; // module busy on other channel
	public static final byte MessageNAKNoRoom		= (byte)0x22; // link busy 
	public static final byte MessageNAKRCError		= (byte)0x23; // general remote control error
	public static final byte MessageNAKTimeout		= (byte)0X24; // timeout error in link
	public static final byte MessageNAKOutOfSequence= (byte)0x25; // data from message not in sequence
	public static final byte MessageNAKNoLink		= (byte)0X26; // no link exists
	public static final byte MessageNAKMsgFormat	= (byte)0X27; // data formatting error
	

	
}

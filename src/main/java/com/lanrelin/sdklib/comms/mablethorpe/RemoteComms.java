package com.lanrelin.sdklib.comms.mablethorpe;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/** This class implements the client side of the remote control protocol. */
public class RemoteComms
{
    private RawComms mRawComms;
    private byte mSlot;
    /**
     * Shared by every request: each call resets it before sending and a listener sets it when the
     * reply or link event arrives, so only one request may be outstanding at a time.
     */
    private AutoResetEvent mHandle = new AutoResetEvent(false);

    /**
     * Filled by the receive listener from a list reply, then handed out and cleared by
     * getVariables.
     */
    private ArrayList<Variable> mItems;
    /**
     * Last value decoded by the receive listener; getVariable returns whatever it holds when the
     * wait ends.
     */
    private Object mValue;

    /**
     * Creates a new instance of the class, this just caches the slot details and doesn't setup the
     * protocol yet.
     *
     * @param rawComms - Comms implementation
     * @param slot     - Slot on which the protocol will run
     * @see link
     */
    public RemoteComms(RawComms rawComms, byte slot)
    {
        mRawComms = rawComms;
        mSlot = slot;
    }

    /**
     * When this function is called we setup all our event handler and try to link the protocol on
     * the specified slot. This function waits up to five seconds for the link to come up. A
     * RuntimeException is thrown if the wait is interrupted.
     *
     * @see closeLink
     */
    public void link()
    {
        // Reset before the link request so an earlier set cannot end this wait before the link
        // event.
        mHandle.reset();
        // Listeners are registered before linking so a link-up that arrives at once is not missed.
        mRawComms.setOnLinkUpListener(mLinkUpListener);
        mRawComms.setOnLinkDownListener(mLinkDownListener);
        mRawComms.setOnDataRXListener(mDataRXListener);
        mRawComms.link(mSlot, Protocols.RemoteControl);
        try
        {
            mHandle.waitOne(5000);
        }
        catch(InterruptedException ignored)
        {
            throw new RuntimeException("link timeout");
        }
    }

    /**
     * Called to close the link on our slot. This function waits up to five seconds for the link
     * to go down. A RuntimeException is thrown if the wait is interrupted.
     *
     * @see link
     */
    public void closeLink()
    {
        // Reset first; the link-down listener sets the handle when the slot closes.
        mHandle.reset();
        mRawComms.closeLink(mSlot);
        try
        {
            mHandle.waitOne(5000);
        }
        catch(InterruptedException ignored)
        {
            throw new RuntimeException("closeLink timeout");
        }

        // Listeners are removed only after the wait, since the link-down listener is what releases
        // it.
        mRawComms.removeOnLinkUpListener(mLinkUpListener);
        mRawComms.removeOnLinkDownListener(mLinkDownListener);
        mRawComms.removeOnDataRXListener(mDataRXListener);
    }

    /**
     * If our slot is linked we can call this function to get a list of all the variables that are
     * available on the remotely connected machine. The response is wrapped in an
     * ArrayList of Variable to make it easier to use.
     *
     * @return ArrayList of Variable containing all the variable names and types from the remotly
     * connected machine.
     * @see getVariable
     * @see setVariable
     */
    public ArrayList<Variable> getVariables()
    {
        mHandle.reset();
        RemoteControlDescriptionMessage descMsg = new RemoteControlDescriptionMessage();
        // Writes the single character "*" followed by a NUL into the name field; with a 16-byte
        // field, index 1 is always in range.
        for(int i = 0; i < descMsg.getData().length && i < "*".length(); i++)
        {
            descMsg.getData()[i] = (byte) "*".charAt(i);
            descMsg.getData()[i + 1] = (byte) 0;
        }
        // Message 35 is also what getVariable sends; the listener tells a list reply from a value
        // reply by the 0x0800 kind bits.
        descMsg.setMsg((short) 35);
        mRawComms.sendMessage(mSlot, descMsg);

        try
        {
            mHandle.waitOne(5000);
        }
        catch(InterruptedException ignored)
        {
            throw new RuntimeException("getVariables timeout");
        }

        synchronized(this)
        {
            // Hand the list over and clear it so a later call does not return the same list again;
            // the result is null if no list reply arrived since the last call.
            ArrayList<Variable> ret = mItems;
            mItems = null;
            return ret;
        }
    }

    /**
     *Wrapper for getVariable, this is a generic function that will return the value of any
     * variable that can be represented by an int. This means int, short, char and any Bit/Byte
     * field. If the returned value is not a Number a ClassCastException is thrown.
     *
     * @param variable - Variable object as returned from getVariables.
     * @return Value of the variable as an int.
     * @see getVariable
     * @see getVariables
     * @see setVariable
     */
    public int getIntVariable(Variable variable)
    {
        // A null value, from a too-short or unknown reply, makes intValue throw
        // NullPointerException. Byte and Short values widen with their sign kept.
        return ((Number) getVariable(variable)).intValue();
    }

    /**
     * Gets the value of the specified variable. This will return in the correct type for the value
     * selected. One exception worth noting is that char arrays of type SZ will be returned as a
     * java String that keeps the terminating NULL character instead of being truncated before it.
     * This waits up to five seconds for a response. A RuntimeException is thrown if the wait is
     * interrupted.
     *
     * @param variable - Variable object as returned from getVariables.
     * @return Value of the variable, the object will be of the correct type for the type received
     * from the machine.
     * @see getVariables
     * @see getIntVariable
     * @see setVariable
     */
    public Object getVariable(Variable variable)
    {
        mHandle.reset();
        mValue = null;
        RemoteControlDescriptionMessage descMsg = new RemoteControlDescriptionMessage();
        // Copies at most 16 name characters, keeping only the low byte of each. A NUL is written
        // after every character so the last one terminates the name; a name of 16 or more
        // characters has no terminator.
        for(int i = 0; i < descMsg.getData().length && i < variable.getName().length(); i++)
        {
            descMsg.getData()[i] = (byte) variable.getName().charAt(i);
            if(i + 1 < descMsg.getData().length)
            {
                descMsg.getData()[i + 1] = (byte) 0;
            }
        }
        descMsg.setMsg((short) 35);
        mRawComms.sendMessage(mSlot, descMsg);

        try
        {
            mHandle.waitOne(5000);
        }
        catch(InterruptedException ignored)
        {
            throw new RuntimeException("getVariable timeout");
        }

        return mValue;
    }

    /**
     * Sends the passed value to our connected remote machine and will set the variable passed with
     * it's new value. Integer variables are sent little endian in the size given by their type,
     * any other type gets the value as a NULL terminated string. This function waits up to five
     * seconds for confirmation from the machine. A RuntimeException is thrown if the wait is
     * interrupted.
     *
     * @param variable - Variable object as returned from getVariables.
     * @param value    - Value to set.
     * @see setVariable
     * @see getVariables
     * @see getVariable
     * @see getIntVariable
     */
    public void setVariable(Variable variable, int value)
    {
        mHandle.reset();
        RemoteControlValueMessage setMsg = new RemoteControlValueMessage();
        // The name is copied the same way as in getVariable.
        for(int i = 0; i < setMsg.getData().length && i < variable.getName().length(); i++)
        {
            setMsg.getData()[i] = (byte) variable.getName().charAt(i);
            if(i + 1 < setMsg.getData().length)
            {
                setMsg.getData()[i + 1] = 0;
            }
        }
        setMsg.setMsg((short) 36);

        // The low byte of the type is the value size in bytes, and bits 0x3f00 give the kind, with
        // 0x0100 marking an integer. The top two bits are ignored.
        short size = (short) (variable.getVarType() & 0xff);
        if(0x0100 == (short) (variable.getVarType() & 0x3f00))
        {
            // Widened to long with the sign kept, so -1 written at size 8 becomes eight 0xFF
            // bytes.
            long tmpVal = value;
            setMsg.setValueSize(size);
            // Little endian: 0x1234 at size 2 gives value[0] = 0x34 and value[1] = 0x12. Higher
            // bytes are dropped when the value does not fit, and any size other than 1, 2, 4 or 8
            // leaves the value all zero.
            switch(size)
            {
                case 1:
                    setMsg.getValue()[size - 1] = (byte) ((tmpVal) & 0xff);
                    break;

                case 2:
                    setMsg.getValue()[size - 1] = (byte) ((tmpVal >> 8) & 0xff);
                    setMsg.getValue()[size - 2] = (byte) ((tmpVal) & 0xff);
                    break;

                case 4:
                    setMsg.getValue()[size - 1] = (byte) ((tmpVal >> 24) & 0xff);
                    setMsg.getValue()[size - 2] = (byte) ((tmpVal >> 16) & 0xff);
                    setMsg.getValue()[size - 3] = (byte) ((tmpVal >> 8) & 0xff);
                    setMsg.getValue()[size - 4] = (byte) ((tmpVal) & 0xff);
                    break;

                case 8:
                    setMsg.getValue()[size - 1] = (byte) ((tmpVal >> 56) & 0xff);
                    setMsg.getValue()[size - 2] = (byte) ((tmpVal >> 48) & 0xff);
                    setMsg.getValue()[size - 3] = (byte) ((tmpVal >> 40) & 0xff);
                    setMsg.getValue()[size - 4] = (byte) ((tmpVal >> 32) & 0xff);
                    setMsg.getValue()[size - 5] = (byte) ((tmpVal >> 24) & 0xff);
                    setMsg.getValue()[size - 6] = (byte) ((tmpVal >> 16) & 0xff);
                    setMsg.getValue()[size - 7] = (byte) ((tmpVal >> 8) & 0xff);
                    setMsg.getValue()[size - 8] = (byte) ((tmpVal) & 0xff);
                    break;
            }
        }
        else
        {
            // Non-integer kinds get decimal text plus a NUL, so 42 is sent as '4', '2', 0 with a
            // value size of 3.
            String string = String.valueOf(value);

            setMsg.setValueSize(string.length() + 1);
            for(int i = 0; i < string.length() + 1; i++)
            {
                if(i >= string.length())
                {
                    setMsg.getValue()[i] = 0;
                }
                else
                {
                    setMsg.getValue()[i] = (byte) string.charAt(i);
                }
            }
        }

        mRawComms.sendMessage(mSlot, setMsg);
        try
        {
            mHandle.waitOne(5000);
        }
        catch(InterruptedException ignored)
        {
            throw new RuntimeException("setVariables timeout");
        }
    }

    /**
     * Sets a variable from a String. Integer variables get the String parsed as a long and sent
     * little endian in the size given by their type, any other type gets the String sent NULL
     * terminated. This waits up to five seconds for a reply from the remote machine. A
     * RuntimeException is thrown if the wait is interrupted.
     * @param variable - Variable object as returned from getVariables.
     * @param value    - Value to set in the form of a String.
     * @see setVariable
     * @see getVariables
     * @see getVariable
     * @see getIntVariable
     */
    public void setVariable(Variable variable, String value)
    {
        mHandle.reset();
        RemoteControlValueMessage setMsg = new RemoteControlValueMessage();
        for(int i = 0; i < setMsg.getData().length && i < variable.getName().length(); i++)
        {
            setMsg.getData()[i] = (byte) variable.getName().charAt(i);
            if(i + 1 < setMsg.getData().length)
            {
                setMsg.getData()[i + 1] = 0;
            }
        }
        setMsg.setMsg((short) 36);

        short size = (short) (variable.getVarType() & 0xff);
        if(0x0100 == (short) (variable.getVarType() & 0x3f00))
        {
            // Long.valueOf throws NumberFormatException on non-numeric text before anything is
            // sent. Only the low size bytes are kept, so "300" at size 1 is sent as 0x2C.
            long tmpVal = Long.valueOf(value);
            setMsg.setValueSize(size);
            switch(size)
            {
                case 1:
                    setMsg.getValue()[size - 1] = (byte) ((tmpVal) & 0xff);
                    break;

                case 2:
                    setMsg.getValue()[size - 1] = (byte) ((tmpVal >> 8) & 0xff);
                    setMsg.getValue()[size - 2] = (byte) ((tmpVal) & 0xff);
                    break;

                case 4:
                    setMsg.getValue()[size - 1] = (byte) ((tmpVal >> 24) & 0xff);
                    setMsg.getValue()[size - 2] = (byte) ((tmpVal >> 16) & 0xff);
                    setMsg.getValue()[size - 3] = (byte) ((tmpVal >> 8) & 0xff);
                    setMsg.getValue()[size - 4] = (byte) ((tmpVal) & 0xff);
                    break;

                case 8:
                    setMsg.getValue()[size - 1] = (byte) ((tmpVal >> 56) & 0xff);
                    setMsg.getValue()[size - 2] = (byte) ((tmpVal >> 48) & 0xff);
                    setMsg.getValue()[size - 3] = (byte) ((tmpVal >> 40) & 0xff);
                    setMsg.getValue()[size - 4] = (byte) ((tmpVal >> 32) & 0xff);
                    setMsg.getValue()[size - 5] = (byte) ((tmpVal >> 24) & 0xff);
                    setMsg.getValue()[size - 6] = (byte) ((tmpVal >> 16) & 0xff);
                    setMsg.getValue()[size - 7] = (byte) ((tmpVal >> 8) & 0xff);
                    setMsg.getValue()[size - 8] = (byte) ((tmpVal) & 0xff);
                    break;
            }
        }
        else
        {
            // Each character is cut to its low byte; the value size is the length plus one for the
            // NUL.
            setMsg.setValueSize(value.length() + 1);
            for(int i = 0; i < value.length() + 1; i++)
            {
                if(i >= value.length())
                {
                    setMsg.getValue()[i] = 0;
                }
                else
                {
                    setMsg.getValue()[i] = (byte) value.charAt(i);
                }
            }
        }

        mRawComms.sendMessage(mSlot, setMsg);
        try
        {
            mHandle.waitOne(5000);
        }
        catch(InterruptedException ignored)
        {
            throw new RuntimeException("SetVariables timeout");
        }
    }

    /**
     * Set a array variable with a byte array. The byte array should be the correct size for the
     * size of the array the variable refers to. If the sizes don't match then unexpected thing will
     * happen. This function waits up to five seconds for a confirmation. A RuntimeException is
     * thrown if the variable is not a byte array or the wait is interrupted.
     *
     * @param variable - Variable object as returned from getVariables.
     * @param value    - Value to set in the form of a byte array.
     * @see setVariable
     * @see getVariables
     * @see getVariable
     * @see getIntVariable
     */
    public void setVariable(Variable variable, byte[] value)
    {
        mHandle.reset();
        RemoteControlValueMessage setMsg = new RemoteControlValueMessage();
        for(int i = 0; i < setMsg.getData().length && i < variable.getName().length(); i++)
        {
            setMsg.getData()[i] = (byte) variable.getName().charAt(i);
            if(i + 1 < setMsg.getData().length)
            {
                setMsg.getData()[i + 1] = 0;
            }
        }
        setMsg.setMsg((short) 36);

        // 0x0900 is the byte array kind; any other kind throws before anything is sent.
        if(0x0900 == (short) (variable.getVarType() & 0x3f00))
        {
            // The value size comes from the array length, not from the variable type.
            setMsg.setValueSize(value.length);
            for(int i = 0; i < value.length; i++)
            {
                setMsg.getValue()[i] = value[i];
            }
        }
        else
        {
            throw new RuntimeException("Variable is not a byte array");
        }

        mRawComms.sendMessage(mSlot, setMsg);
        try
        {
            mHandle.waitOne(5000);
        }
        catch(InterruptedException ignored)
        {
            throw new RuntimeException("SetVariables timeout");
        }
    }

    /** Called when we have link up on our slot, check it's our slot and modify our handle */
    private RawComms.OnLinkUpListener mLinkUpListener = new RawComms.OnLinkUpListener()
    {
        @Override
        public void onLinkUp(byte slot, Protocols protocol)
        {
            // RawComms reports events for every slot; only ours may release the wait.
            if(slot == mSlot)
            {
                mHandle.set();
            }
        }
    };

    /** Called when we have link down on our slot, check it's our slot and modify our handle */
    private RawComms.OnLinkDownListener mLinkDownListener = new RawComms.OnLinkDownListener()
    {
        @Override
        public void onLinkDown(byte slot, SlotStates reason)
        {
            if(slot == mSlot)
            {
                // Link up and link down both set the same handle, so link() also returns if the
                // slot drops instead of linking.
                mHandle.set();
            }
        }
    };

    /**
     * Here is where we get the replys back once we have successfully linked up on our slot and asked the remote machine the list of variables available. We get the
     * responses here and process them to make sure they are what we are expecting, the handle to
     * the waiting event is also twiddled here.
     */
    private RawComms.OnDataRXListener mDataRXListener = new RawComms.OnDataRXListener()
    {
        @Override
        public void onDataRX(byte slot, byte flags, byte[] payload)
        {
            Message message = new Message();
            message.setBytes(payload);
            // Only the low byte of the message number is compared.
            short dataMsg = (short) (message.getMsg() & 0xff);

            RemoteControlDescriptionMessage descMsg = new RemoteControlDescriptionMessage();
            // Only 37 is handled; any other message does not release the waiting call.
            if(37 == dataMsg && slot == mSlot)
            {
                descMsg.setBytes(payload);

                // Same split as in setVariable: the low byte is the size and bits 0x3f00 are the
                // kind.
                short type = (short) (descMsg.getVarType() & 0xFF);
                short num = (short) (descMsg.getVarType() & 0x3f00);

                // 0x0800 marks a list reply; any other kind is a single value.
                if(0x0800 == num)
                {
                    synchronized(RemoteComms.this)
                    {
                        mItems = new ArrayList<Variable>();
                        // Entries are 18 bytes from offset 20: a little endian type short, then a
                        // 16-byte name. A trailing partial entry is ignored, so a 56-byte payload
                        // gives entries at 20 and 38.
                        for(int offset = 20; offset + 18 <= payload.length; offset = offset + 18)
                        {
                            byte[] itemName = new byte[18];
                            System.arraycopy(payload, offset, itemName, 0, 18);

                            ByteBuffer byteBuffer = ByteBuffer.wrap(payload, offset, 18);
                            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

                            short iType = byteBuffer.getShort();
                            // An entry with type 0xFFFF is skipped.
                            if(!(0xffff == (iType & 0xffff)))
                            {
                                itemName = new byte[16];
                                byteBuffer.get(itemName);

                                String name = "";
                                try
                                {
                                    name = new String(itemName, "UTF8");
                                }
                                catch(UnsupportedEncodingException e)
                                {
                                    // not going to happen
                                }

                                // trim also removes the NUL padding, as String.trim drops every
                                // character up to U+0020 from both ends.
                                mItems.add(new Variable(name.trim(), iType));
                            }
                        }
                    }

                    // Set only after the whole list is built.
                    mHandle.set();
                }
                else
                {
                    // Value bytes follow the 20-byte header; a shorter payload gives an empty
                    // array.
                    byte[] newPayload = new byte[Math.max(0, payload.length - 20)];
                    if(newPayload.length > 0)
                    {
                        System.arraycopy(payload, 20, newPayload, 0, newPayload.length);
                    }

                    // integer values arrive little endian, the type holds the size in bytes
                    if(0x0100 == num && newPayload.length < type)
                    {
                        // Too few bytes for the declared size gives null instead of an
                        // ArrayIndexOutOfBoundsException.
                        mValue = null;
                    }
                    else if(0x0100 == num)
                    {
                        // Results are boxed as Long, Integer, Short or Byte with the sign kept, so
                        // bytes FF FF at size 2 give -1.
                        switch(type)
                        {
                            // 64bit int, long
                            case 8:
                                mValue = ByteBuffer.wrap(newPayload, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
                                break;

                            // 32bit int, int
                            case 4:
                                mValue = (int) (((newPayload[0] & 0xff)) | ((newPayload[1] & 0xff) << 8) | ((newPayload[2] & 0xff) << 16) | ((newPayload[3] & 0xff) << 24));
                                break;

                            // 16bit int, short
                            case 2:
                                mValue = (short) (((newPayload[0] & 0xff)) | ((newPayload[1] & 0xff) << 8));
                                break;

                            // 8bit int, char
                            case 1:
                                mValue = (byte) (newPayload[0]);
                                break;
                        }
                    }
                    else if(0x0A00 == num && newPayload.length < 4)
                    {
                        mValue = null;
                    }
                    else if(0x0A00 == num)
                    {
                        // Float kind: four little endian bytes of IEEE 754 bits, so 00 00 80 3F
                        // gives 1.0f.
                        int asInt = (((newPayload[0] & 0xff)) | ((newPayload[1] & 0xff) << 8) | ((newPayload[2] & 0xff) << 16) | ((newPayload[3] & 0xff) << 24));
                        mValue = Float.intBitsToFloat(asInt);
                    }
                    else if(0x0300 == num)
                    {
                        String out = "";
                        // Reads at most type bytes. The NUL is appended before the loop stops, so
                        // it stays in the returned String.
                        for(int i = 0; i < Math.min(type, newPayload.length); i++)
                        {
                            out += (char) (newPayload[i] & 0xff);
                            if(0 == newPayload[i])
                            {
                                break;
                            }
                        }

                        mValue = out;
                    }
                    else if(0x0900 == num)
                    {
                        // Byte array kind: all bytes after the header, however many the type
                        // declares.
                        mValue = newPayload;
                    }
                    else
                    {
                        // Any other kind gives null.
                        mValue = null;
                    }

                    // Released for every value reply, including the null cases.
                    mHandle.set();
                }
            }
        }
    };
}

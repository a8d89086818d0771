/*
 * Lays out a remote control description message as a 16-bit var type followed by 16 data bytes,
 * placed after the inherited base message fields in the shared byte buffer.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.io.UnsupportedEncodingException;

/** Remote Control Description Message derived from the base |Message| -- |Message| | -----------------------------
 * --------------------------------- | message | EMessage | | varType | ushort | | data | byte[16] |
 * ---------------------------------- Total octets: |2+16| */
public class RemoteControlDescriptionMessage extends Message
{
    // private:
    private short mVarType;
    private byte[] mData = new byte[16];

    @Override
    public void save()
    {
        super.save();
        // The var type goes out before the data here, and load reads them in that same order, so
        // the two methods must change together.
        mByteBuffer.putShort(mVarType);
        mByteBuffer.put(mData);
    }

    @Override
    public void load()
    {
        super.load();
        mVarType = mByteBuffer.getShort();
        mByteBuffer.get(mData);
    }

    public short getVarType()
    {
        return mVarType;
    }

    public void setVarType(short varType)
    {
        mVarType = varType;
    }

    public byte[] getData()
    {
        return mData;
    }

    public String getDataAsString()
    {
        try
        {
            // Decodes all 16 bytes, so a shorter name comes back with its zero padding. If UTF8
            // decoding is unsupported, an empty string is returned.
            return new String(mData, "UTF8");
        }
        catch(UnsupportedEncodingException e)
        {
        }

        return "";
    }
}

package com.lanrelin.sdklib.comms.mablethorpe;

/** Represents a single variable. */
public class Variable
{
    // private:
    private String mName;
    /**
     * The low byte is the value size in bytes and bits 0x3f00 are the kind, as RemoteComms reads
     * them.
     */
    private short mVarType;

    /** Constructs a Variable object with a name and a VarType. */
    public Variable(String name, short varType)
    {
        mName = name;
        mVarType = varType;
    }

    /** Returns the name of the variable that was sent by the remote control server. */
    public String getName()
    {
        return mName;
    }
    /** Sets the name of the variable. */
    public void setName(String name)
    {
        // Setters change only this object; nothing is sent to the remote machine.
        mName = name;
    }

    /** Returns the VarType as sent by the remote control server. */
    public short getVarType()
    {
        return mVarType;
    }
    /** Sets the VarType. */
    public void setVarType(short varType)
    {
        mVarType = varType;
    }
}

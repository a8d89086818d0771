/*
 * Common batch file base that passes the filename straight to BaseFile.
 */
package com.lanrelin.sdklib.file;

public class BatchFile extends BaseFile
{
    public BatchFile(String filename)
    {
        super(filename);
    }
}

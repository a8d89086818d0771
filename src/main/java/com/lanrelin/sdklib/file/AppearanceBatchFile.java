/*
 * Batch file kind that shows the appearance icon and is matched by the .el5 extension.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class AppearanceBatchFile extends BatchFile
{
    public AppearanceBatchFile(final String filename)
    {
        super(filename);
    }

    @Override
    public int getIconId()
    {
        return R.drawable.ic_appearance;
    }

    public static String getExtension()
    {
        return ".el5";
    }
}

/*
 * Batch file kind that shows the climate icon and is matched by the .el1 extension.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class ClimateBatchFile extends BatchFile
{
    public ClimateBatchFile(final String filename)
    {
        super(filename);
    }

    @Override
    public int getIconId()
    {
        return R.drawable.ic_batch_climate;
    }

    public static String getExtension()
    {
        return ".el1";
    }
}

/*
 * Batch file kind that shows the conductivity icon and is matched by the .el16 extension.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class ConductivityBatchFile extends BatchFile
{
    public ConductivityBatchFile(final String filename)
    {
        super(filename);
    }

    @Override
    public int getIconId()
    {
        return R.drawable.ic_batch_conductivity;
    }

    public static String getExtension()
    {
        return ".el16";
    }
}

/*
 * Batch file kind that shows the generic "other" batch icon and is matched by the .el6 extension.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class OtherBatchFile extends BatchFile
{
    public OtherBatchFile(final String filename)
    {
        super(filename);
    }

    @Override
    public int getIconId()
    {
        return R.drawable.ic_batch_other;
    }

    public static String getExtension()
    {
        return ".el6";
    }
}

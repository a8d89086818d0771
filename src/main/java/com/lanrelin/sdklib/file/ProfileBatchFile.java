/*
 * Batch file kind that shows the profile icon and is matched by the .el2 extension.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class ProfileBatchFile extends BatchFile
{
    public ProfileBatchFile(final String filename)
    {
        super(filename);
    }

    @Override
    public int getIconId()
    {
        return R.drawable.ic_batch_profile;
    }

    public static String getExtension()
    {
        return ".el2";
    }
}

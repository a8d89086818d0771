/*
 * Batch file kind that shows the adhesion icon and is matched by the .el13 extension.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class AdhesionBatchFile extends BatchFile
{
    public AdhesionBatchFile(final String filename)
    {
        super(filename);
    }

    @Override
    public int getIconId()
    {
        return R.drawable.ic_adhesion;
    }

    public static String getExtension()
    {
        return ".el13";
    }
}

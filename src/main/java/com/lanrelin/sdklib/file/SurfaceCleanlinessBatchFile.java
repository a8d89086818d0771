/*
 * Batch file kind that shows the surface cleanliness icon and is matched by the .el11 extension.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class SurfaceCleanlinessBatchFile extends BatchFile
{
    public SurfaceCleanlinessBatchFile(final String filename)
    {
        super(filename);
    }

    @Override
    public int getIconId()
    {
        return R.drawable.ic_surface_cleanliness;
    }

    public static String getExtension()
    {
        return ".el11";
    }
}

/*
 * Batch file kind that shows the dry film thickness icon and is matched by the .el3 extension.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class DryFilmThicknessBatchFile extends BatchFile
{
    public DryFilmThicknessBatchFile(final String filename)
    {
        super(filename);
    }

    @Override
    public int getIconId()
    {
        return R.drawable.ic_batch_dry_film_thickness;
    }

    public static String getExtension()
    {
        return ".el3";
    }
}

/*
 * Batch file kind matched by .el9; it shares the dry film thickness icon, so only its extension
 * sets it apart from .el3 files.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class DryFilmThicknessScanningBatchFile extends BatchFile
{
    public DryFilmThicknessScanningBatchFile(final String filename)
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
        return ".el9";
    }
}

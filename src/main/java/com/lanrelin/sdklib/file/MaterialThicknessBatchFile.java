/*
 * Batch file kind that shows the material thickness icon and is matched by the .el4 extension.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class MaterialThicknessBatchFile extends BatchFile
{
    public MaterialThicknessBatchFile(final String filename)
    {
        super(filename);
    }

    @Override
    public int getIconId()
    {
        return R.drawable.ic_batch_material_thickness;
    }

    public static String getExtension()
    {
        return ".el4";
    }
}

/*
 * Batch file kind that shows the material velocity icon and is matched by the .el14 extension.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class MaterialVelocityBatchFile extends BatchFile
{
    public MaterialVelocityBatchFile(final String filename)
    {
        super(filename);
    }

    @Override
    public int getIconId()
    {
        return R.drawable.ic_batch_material_velocity;
    }

    public static String getExtension()
    {
        return ".el14";
    }
}

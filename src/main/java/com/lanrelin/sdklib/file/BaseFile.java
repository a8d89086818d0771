package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

/**
 * A file shown in the file lists: its path, the name to show and its icon.
 */
public class BaseFile
{
    protected String mFileName;

    public BaseFile(String filename)
    {
        mFileName = filename;
    }

    /**
     * The last path segment without its extension.
     */
    public String getName()
    {
        return FileUtil.getFilenameWithoutExtension(mFileName);
    }

    public int getIconId()
    {
        return R.drawable.ic_batch_other;
    }
}

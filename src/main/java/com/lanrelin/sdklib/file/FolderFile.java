/*
 * Folder entry whose name is the last path segment with any dots kept, shown with the folder icon
 * and given an empty extension.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class FolderFile extends BaseFile
{
    public FolderFile(String filename)
    {
        super(filename);
    }

    @Override
    public String getName()
    {
        return FileUtil.getFilename(mFileName);
    }
    
    @Override
    public int getIconId()
    {
        return R.drawable.filebrowser_folder;
    }

    public static String getExtension()
    {
        return "";
    }
}

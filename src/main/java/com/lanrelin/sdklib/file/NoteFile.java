/*
 * File kind that derives from BaseFile rather than BatchFile, shows the note icon and is matched
 * by .eln.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class NoteFile extends BaseFile
{
    public NoteFile(String filename)
    {
        super(filename);
    }

    @Override
    public int getIconId()
    {
        return R.drawable.ic_note;
    }

    public static String getExtension()
    {
        return ".eln";
    }
}

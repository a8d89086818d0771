package com.lanrelin.sdklib.file;

import android.os.Environment;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FileUtil
{
	static final int[] illegalChars = { 34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47 };

	/**
	 * binarySearch needs a sorted array and the table is listed out of order, so it is sorted once
	 * at class load.
	 */
	static
	{
		Arrays.sort(illegalChars);
	}

	/**
	 * Listed characters are dropped, not replaced, so the result can be shorter or empty; a null
	 * name throws NullPointerException.
	 */
	public static String cleanFileName(String badFileName)
	{
		StringBuilder cleanName = new StringBuilder();
		for (int i = 0; i < badFileName.length(); i++)
		{
			int c = (int) badFileName.charAt(i);
			if (Arrays.binarySearch(illegalChars, c) < 0)
			{
				cleanName.append((char) c);
			}
		}
		return cleanName.toString();
	}
	
	/**
	 * Return a unique filename appending (2), (3) etc.
	 */
	public static String getUniqueFileName(final String filename)
	{
		File file = new File(filename);
		String name = FileUtil.getFilenameWithoutExtension(filename);
		String extension = FileUtil.getExtension(filename);
		
		// Suffixes start at (2) and count up until a name is free, e.g. "run.el3" then "run
		// (2).el3", "run (3).el3"; the result is always an absolute path.
		int id = 2;
		while(file.exists())
		{
			file = new File(FileUtil.pathCombine(file.getParent(), String.format("%s (%d)", name, id) + extension));
			
			++id;
		}
		
		return file.getAbsolutePath();
	}	

	public static void deleteRecursive(File fileOrDirectory)
	{
		// Children go first because a directory must be empty before it can be deleted.
		if (fileOrDirectory.isDirectory())
		{
			for (File child : fileOrDirectory.listFiles())
			{
				deleteRecursive(child);
			}
		}
		
		fileOrDirectory.delete();
	}

	public static void copyRecursive(File source, String dest) throws IOException
	{
		// Source ends up as dest/<source name>; an existing directory there is merged into, and a
		// failed mkdir throws.
		if(source.isDirectory())
		{
			final File newDirectory = new File(FileUtil.pathCombine(dest, source.getName()));
			
			if(!newDirectory.exists())
			{
				if(!newDirectory.mkdir())
				{
					throw new IOException(ElcoMasterSDK.getContext().getResources().getString(R.string.unable_to_create_new_folder));
				}
			}
			
			for(File child : source.listFiles())
			{
				copyRecursive(child, FileUtil.pathCombine(dest, source.getName()));
			}
		}
		else
		{
			FileUtil.copyFile(source.getPath(), FileUtil.pathCombine(dest, source.getName()));
		}
	}
	
	public static void copyFile(String sourceFile, String destFile) throws IOException
	{
		File sourceFileHandle = new File(sourceFile);
		File destFileHandle = new File(destFile);
		
		// A missing source is skipped without error; an existing destination is overwritten.
		if(sourceFileHandle.exists())	    
		{
		    FileChannel src = new FileInputStream(sourceFileHandle).getChannel();
		    try
		    {
		        FileChannel dst = new FileOutputStream(destFileHandle).getChannel();
		        try
		        {
		            dst.transferFrom(src, 0, src.size());
		        }
		        finally
		        {
		            dst.close();
		        }
		    }
		    finally
		    {
		        src.close();
		    }
		}
	}

	/**
	 * Remove the filename extension and path from filename
	 */
	public static String getFilenameWithoutExtension(final String filename)
	{
		// Example: "/data/run.el3" gives "run", while ".el3" alone gives ".el3" because a dot at
		// index 0 is not taken as an extension.
		int extPos = filename.lastIndexOf('.');
		int sepPos = filename.lastIndexOf(File.separatorChar);

		// If the last dot is before a path separator don't use it as extension
		if ((extPos > 0) && sepPos < extPos)
		{
			return filename.substring(Math.max(sepPos+1, 0), extPos);
		}
		else
		{
			return filename.substring(Math.max(sepPos+1, 0));
		}
	}

	/**
	 * Remove the path from filename
	 *
	 * @return the filename without its path
	 */
	public static String getFilename(final String filename)
	{
		int sepPos = filename.lastIndexOf(File.separatorChar);

		return filename.substring(Math.max(sepPos+1, 0));
	}

	/**
	 * Returns the filename extension
	 */
	public static String getExtension(final String filename)
	{
		// The extension keeps its dot, e.g. "run.el3" gives ".el3"; with no usable dot the result
		// is empty.
		int extPos = filename.lastIndexOf('.');
		int pathPos = filename.lastIndexOf(File.separatorChar);

		// If the last dot is before a path separator don't use it as extension
		if ((extPos > 0) && pathPos < extPos)
		{
			return filename.substring(extPos);
		}

		return "";
	}

	/**
	 * Replaces the separator char in a filename to the systems seperator.
	 *
	 * @return the filename with the converted separators
	 */
	public static String makeSeperatorSame(final String filename)
	{
		final String separator = File.separator;

		// Converts whichever separator is not native, so both styles of input end up with the
		// platform separator.
		if (separator.equals("/"))
		{
			return filename.replace("\\", separator);
		}

		return filename.replace("/", separator);
	}

	/**
	 * Gets a relative path to a file
	 *
	 * @return relative path to the destination path from the from path
	 */
	public static String relativePathTo(final String fromPath, final String toPath)
	{
		final String separator = File.separator;
		// fromPath is treated as a directory; e.g. "/a/b/c" to "/a/d/e" shares "/a" and gives
		// "../../d/e".
		final String[] fromParts = fromPath.split(separator);
		final String[] toParts = toPath.split(separator);

		final int length = Math.min(fromParts.length, toParts.length);

		// String for the relative path
		List<String> parts = new ArrayList<String>();

		// Current part
		int current = -1;

		// Loop through and find last common path
		for (int i = 0; i < length; i++)
		{
			if (fromParts[i].compareTo(toParts[i]) == 0)
			{
				++current;
			}
			else
			{
				break;
			}
		}

		// If no common part between the two paths just return the toPath as we are already relative to it
		if (current == -1)
		{
			return toPath;
		}

		// Add ".." to the difference between the common path and source path
		for (int i = current + 1; i < fromParts.length; i++)
		{
			// Empty segments from doubled separators add no "..".
			if (fromParts[i].length() > 0)
			{
				parts.add("..");
			}
		}

		// Append the relative difference between the common path and to path
		for (int i = current + 1; i < toParts.length; i++)
		{
			parts.add(toParts[i]);
		}

		String relativePath = "";
		for(String part : parts)
		{
			if(relativePath != "") relativePath += File.separator;
			
			relativePath += part;
		}

		return relativePath;
	}
	
	public static String pathCombine(String usbRoot, String filename)
	{
		// Both parts are normalised first, so "root" and "dir\f.el3" give "root/dir/f.el3" where
		// the separator is "/".
		final String newPath = makeSeperatorSame(usbRoot);
	
		final String newFilename = makeSeperatorSame(filename);
		
		// Resolve the filename against the root
		final File file = new File(newPath);
		final File newFile = new File(file, newFilename);
		
		return newFile.getPath();
	}
	
	public static byte[] getBytes( String filePath ) throws IOException
	{
	    final FileInputStream inputStream = new FileInputStream( filePath );
	    final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

	    // Reads 1 KB at a time until end of stream; the whole file is held in memory.
	    byte[] buffer = new byte[1024];
	    int len = 0;

	    try
	    {
	        while( ( len = inputStream.read( buffer ) ) != -1 )
	        {
	            byteBuffer.write( buffer, 0, len );
	        }
	    }
	    finally
	    {
	        inputStream.close();
	    }

	    return byteBuffer.toByteArray();
	}
	
	/**
	 * @return true if the storage is avaliable
	 */
	public static boolean hasStorage() 
	{
	    // Only fully mounted storage counts; a read-only mount returns false.
	    if ("mounted".equals(Environment.getExternalStorageState()))
	    {
	        return true;
	    }
	    return false;
	}
}

/*
 * Writes every path in mFiles into one zip archive at mZipFile, naming each entry relative to the
 * shortest parent directory among the paths. Regular files are copied through a 2048-byte buffer,
 * and any other path becomes an empty entry whose name ends in the separator. Any exception stops
 * the work, is logged, and makes zip() return false. This includes a path with no parent, where
 * getParent() returns null.
 */
package com.lanrelin.sdklib.misc;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {
	private static final int BUFFER=2048;
	private String[] mFiles;
	private String mZipFile;
	
	public Compress(String[] files, String zipFile) {
		mFiles = files;
		mZipFile = zipFile;
	}
	
	public boolean zip() {
		boolean bSuccess = true;
		BufferedInputStream bufferedInputStream = null;
		ZipOutputStream zos = null;
		try {
			FileOutputStream fos = new FileOutputStream(mZipFile);
			zos = new ZipOutputStream(new BufferedOutputStream(fos));
			byte data[] = new byte[BUFFER];

			// Shortest parent path length; entry names are taken relative to it
			int BASE = Integer.MAX_VALUE;
			for(int i=0; i<mFiles.length; i++) {
				// For /a/b/x.txt and /a/y.txt the parents have lengths 4 and 2, so BASE is 2 and
				// substring(3) yields entries b/x.txt and y.txt.
				BASE = Math.min(BASE, new File(mFiles[i]).getParent().length());
			}

			for(int i=0; i<mFiles.length; i++) {
				if(new File(mFiles[i]).isFile()) {
					FileInputStream fis = new FileInputStream(mFiles[i]);
					bufferedInputStream = new BufferedInputStream(fis, BUFFER);

					ZipEntry entry = new ZipEntry(mFiles[i].substring(BASE+1));
					zos.putNextEntry(entry);

					int count;
					while((count = bufferedInputStream.read(data, 0, BUFFER)) != -1) {
						zos.write(data, 0, count);
					}
					bufferedInputStream.close();
				} else {
					ZipEntry entry = new ZipEntry(mFiles[i].substring(BASE+1) + File.separator);
					zos.putNextEntry(entry);
				}
			}

			zos.close();
		} catch(Exception e) {
			bSuccess = false;
			Log.d("Compress", e.getMessage());
		} finally {
			if (bufferedInputStream != null) {
				try { bufferedInputStream.close(); } catch (IOException e) { }
			}
			if (zos != null) {
				try { zos.close(); } catch (IOException e) { }
			}
		}
		return bSuccess;
	}
}

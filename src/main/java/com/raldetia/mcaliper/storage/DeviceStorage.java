/*
 * Saves and loads bitmaps and SVG images under an images directory, choosing between the app's
 * external files directory and its private internal directory. The constructor reads the external
 * storage state once, so later mounts or unmounts are not seen. Writes go to external storage when
 * it was writable, otherwise internal; reads try external first when it was mounted, even
 * read-only, and fall back to internal when that returns null, so a file saved internally is still
 * found. Folder paths use slash separators; write helpers create each missing level, while read
 * helpers join the whole path at once. Most failures are logged or printed and reported as false
 * or null.
 */
package com.raldetia.mcaliper.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import androidx.core.graphics.BitmapCompat;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of ImageStorage which stores files in the device file system
 * Storage will check if the external storage is writable
 * Otherwise uses the internal storage (private access)
 */
class DeviceStorage implements ImageStorage {

    /**
     * Mounted means readable and writable, read-only means readable only, and any other state
     * turns both flags off.
     */
    public DeviceStorage(Context context){
        this.context = context;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isExternalStorageAvailable = isExternalStorageWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            isExternalStorageAvailable = true;
            isExternalStorageWritable = false;
        } else {
            isExternalStorageAvailable = isExternalStorageWritable = false;
        }

        Log.d(LOG_TAG, "isExternalStorageAvailable: " + isExternalStorageAvailable + ", isExternalStorageWritable: " + isExternalStorageWritable);

        // Logs the standard directories for diagnosis only; nothing below uses them.
        Log.d(LOG_TAG, "getExternalStorageDirectory(): " + Environment.getExternalStorageDirectory() + ", getDataDirectory: " + Environment.getDataDirectory() +
                ", getDownloadCacheDirectory: " + Environment.getDownloadCacheDirectory() + ", getRootDirectory: " + Environment.getRootDirectory());
    }

    /**
     * Field initializers run before the constructor body, so the values set in the constructor are
     * the ones that stay.
     */
    private boolean isExternalStorageAvailable = false;
    private boolean isExternalStorageWritable = false;
    private Context context;
    static final private String LOG_TAG = "DeviceStorage";

    @Override
    public Bitmap getBitmap(String folderPath, String file) {
        return this.getBitmap(folderPath, file, 0, 0);
    }

    /**
     * A null from the external read, whether the file is missing or did not decode, falls through
     * to the internal copy.
     */
    public Bitmap getBitmap(String folderPath, String file, int maxWidth, int maxHeight) {

        Bitmap bm = null;
        if(this.isExternalStorageAvailable) {
            bm = this.readBitmapFromExternalFile(folderPath, file, maxWidth, maxHeight);
        }

        if(bm == null) {
            bm = this.readBitmapFromInternalFile(folderPath, file, maxWidth, maxHeight);
        }

        return bm;
    }

    @Override
    public SVG getSVG(String folderPath, String file) {

        SVG svg = null;
        if(this.isExternalStorageAvailable) {
            svg = this.readSvgFromExternalFile(folderPath, file);
        }

        // Same fallback as for bitmaps: a null from external storage triggers the internal lookup.
        if(svg == null) {
            svg = this.readSvgFromInternalFile(folderPath, file);
        }

        return svg;
    }

    @Override
    public boolean saveSVG(InputStream svgInputStream, String folder, String fileName) {

        var results = new FileWrapper();

        boolean isSaved = false;

        // A null stream returns false without touching either storage.
        if(svgInputStream != null) {
            if (this.isExternalStorageWritable) {
                isSaved =  this.writeSvgToExternalStorage(svgInputStream, folder, fileName, results);
            } else {
                isSaved = this.writeSvgToInternalStorage(svgInputStream, folder, fileName, results);
            }
        }
        return isSaved;
    }

    private boolean writeSvgToExternalStorage(InputStream svgInputStream, String folder, String fileName, FileWrapper results) {

        boolean isSaved = false;

        try {
            // Writes under the app's own external files directory in an images subfolder; any
            // exception there is logged and reported as false.
            File externalFolder = context.getExternalFilesDir("images");
            isSaved = writeSvgToFolder(svgInputStream, externalFolder, folder, fileName, results);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception: " + e.getMessage());
        }
        return isSaved;
    }

    private boolean writeSvgToInternalStorage(InputStream svgInputStream, String folder, String fileName, FileWrapper results){

        // getDir returns the app's private images directory, creating it if needed.
        var internalFolder = context.getDir("images", Context.MODE_PRIVATE);
        return writeSvgToFolder(svgInputStream, internalFolder, folder, fileName, results);
    }

    private boolean writeSvgToFolder(InputStream svgInputStream, File baseFolder, String folder, String fileName, DeviceStorage.FileWrapper results){

        boolean isSaved = false;
        File currentFolder = baseFolder;
        // Walks the slash-separated path one level at a time, creating missing folders: "a/b"
        // creates a, then a/b; the result of mkdir is not checked, so a failure only shows up when
        // the file is opened.
        String[] folderArray = folder.split("/");
        for (String subFolder : folderArray) {
            File nextFolder = new File(currentFolder, subFolder);
            if (!nextFolder.exists()) {
                nextFolder.mkdir();
            }
            currentFolder = nextFolder;
        }

        File file = new File(currentFolder.getAbsolutePath() + "/" + fileName);
        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(file);

            // Copies in 8192-byte chunks until read signals end of stream with -1.
            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = svgInputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }

            isSaved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // If opening the file threw, fos is still null and the resulting NullPointerException
            // is swallowed here.
            try{ fos.close(); }catch(Exception ex){}
        }
        // The file is recorded even when the write failed.
        results.setFile(file);

        return isSaved;
    }


    @Override
    public boolean saveBitmap(Bitmap bitmap, String folder, String fileName) {

        var results = new FileWrapper();

        return this.saveBitmap(bitmap, folder, fileName, results);
    }

    private boolean saveBitmap(Bitmap bitmap, String folder, String fileName, FileWrapper results){

        boolean isSaved = false;

        // A null bitmap returns false before any folder is created.
        if(bitmap == null) {
            return isSaved;
        }

        if(this.isExternalStorageWritable) {
            isSaved =  this.writeBitmapToExternalStorage(bitmap, folder, fileName, results);
        } else {
            isSaved = this.writeBitmapToInternalStorage(bitmap, folder, fileName, results);
        }

        return isSaved;
    }

    private boolean writeBitmapToExternalStorage(Bitmap bitmap, String folder, String fileName, FileWrapper results) {

        boolean isSaved = false;

        try {
            File externalFolder = context.getExternalFilesDir("images");

            Log.d(LOG_TAG, "writeBitmapToExternalStorage baseFolder: " + externalFolder + ", folderPath: " + folder + ", file: " + fileName);

            isSaved = writeBitmapToFolder(bitmap, externalFolder, folder, fileName, results);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception: " + e.getMessage());
        }
        return isSaved;
    }

    private boolean writeBitmapToInternalStorage(Bitmap bitmap, String folder, String fileName, FileWrapper results){

        var internalFolder = context.getDir("images", Context.MODE_PRIVATE);
        return writeBitmapToFolder(bitmap, internalFolder, folder, fileName, results);
    }

    private boolean writeBitmapToFolder(Bitmap bitmap, File baseFolder, String folder, String fileName, FileWrapper results){

        boolean isSaved = false;
        File currentFolder = baseFolder;
        String[] folderArray = folder.split("/");
        for (String subFolder : folderArray) {
            File nextFolder = new File(currentFolder, subFolder);
            if (!nextFolder.exists()) {
                nextFolder.mkdir();
            }
            currentFolder = nextFolder;
        }

        File file = new File(currentFolder.getAbsolutePath() + "/" + fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect; isSaved reflects
            // compress's own result, not the flush or close.
            isSaved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try{ fos.close(); }catch(Exception ex){}
        }

        results.setFile(file);

        Log.d(LOG_TAG, "File " + fileName + " in folder " + currentFolder.getAbsolutePath() + " isSaved: " + isSaved);

        return isSaved;
    }


    private Bitmap readBitmapFromExternalFile(String folderPath, String file, int maxWidth, int maxHeight){

        File externalFolder = context.getExternalFilesDir("images/" + folderPath);

        Log.d(LOG_TAG, "readBitmapFromExternalFile baseFolder " + externalFolder + ", folderPath: " + folderPath + ", file: " + file);

        return this.readBitmapFromFolder(externalFolder, file, maxWidth, maxHeight);
    }

    private Bitmap readBitmapFromInternalFile(String folderPath, String file, int maxWidth, int maxHeight){

        var internalFolder = context.getDir("images", Context.MODE_PRIVATE);

        Log.d(LOG_TAG, "readBitmapFromInternalFile baseFolder " + internalFolder + ", folderPath: " + folderPath + ", file: " + file);

        // Joins the whole relative folder path in one step, so a nested "a/b" path resolves to the
        // same place the writer built level by level.
        return this.readBitmapFromFolder(new File(internalFolder, folderPath), file, maxWidth, maxHeight);
    }

    private SVG readSvgFromExternalFile(String folderPath, String file){

        File externalFolder = context.getExternalFilesDir("images/" + folderPath);
        return this.readSvgFromFolder(externalFolder, file);
    }

    private SVG readSvgFromInternalFile(String folderPath, String file){

        var internalFolder = context.getDir("images", Context.MODE_PRIVATE);

        Log.d(LOG_TAG, "readBitmapFromInternalFile baseFolder " + internalFolder + ", folderPath: " + folderPath + ", file: " + file);

        return this.readSvgFromFolder(new File(internalFolder, folderPath), file);
    }


    private Bitmap readBitmapFromFolder(File baseFolder, String file, int maxWidth, int maxHeight){

        File mediaFile = new File(baseFolder.getAbsolutePath() + "/" + file);
        Bitmap bm = null;

        if(mediaFile.exists()){

            FileInputStream fos = null;

            try {
                fos = new FileInputStream(mediaFile);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Asks the decoder for RGB_565, 2 bytes per pixel with no alpha channel, instead
                // of the default 4; a 1000 by 1000 image then takes about 2,000,000 bytes, half
                // the usual.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bm = BitmapFactory.decodeStream(fos, null, opts);

                // memory optimization info - measure bitmap memory usage
                if(bm != null) {
                    int bitmapByteCount = BitmapCompat.getAllocationByteCount(bm);
                    // Integer division by 1024 truncates: 2,000,000 bytes logs as 1953 KB.
                    Log.d(LOG_TAG, "Image optimization info - name: " + file + " / bitmapByteCount: " + bitmapByteCount + ", KB: " + bitmapByteCount/1024);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try{
                    // A failure opening the stream leaves fos null; the NullPointerException from
                    // close is swallowed.
                    fos.close();
                }catch(Exception ex){}
            }
        }
        // Logs null when the file is missing or decoding failed.
        Log.d(LOG_TAG, "File " + file + " in folder " + baseFolder.getAbsolutePath() + " = " + bm);

        return bm;
    }

    private SVG readSvgFromFolder(File baseFolder, String file) {

        File mediaFile = new File(baseFolder.getAbsolutePath() + "/" + file);
        SVG svgObj = null;

        if(mediaFile.exists()){

            FileInputStream fos = null;

            try {
                fos = new FileInputStream(mediaFile);
                // Parse and read errors are caught below, so a malformed file yields null rather
                // than an exception.
                svgObj = SVG.getFromInputStream(fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try{
                    fos.close();
                }catch(Exception ex){}
            }
        }

        return svgObj;
    }


    /**
     * Receives the File a write helper targeted; each public save creates a fresh instance.
     */
    private class FileWrapper {
        private File file;

        public void setFile(File file) {
            this.file = file;
        }
    }

}

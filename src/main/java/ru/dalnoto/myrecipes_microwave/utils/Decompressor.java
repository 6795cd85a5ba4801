package ru.dalnoto.myrecipes_microwave.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;

/**
 * Reads entries in order from one ZipInputStream opened in the constructor (and again after
 * getFilesList), so each unzip call continues where the previous one stopped.
 */
public class Decompressor extends MyClass {
    private final static String CLASS_NAME = "DECOMPRESSOR";
    private String _zipFile;
    private ZipInputStream zin;
    private final static int BUFFER_SIZE = 4096;
    private boolean _status = false;

    public Decompressor(String zipFilePath) {
        Log.d(CLASS_NAME,"call Decompressor zipFile:"+zipFilePath);
        _zipFile = zipFilePath;
        try {
            // If opening fails, the exception is only printed and zin stays null, so later calls
            // end in their catch blocks and return empty results.
            zin = new ZipInputStream(new FileInputStream(_zipFile));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getFilesList() {
        ArrayList<String> filesList = new ArrayList<>();
        try {
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                filesList.add(ze.getName());
            }
            // ZipInputStream does not support mark, so the file is opened again for the unzip calls
            // that follow.
            zin.close();
            zin = new ZipInputStream(new FileInputStream(_zipFile));
            return filesList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filesList;
    }

    public String unzip(String desiredFile) {
        Log.d(CLASS_NAME,"call unzip desiredFile:"+desiredFile);
        String result = "";
        _status = false;
        try {
            ZipEntry ze;
            // The _status check stops the scan after the wanted entry, before the next entry's
            // header is read, leaving the stream positioned just past it.
            while (_status==false && (ze = zin.getNextEntry()) != null) {
                Log.d(CLASS_NAME, "Unzipping " + ze.getName());
                if (!ze.isDirectory()) {
                    if (ze.getName().equals(desiredFile)){
                        byte[] buffer = new byte[BUFFER_SIZE];
                        ByteArrayOutputStream strBuild = new ByteArrayOutputStream();
                        int count;
                        // Reads until -1, the end of the current entry; a 10000-byte entry arrives
                        // as 4096, 4096 and 1808 bytes.
                        while ((count = zin.read(buffer, 0, BUFFER_SIZE)) >= 0)
                        {
                            strBuild.write(buffer, 0, count);
                        }
                        // The bytes are decoded once, with the platform charset, so a multi-byte
                        // character split across two chunks stays whole.
                        result = strBuild.toString();
                        _status = true;
                    }
                    zin.closeEntry();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns an empty string both when the entry is absent and when reading fails.
        return result;
    }

    /**
     * Closes the shared stream; the instance cannot read entries after this.
     */
    public void end(){
        Log.d(CLASS_NAME,"call end");
        try {
            if(zin!=null) zin.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package ru.dalnoto.myrecipes_microwave.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;

/**
 * Looks entries up through the zip4j central directory, so entries can be listed and read in any
 * order.
 */
public class Decompressor2 extends MyClass {
    private final static String CLASS_NAME = "DECOMPRESSOR2";
    private String _zipFilename;
    private ZipFile zipFile = null;
    private ZipInputStream is = null;
    private final static int BUFFER_SIZE = 4096;
    private boolean _status = false;

    public Decompressor2(String zipFilename) {
        Log.d(CLASS_NAME,"call Decompressor zipFilename:"+zipFilename);
        _zipFilename = zipFilename;
        try {
            zipFile = new ZipFile(_zipFilename);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getFilesList() {
        ArrayList<String> filesList = new ArrayList<>();
        try {
            // The header list is raw, so each element is cast to FileHeader.
            List fileHeaderList = zipFile.getFileHeaders();
            for (int i = 0; i < fileHeaderList.size(); i++) {
                FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
                filesList.add(fileHeader.getFileName());
            }
        } catch (ZipException e) {
            e.printStackTrace();
        }
        return filesList;
    }

    public String unzip(String desiredFile) {
        Log.d(CLASS_NAME,"call unzip desiredFile:"+desiredFile);
        String result = "";
        _status = false;
        try {
            // Returns null when no entry has this name, and then the method returns an empty
            // string.
            FileHeader fileHeader = zipFile.getFileHeader(desiredFile);
            if (fileHeader != null && !fileHeader.isDirectory()) {
                is = zipFile.getInputStream(fileHeader);
                // The buffer is sized to the whole uncompressed entry, so a typical read returns
                // it in one pass; the cast to int overflows for entries over 2 GB.
                byte[] buffer = new byte[(int) fileHeader.getUncompressedSize()];
                ByteArrayOutputStream strBuild = new ByteArrayOutputStream();
                int readLen = 0;
                // Stops on 0 as well as -1; a zero-size entry gets a zero-length buffer and yields
                // an empty string. A read may return less than the whole entry, so the bytes are
                // decoded once at the end, keeping multi-byte characters whole.
                while ((readLen = is.read(buffer))>0) {
                    strBuild.write(buffer, 0, readLen);
                }
                is.close();
                is = null;
                result = strBuild.toString();
                _status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Still open only when read or close threw; closed here so it is not left open in the
            // field.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                is = null;
            }
        }
        return result;
    }
}

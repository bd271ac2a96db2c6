package com.garralin.dataserver.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * zip压缩与解压
 */
public class ZipUtils {

    /**
     * 解压所有文件到目录下，不保留压缩包内的文件夹
     */
    public static void uncompressWithoutFolder(File zip, String dir) throws ZipException {
        ZipFile zipFile = new ZipFile(zip);
        // Directory entries are skipped. Entries with the same file name in different folders land
        // on the same path.
        for (Object header : zipFile.getFileHeaders()) {
            FileHeader fileHeader = (FileHeader) header;
            if (!fileHeader.isDirectory()) {
                zipFile.extractFile(fileHeader, dir, null, new File(fileHeader.getFileName()).getName());
            }
        }
    }

    /**
     * 将文件压缩到一个zip中
     */
    public static void compress(File[] files, String zipPath) throws ZipException {
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        // zip4j's addFiles takes an ArrayList, hence the copy. Files go in at the zip root under
        // their own names.
        new ZipFile(zipPath).addFiles(new ArrayList<>(Arrays.asList(files)), parameters);
    }
}

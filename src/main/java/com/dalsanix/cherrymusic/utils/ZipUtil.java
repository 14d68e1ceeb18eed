package com.dalsanix.cherrymusic.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//解压zip
public class ZipUtil {

    /**
     * Unpacks the zip at zipPath into the folder outPath (made if missing), keeping the entries'
     * folders and replacing files already there. An entry whose path would leave outPath is
     * skipped.
     *
     * @return false if the zip could not be read or written out completely
     */
    public static boolean unZip(String zipPath, String outPath) {
        File outDir = new File(outPath);
        ZipInputStream input = null;
        try {
            input = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                File file = new File(outDir, entry.getName());
                // Canonical paths resolve ".." and links. The added separator stops a sibling such
                // as outPath + "x" from passing the prefix check.
                if (!file.getCanonicalPath().startsWith(outDir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A zip may list a file without a separate entry for its folder, so the parent is
                // made here. If this fails, FileOutputStream throws and the method returns false.
                file.getParentFile().mkdirs();
                OutputStream output = new FileOutputStream(file);
                try {
                    int length;
                    // On a ZipInputStream, -1 means the end of the current entry, not of the whole
                    // zip.
                    while ((length = input.read(buffer)) != -1) {
                        output.write(buffer, 0, length);
                    }
                } finally {
                    output.close();
                }
            }
            // The finally block below still closes the input after this return.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

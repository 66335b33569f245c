/*
 * Extracts every entry of a zip file under targetDir, creating folders as needed and overwriting
 * existing files. An entry whose canonical path falls outside targetDir is skipped.
 */
package com.jalriro.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    public static void unzip(String zipFilePath, String targetDir) throws IOException {
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String name = entry.getName();
                // 防止 ../ 的攻击
                File destFile = new File(targetDir, name);
                // The separator suffix keeps a sibling such as "/data/outX" from counting as
                // inside "/data/out", and it also skips an entry that resolves to targetDir
                // itself.
                if (!destFile.getCanonicalPath().startsWith(new File(targetDir).getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    // Directory entry names end in '/', which is dropped here, so "a/b/" becomes
                    // the folder a/b.
                    name = name.substring(0, name.length() - 1);
                    File folder = new File(targetDir + File.separator + name);
                    folder.mkdirs();
                } else {
                    File newFile = new File(targetDir + File.separator + name);
                    // Archives need not hold directory entries, so the parent folder is made here.
                    newFile.getParentFile().mkdirs();
                    newFile.createNewFile();
                    try (FileOutputStream bos = new FileOutputStream(newFile)) {
                        byte[] buffer = new byte[1024];
                        int length;
                        // read returns -1 at the end of the current entry, not the end of the
                        // archive, so this loop copies exactly one file.
                        while ((length = zipInputStream.read(buffer)) != -1) {
                            bos.write(buffer, 0, length);
                            bos.flush();
                        }
                    }
                }
            }
        }
    }
}

/*
 * Streams each listed file in order through one shared 8 KB buffer into a single ZipOutputStream,
 * one entry per file; the nested finally blocks close each input, and then the zip, even when a
 * read or write throws.
 */
package com.vallavio.securemail.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the given files into one zip, each under its base name. zip() returns once the zip is
 * complete and closed.
 */
public class Compress {

    private static final int BUFFER = 8192;

    private String[] files;
    private String zipFile;

    public Compress(String[] files, String zipFile) {
        this.files = files;
        this.zipFile = zipFile;
    }

    public void zip() throws IOException {
        // Opening the output truncates any existing file at zipFile before any input is read.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            byte[] data = new byte[BUFFER];
            for (String file : files) {
                InputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER);
                try {
                    // Only the base name is kept, so two paths ending in the same name give
                    // duplicate entry names, which putNextEntry rejects with a ZipException.
                    out.putNextEntry(new ZipEntry(new File(file).getName()));
                    int count;
                    while ((count = in.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
    }
}

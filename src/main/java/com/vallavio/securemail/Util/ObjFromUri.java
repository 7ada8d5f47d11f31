/*
 * Holds a path and a file name; the no-argument constructor sets both to empty strings.
 */
package com.vallavio.securemail.Util;

public class ObjFromUri {

    public String path;
    public String fileName;

    public ObjFromUri() {
        path = "";
        fileName = "";
    }

    public ObjFromUri(String path, String fileName) {
        this.path = path;
        this.fileName = fileName;
    }
}

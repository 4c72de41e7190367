/*
 * A listing item for a PDF file that adds nothing but its type.
 */
package com.ixvarex.pdfscannerandroid.model;

public class PdfFile extends Path {

    public PdfFile(String path) {
        super(path);
    }
}

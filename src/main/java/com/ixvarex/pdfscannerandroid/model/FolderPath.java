/*
 * A folder listing item whose children list is mutable and filled in place by loaders.
 */
package com.ixvarex.pdfscannerandroid.model;

import java.util.ArrayList;
import java.util.List;

public class FolderPath extends Path {
    private final List<Path> mChildren = new ArrayList<>();

    public FolderPath(String path) {
        super(path);
    }

    public List<Path> getChildren() {
        return mChildren;
    }
}

package com.pelnobex.campusm.filemanager;

/** A folder under the app's folder; the path is the app's own, starting with "/root". */
public class FolderData {
    private final String path;

    FolderData(String path) {
        this.path = path;
    }

    /**
     * The name after the last slash, or the whole path when it has no slash.
     */
    public String getName() { return path.substring(path.lastIndexOf('/') + 1); }
    public String getPath() { return path; }
}

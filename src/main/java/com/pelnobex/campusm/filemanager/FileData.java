package com.pelnobex.campusm.filemanager;

/** A file under the app's folder; the path is the app's own, starting with "/root". */
public class FileData {
    private final String path;

    FileData(String path) {
        this.path = path;
    }

    /**
     * The name after the last slash, or the whole path when it has no slash.
     */
    public String getFileName() { return path.substring(path.lastIndexOf('/') + 1); }
    public String getPath() { return path; }
}

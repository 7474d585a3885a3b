/*
 * Searches the app's files folder by name for folders or for files and wraps each hit's path in
 * FolderData or FileData. Both public searches share one recursive walk, which fills a single list
 * in depth-first order, so every match is listed before the entries inside it. The query is
 * lowercased once, and the walk compares it with each lowercased name.
 */
package com.pelnobex.campusm.filemanager;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** The app's files, kept in the app's files folder; the app names paths under it "/root/...". */
public class FileManager {
    private final File filesDir;

    public FileManager(Context context) {
        filesDir = context.getFilesDir();
    }

    public ArrayList<FolderData> searchFolderByCondition(String query, String folder) {
        ArrayList<FolderData> found = new ArrayList<>();
        for (String path : search(query, folder, true)) found.add(new FolderData(path));
        return found;
    }

    public ArrayList<FileData> searchFileByCondition(String query, String folder) {
        ArrayList<FileData> found = new ArrayList<>();
        for (String path : search(query, folder, false)) found.add(new FileData(path));
        return found;
    }

    /** Paths of the folders (or files) anywhere under folder whose names contain the query, any case. */
    private ArrayList<String> search(String query, String folder, boolean folders) {
        ArrayList<String> found = new ArrayList<>();
        walk(folder, query.toLowerCase(Locale.UK), folders, found);
        return found;
    }

    private void walk(String folder, String query, boolean folders, ArrayList<String> found) {
        // listFiles answers null when the path is not a readable folder, so an unknown start
        // folder gives an empty result rather than an error.
        File[] children = new File(filesDir, folder).listFiles();
        if (children == null) return;
        // File sorts by path, so the results come out in a fixed name order on every run.
        Arrays.sort(children);
        for (File f : children) {
            String path = folder + "/" + f.getName();
            // A folder's name is tested only in a folder search, yet the walk goes into every
            // folder either way; e.g. query "rep" from "/root" finds "/root/Reports/rep1.pdf" in a
            // file search. An empty query matches every name.
            if (f.isDirectory() == folders && f.getName().toLowerCase(Locale.UK).contains(query)) found.add(path);
            if (f.isDirectory()) walk(path, query, folders, found);
        }
    }
}

/*
 * A process-wide list of files for the current flow. Each item holds an index, a name and its
 * bytes. VerifyTask uploads a snapshot of the list and uses the name of index 0 as its validation
 * data, and DTFacadeExt.verifyInit clears the list before a new flow. Every method locks the
 * shared instance.
 */
package com.veldavan.face.network.upload;

import java.util.ArrayList;

/**
 * 本次流程待上传的文件
 */
public class FileUploadManager {

    private static final FileUploadManager sInstance = new FileUploadManager();

    private final ArrayList<FileItem> uploadItems = new ArrayList<FileItem>();

    public static class FileItem {
        public int fileIdx;
        public String fileName;
        public byte[] fileContent;
    }

    public static FileUploadManager getInstance() {
        return sInstance;
    }

    public synchronized ArrayList<FileItem> getUploadItems() {
        // This returns a copy, so VerifyTask can iterate while other threads add or clear items.
        // The items themselves are shared, not copied.
        return new ArrayList<FileItem>(uploadItems);
    }

    public synchronized void addUploadItem(int fileIdx, String fileName, byte[] fileContent) {
        FileItem item = new FileItem();
        item.fileIdx = fileIdx;
        item.fileName = fileName;
        // The byte array is stored as given, so later changes by the caller show up in the upload.
        item.fileContent = fileContent;
        uploadItems.add(item);
    }

    public synchronized void release() {
        uploadItems.clear();
    }
}

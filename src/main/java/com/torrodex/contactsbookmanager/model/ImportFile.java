package com.torrodex.contactsbookmanager.model;

/**
 * A file found for import: its name, path, parent directory (may be null) and the drawable
 * resource ID of its icon.
 */
public class ImportFile {
    private String mFileName;
    private String mFilePath;
    private String mFileDirectory;
    private int mFileIcon;

    public ImportFile() {
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String mFilePath) {
        this.mFilePath = mFilePath;
    }

    public String getFileDirectory() {
        return mFileDirectory;
    }

    public void setFileDirectory(String mFileDirectory) {
        this.mFileDirectory = mFileDirectory;
    }

    public int getFileIcon() {
        return mFileIcon;
    }

    public void setFileIcon(int mFileIcon) {
        this.mFileIcon = mFileIcon;
    }
}

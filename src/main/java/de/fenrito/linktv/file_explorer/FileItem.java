/*
 * A row model for the explorer: the caller sets its name and flags, not the file itself. getPath
 * and getSize read the File when they are called.
 */
package de.fenrito.linktv.file_explorer;

import java.io.File;

/**
 * One row of the file explorer: a storage root, a folder, a file, or the parent row that goes up.
 * The parent row of a storage root holds no file; it leads back to the list of roots.
 */
public class FileItem {

    private final File oFile;
    private final String sName;
    private final boolean bFolder;
    private final boolean bParent;

    public FileItem(File file, String name, boolean folder, boolean parent) {
        this.oFile = file;
        this.sName = name;
        this.bFolder = folder;
        this.bParent = parent;
    }

    public File getFile() {
        return oFile;
    }

    public String getName() {
        return sName;
    }

    public String getPath() {
        // Requires a non-null file, and the parent row of a root has none. onItemClick calls this
        // only for file rows.
        return oFile.getAbsolutePath();
    }

    public long getSize() {
        // File.length gives 0 for a missing file; for a directory its value is not specified.
        return oFile.length();
    }

    public boolean isFolder() {
        return bFolder;
    }

    public boolean isParent() {
        return bParent;
    }

    public boolean isM3uFile() {
        // The check uses the shown name and ignores case, so "List.M3U" counts as a playlist.
        String sLower = sName.toLowerCase();
        return sLower.endsWith(".m3u") || sLower.endsWith(".m3u8");
    }
}

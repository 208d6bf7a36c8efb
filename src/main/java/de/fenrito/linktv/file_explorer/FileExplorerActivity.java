/*
 * Lets the user walk through storage and pick a file whose path goes back to the caller. onCreate
 * asks for read access, collects the storage roots into aRoots once and shows them. Every tap goes
 * through onItemClick, which either returns to the roots, opens a folder through showDir, or
 * finishes with the file. aRoots never changes after onCreate, and showDir uses it to decide where
 * each parent row leads.
 */
package de.fenrito.linktv.file_explorer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import de.fenrito.linktv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets a TV pick a playlist: storage roots, then folders and files. A tapped file ends the
 * activity with its absolute path in "selectedFilePath"; Back ends it with RESULT_CANCELED.
 */
public class FileExplorerActivity extends Activity {

    private final StorageUtils oStorageUtils = new StorageUtils();
    private final List<File> aRoots = new ArrayList<>();
    private FileListAdapter oAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);

        oAdapter = new FileListAdapter(this);
        oAdapter.setOnItemClickListener(this::onItemClick);
        ((RecyclerView) findViewById(R.id.fileList)).setAdapter(oAdapter);

        // Runtime permissions exist from API 23 (M) on; older devices rely on the manifest grant.
        // The listing below does not wait for the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

        for (File oStorage : StorageUtils.getAvailableStorages(this)) {
            // Null entries are dropped so that every root row, and every later showDir call, gets
            // a real File.
            if (oStorage != null) aRoots.add(oStorage);
        }
        showRoots();
    }

    private void showRoots() {
        List<FileItem> aItems = new ArrayList<>();
        // A root row shows its full path as its name and counts as a folder, so tapping it opens
        // it with showDir.
        for (File oRoot : aRoots) aItems.add(new FileItem(oRoot, oRoot.getAbsolutePath(), true, false));
        oAdapter.setFileList(aItems);
    }

    /**
     * The parent row first, then the folders, then the files, each sorted by name.
     */
    private void showDir(File oDir) {
        List<FileItem> aItems = new ArrayList<>();
        // At a root the parent row gets no file, which onItemClick turns into a return to the root
        // list. Deeper folders get their parent directory. Example: root → Music, where the parent
        // row holds the root and leads back to it. There the next parent row is null. contains
        // relies on File.equals, which compares path names.
        aItems.add(new FileItem(aRoots.contains(oDir) ? null : oDir.getParentFile(), "..", true, true));
        File[] aFiles = oStorageUtils.listFilesInDir(oDir.getPath());
        // Two passes over the same listing, folders first and files second, each sorted on its
        // own.
        addSorted(aItems, oDir, aFiles, true);
        addSorted(aItems, oDir, aFiles, false);
        oAdapter.setFileList(aItems);
    }

    private void addSorted(List<FileItem> aItems, File oDir, File[] aFiles, boolean bFolders) {
        // A null listing adds nothing, which leaves only the parent row.
        if (aFiles == null) return;
        List<String> aNames = new ArrayList<>();
        for (File oFile : aFiles) {
            if (oFile.isDirectory() == bFolders) aNames.add(oFile.getName());
        }
        // Only the names are sorted, so each File is rebuilt from oDir and the name. The folder
        // flag comes from the pass, not from a second check of the file.
        for (String sName : oStorageUtils.arrangeAscending(aNames.toArray(new String[0]))) {
            aItems.add(new FileItem(new File(oDir, sName), sName, bFolders, false));
        }
    }

    private void onItemClick(FileItem oItem) {
        // The order of the checks matters: a parent row is also a folder. A parent row that holds
        // a file therefore falls through to showDir of that parent.
        if (oItem.isParent() && oItem.getFile() == null) {
            showRoots();
        } else if (oItem.isFolder()) {
            showDir(oItem.getFile());
        } else {
            // The caller reads the path under selectedFilePath. The tests show MainActivity
            // turning it into a file Uri.
            setResult(RESULT_OK, new Intent().putExtra("selectedFilePath", oItem.getPath()));
            finish();
        }
    }
}

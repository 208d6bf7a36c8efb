/*
 * Collects storage locations on the device and writes details about them to standard output.
 * getAvailableStorages returns the primary shared storage root followed by the app's external
 * files directories, after logging every storage volume on Android 7.0 and later. The other static
 * helpers log volume info and space usage, and the instance helpers list directory entries and
 * sort names.
 */
package de.fenrito.linktv.file_explorer;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageUtils {
    /**
     * The primary shared storage root comes first, then one entry per volume from
     * getExternalFilesDirs, whose first entry also lies on primary storage. Entries for
     * unavailable volumes may be null.
     */
    public static List<File> getAvailableStorages(Context context) {
        List<File> availableStorages = new ArrayList<>();

        // StorageManager.getStorageVolumes needs API 24. The call only prints and adds nothing to
        // the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            listSdCards(context);
        }


        // Get internal storage
        availableStorages.add(Environment.getExternalStorageDirectory());

        // Get external storage directories
        File[] externalStorages = getExternalStorageDirectories(context);
        if (externalStorages != null) {
            availableStorages.addAll(Arrays.asList(externalStorages));
        }

        return availableStorages;
    }

    public static void listStorage(Context context) {
        // Get Internal Storage
        File internalStorage = Environment.getExternalStorageDirectory();
        System.out.println("### ----- " + internalStorage.isDirectory());
        printStorageInfo("Internal Storage", internalStorage);

        // Get External Storage
        File[] externalDirs = getExternalStorageDirectories(context);
        // Null when getExternalFilesDirs threw.
        if (externalDirs != null) {
            for (int i = 0; i < externalDirs.length; i++) {
                printStorageInfo("External Storage " + (i + 1), externalDirs[i]);
            }
        }
    }


    /**
     * Returns false both for a missing path and for a regular file.
     */
    static public boolean isDir(String dirPath) {
        File f = new File(dirPath);
        return f.isDirectory();
    }

    /**
     * Keeps only subdirectories. File.listFiles returns null when the path is not a readable
     * directory, so callers must check for null.
     */
    public File[] listFilesAsDir(String dirPath) {
        File dir = new File(dirPath);
        return dir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
    }

    public File[] listFilesInDir(String dirPath) {
        File dir = new File(dirPath);
        return dir.listFiles();
    }

    /**
     * Sorts the given array in place and returns that same array. String order compares UTF-16
     * code units, so "Zeta" comes before "alpha".
     */
    public String[] arrangeAscending(String dirList[]) {
        Arrays.sort(dirList);

        return dirList;
    }

    /**
     * Prints each volume's description, path and removability. Android 11 and later report the
     * mount directory, which is null for an unmounted volume. Older releases report the volume
     * UUID instead, which may also be null.
     */
    public static void listSdCards(Context ctx) {
        StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
        if (sm != null) {
            List<StorageVolume> storageVolumes = sm.getStorageVolumes();
            System.out.println("getPrimaryStorageVolume: " + sm.getPrimaryStorageVolume());
            for (StorageVolume sv : storageVolumes) {
                String sdPath = null;
                String svName = sv.getDescription(ctx);
                String preName = null;
                String desc = null;
                boolean removable;

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    preName = sv.getMediaStoreVolumeName();
                    System.out.println("Storage Volume Name: " + preName);
                }

                // An unmounted volume has no directory.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    desc = sv.getDirectory() != null ? sv.getDirectory().getAbsolutePath() : null;
                } else {
                    sdPath = sv.getUuid();
                }

                System.out.println("Storage Volume info: " + sv.isRemovable());

                // On Android 11 and later sdPath is still null at this point, so an unmounted
                // volume prints null. On older releases desc stays null and the UUID is printed.
                sdPath = desc != null ? desc : sdPath;
                System.out.println("Storage Path: " + sdPath);
                removable = sv.isRemovable();
                System.out.println("Storage Volume Description: " + svName);
                System.out.println("Is Removable: " + removable);
            }
        }
    }

    /**
     * Any exception is printed and swallowed, and null is returned; both callers check for it.
     */
    private static File[] getExternalStorageDirectories(Context context) {
        File[] externalStorages = null;

        try {
            externalStorages  = context.getExternalFilesDirs(null);
        } catch (Exception e) {  e.printStackTrace();}
        return externalStorages ;
    }

    private static void printStorageInfo(String storageType, File storage) {
        if (storage == null) return;

        long totalSpace = storage.getTotalSpace();
        long freeSpace = storage.getFreeSpace();
        // For example, 64 GB total and 20 GB free prints "44.00 GB" used.
        long usedSpace = totalSpace - freeSpace;
        System.out.println(storageType + " - " + storage.getName());

        System.out.println(storageType + " - " + storage.getAbsolutePath());
        System.out.println("Total Space: " + formatSize(totalSpace));
        System.out.println("Used Space: " + formatSize(usedSpace));
        System.out.println("Free Space: " + formatSize(freeSpace));
        System.out.println("------------------------------");
    }

    /**
     * Picks the largest 1024-based unit whose quotient is strictly above 1. So exactly 1024 bytes
     * prints "1024.00 B", 1536 prints "1.50 KB" and 0 prints "0.00 B".
     */
    private static String formatSize(long size) {
        final double kilobyte = 1024.0;
        final double megabyte = kilobyte * 1024;
        final double gigabyte = megabyte * 1024;
        final double terabyte = gigabyte * 1024;

        double tSize;
        if ((tSize = size / terabyte) > 1) {
            return String.format("%.2f TB", tSize);
        } else if ((tSize = size / gigabyte) > 1) {
            return String.format("%.2f GB", tSize);
        } else if ((tSize = size / megabyte) > 1) {
            return String.format("%.2f MB", tSize);
        } else if ((tSize = size / kilobyte) > 1) {
            return String.format("%.2f KB", tSize);
        } else {
            return String.format("%.2f B", (double) size);
        }
    }
}

/*
 * Checks FileExplorerActivity and StorageUtils against Robolectric's storage. The @Before hook
 * registers a mounted primary volume. The first test writes a folder and two files into it, walks
 * from the root list into the folder and back, and checks each row's name, icon, colour and size
 * before it taps a file. row forces a layout so that holders get bound; the second test captures
 * System.out.
 */
package de.fenrito.linktv.file_explorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.fenrito.linktv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {

    /**
     * Set by the walking test before it calls row.
     */
    private RecyclerView list;

    /** A device always has its primary storage volume; Robolectric starts with none. */
    @Before
    public void addPrimaryVolume() {
        // The volume's directory is the external storage directory, so files the test writes there
        // appear under this root.
        StorageVolume primary = new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(), "Internal storage",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(primary);
    }

    private View row(int position) {
        // Without a measure and layout, the RecyclerView binds no holders and the lookup finds
        // none. A height of 2000 px keeps every row on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void assertRow(int position, String name, int icon, int colour, String size) {
        View row = row(position);
        ImageView image = row.findViewById(R.id.fileImageView);
        assertEquals(name, ((TextView) row.findViewById(R.id.fileNameTextView)).getText().toString());
        // getCreatedFromResId tells which drawable resource set the icon.
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
        GradientDrawable shape = (GradientDrawable) ((LayerDrawable) image.getBackground()).getDrawable(0);
        // The first layer of the background is the tinted shape. A colour of 0 means the row is
        // expected to have no tint, as for the parent row.
        assertEquals(colour == 0 ? 0 : row.getContext().getColor(colour), shape.getColor().getDefaultColor());
        // A null size skips the size check.
        if (size != null) assertEquals(size, ((TextView) row.findViewById(R.id.fileSizeView)).getText().toString());
    }

    @Test
    public void rootsFoldersAndFilesAreListedAndATappedFileIsReturned() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Music").mkdirs();
        // 1536 bytes should show as "1.50 KB" (1536 / 1024 = 1.5), and the 5-byte file as "5
        // Bytes". The upper-case extension still gets the playlist icon.
        Files.write(new File(root, "List.M3U").toPath(), new byte[1536]);
        Files.write(new File(root, "notes.txt").toPath(), new byte[5]);
        // a removed SD card is listed as a volume without a directory
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "sdcard", new File("/storage/0000-0000"), "SD card", Process.myUserHandle(), Environment.MEDIA_UNMOUNTED).build());

        Activity activity = Robolectric.buildActivity(FileExplorerActivity.class).setup().get();
        // The activity asks for read access as soon as it starts.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        list = activity.findViewById(R.id.fileList);
        assertEquals(root.getAbsolutePath(), ((TextView) row(0).findViewById(R.id.fileNameTextView)).getText().toString());
        // At least two root rows are listed.
        assertTrue(list.getAdapter().getItemCount() >= 2);

        row(0).performClick();
        // Four rows: the parent row, the folder Music, then List.M3U before notes.txt.
        assertEquals(4, list.getAdapter().getItemCount());
        assertRow(0, "..", R.drawable.baseline_subdirectory_arrow_left_24, 0, null);
        assertRow(1, "Music", R.drawable.twotone_folder_24, R.color.picker_folder_bg, "");
        assertRow(2, "List.M3U", R.drawable.twotone_audio_file_24, R.color.picker_m3u_bg, "1.50 KB");
        assertRow(3, "notes.txt", R.drawable.twotone_insert_drive_file_24, R.color.picker_file_bg, "5 Bytes");
        // a file's row recycled for the parent row keeps no size
        RecyclerView.ViewHolder recycled = list.findViewHolderForAdapterPosition(3);
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(recycled, 0);
        // Binding the parent row into the holder that showed notes.txt must clear the size.
        // Otherwise a reused row would still show "5 Bytes".
        assertEquals("", ((TextView) recycled.itemView.findViewById(R.id.fileSizeView)).getText().toString());

        row(1).performClick();
        // Music is empty, so only its parent row remains.
        assertEquals(1, list.getAdapter().getItemCount());
        row(0).performClick();
        // From Music the parent row leads back to the root (four rows); from the root it leads to
        // the root list.
        assertEquals(4, list.getAdapter().getItemCount());
        row(0).performClick();
        assertEquals(root.getAbsolutePath(), ((TextView) row(0).findViewById(R.id.fileNameTextView)).getText().toString());

        row(0).performClick();
        // Opens the root again and taps List.M3U, the third row.
        row(2).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new File(root, "List.M3U").getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("selectedFilePath"));
    }

    @Test
    public void storageInfoPrintsEachStoragesPathAndSizes() {
        // System.out is restored in finally, so later output is not lost even if a listing call
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            StorageUtils.listStorage(RuntimeEnvironment.getApplication());
            StorageUtils.listSdCards(RuntimeEnvironment.getApplication());
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text.contains("Internal Storage - " + Environment.getExternalStorageDirectory().getAbsolutePath()));
        assertTrue(text.contains("External Storage 1 - "));
        assertTrue(text.contains("Total Space: ") && text.contains("Free Space: "));
        assertTrue(text.contains("Storage Path: "));
    }
}

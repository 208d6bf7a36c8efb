/*
 * Shows a list of FileItem entries in a RecyclerView, one inflated file_item row per entry, each
 * with an icon, a name and a size. The caller supplies the list through setFileList, which redraws
 * every row, and can register a listener that receives the FileItem of a tapped row. Each view
 * holder binds its row by choosing the icon, size text and rounded background color according to
 * whether the item is the parent link, a folder, an M3U file or any other file.
 */
package de.fenrito.linktv.file_explorer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.fenrito.linktv.R;

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    /**
     * Holds the caller's own list rather than a copy, so later changes to it appear only after
     * setFileList or a notify call. It may be null, which getItemCount treats as empty.
     */
    private List<FileItem> fileList;
    private OnItemClickListener onItemClickListener;
    /**
     * Used only to resolve the background colors in bind.
     */
    private Context oContext;

    public interface OnItemClickListener {
        void onItemClick(FileItem file);
    }

    public FileListAdapter(@NonNull Context context) {
        // Initialize fileList as an empty list
        this.oContext = context;
        this.fileList = new ArrayList<>();
    }

    /**
     * Replaces the whole list and redraws every row. Passing null leaves zero rows.
     */
    public void setFileList(List<FileItem> fileList) {
        this.fileList = fileList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.file_item, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        FileItem item = fileList.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return fileList != null ? fileList.size() : 0;
    }

    /**
     * Uses 1024-based units with strict bounds, so 1024 gives "1024 Bytes", 1536 gives "1.50 KB"
     * and exactly 1048576 gives "1024.00 KB". The decimal separator follows the default locale.
     */
    private String convertFileSize(long bytes) {
        String fileSize;

        if (bytes > 1024 * 1024) {
            float mbSize = bytes / (1024 * 1024f);
            fileSize = String.format("%.2f", mbSize) + " MB";
        } else if (bytes > 1024) {
            float kbSize = bytes / 1024f;
            fileSize = String.format("%.2f", kbSize) + " KB";
        } else {
            fileSize = bytes + " Bytes";
        }
        return fileSize;
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        private ImageView fileImageView;
        private TextView fileNameTextView;
        private TextView fileSizeView;

        FileViewHolder(View itemView) {
            super(itemView);
            fileNameTextView = itemView.findViewById(R.id.fileNameTextView);
            fileSizeView = itemView.findViewById(R.id.fileSizeView);
            fileImageView = itemView.findViewById(R.id.fileImageView);

            // Looks up fileList at tap time through the holder's current adapter position. That
            // position is NO_POSITION while the row is being removed or is not yet laid out, so
            // such taps are ignored.
            itemView.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onItemClickListener != null) {
                    onItemClickListener.onItemClick(fileList.get(position));
                }
            });
        }

        void bind(FileItem item) {
            // Set file name
            fileNameTextView.setText(item.getName());

            // Create background drawable
            GradientDrawable backgroundDrawable = new GradientDrawable();
            // The radius is in pixels, not dp.
            backgroundDrawable.setCornerRadius(16); // Adjust radius as needed

            // Determine colors and icons
            int backgroundColor;
            // Rows are recycled, so every branch sets the icon, size text and color. The parent
            // and folder branches clear the size so that a previous file's size does not remain.
            if (item.isParent()) {
                fileSizeView.setText("");
                fileImageView.setImageResource(R.drawable.baseline_subdirectory_arrow_left_24);
                backgroundColor = Color.TRANSPARENT;
            } else if (item.isFolder()) {
                fileSizeView.setText("");
                fileImageView.setImageResource(R.drawable.twotone_folder_24);
                backgroundColor = ContextCompat.getColor(oContext, R.color.picker_folder_bg);
            } else {
                if (item.isM3uFile()) {
                    fileImageView.setImageResource(R.drawable.twotone_audio_file_24);
                    backgroundColor = ContextCompat.getColor(oContext, R.color.picker_m3u_bg);
                } else {
                    fileImageView.setImageResource(R.drawable.twotone_insert_drive_file_24);
                    backgroundColor = ContextCompat.getColor(oContext, R.color.picker_file_bg);
                }
                fileSizeView.setText(convertFileSize(item.getSize()));
            }

            // Set background color
            backgroundDrawable.setColor(backgroundColor);

            // Set layered background
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{backgroundDrawable});
            // The colored rounded shape sits behind the icon only, not behind the whole row.
            fileImageView.setBackground(layerDrawable);
        }
    }

    // Method to set click listener
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }
}

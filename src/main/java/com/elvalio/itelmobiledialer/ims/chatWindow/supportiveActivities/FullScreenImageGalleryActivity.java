/*
 * Shows a three-column grid of the device's images and videos, newest first, and lets the user
 * pick up to ten of them to send on to a caption screen. A loader queries MediaStore and hands its
 * cursor to the adapter. The adapter puts a camera tile at position 0 and maps every later
 * position to cursor row position minus one. The activity and the adapter share the
 * `selectedFilePaths` list. The adapter reads it to draw each tile's check and dimming, and tile
 * taps and camera results change it. The next button and the counter are shown or hidden by
 * scaling them between 0 and 1. The loader is restarted on every resume and after each camera
 * capture, so newly added files appear in the grid.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.supportiveActivities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.FullscreenCameraCaptureActivity;
import com.elvalio.itelmobiledialer.customview.SquareImageView;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;

public class FullScreenImageGalleryActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    RecyclerView recyclerView;
    View handle;
    RelativeLayout container;
    GalleryAdapter adapter;
    /**
     * Absolute file paths, taken from the DATA column or from the camera result, in the order they
     * were picked. It is seeded from the intent extra, and tile taps cap it at ten entries.
     */
    ArrayList<String> selectedFilePaths = new ArrayList<>();
    ImageView nextButton;
    TextView countView;

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // With no cursor, getItemCount returns 1, so only the camera tile stays in the grid.
        adapter.cursor = null;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor leaves the adapter's current cursor and grid unchanged.
        if (cursor != null) {
            if (!cursor.moveToFirst()) {     // return from function if no results are found
                // An empty result still replaces the cursor, so the count becomes 0 + 1 and only
                // the camera tile is shown.
                adapter.cursor = cursor;
                adapter.notifyDataSetChanged();
                return;

            }
            // The cursor is replaced on every result, so the grid never keeps a cursor the loader
            // has closed.
            adapter.cursor = cursor;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen_image_gallery_activity_layout);

        // The hasExtra check keeps addAll from being handed the result of a missing extra.
        if (getIntent() != null && getIntent().hasExtra("KEY_ALREADY_SELECTED_FILE_PATHS")) {
            selectedFilePaths.addAll(getIntent().getStringArrayListExtra("KEY_ALREADY_SELECTED_FILE_PATHS"));
        }
        handle = findViewById(R.id.handle);
        container = findViewById(R.id.container);
        recyclerView = findViewById(R.id.recyclerView);
        // Three columns; SquareImageView keeps each cell as tall as it is wide.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);

        adapter = new GalleryAdapter();
        recyclerView.setAdapter(adapter);

        nextButton = findViewById(R.id.ivNext);
        countView = findViewById(R.id.tvCount);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected the tap does nothing. Otherwise the list goes to the
                // caption screen, and finish() removes this gallery from the back stack.
                if (selectedFilePaths.size() > 0) {
                    Intent intent = new Intent(FullScreenImageGalleryActivity.this, CaptionSetterActivity.class);
                    intent.putExtra("KEY_FILE_PATH_LIST", selectedFilePaths);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // The 10 ms animations set the starting state almost at once. For example, two
        // pre-selected paths show the button and the counter with the text "2".
        if (selectedFilePaths.size() == 0) {
            nextButton.animate().scaleY(0f).scaleX(0f).setDuration(10).start();
            countView.animate().scaleY(0f).scaleX(1f).setDuration(10).start();
        } else {
            nextButton.animate().scaleY(1f).scaleX(1f).setDuration(10).start();
            countView.animate().scaleY(1f).scaleX(1f).setDuration(10).start();
            countView.setText(String.valueOf(selectedFilePaths.size()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // 59: result of the camera capture screen started from the first grid cell
        if (requestCode == 59) {
            if (resultCode == RESULT_OK) {
                String filePath = data.getStringExtra("resultFilePath");
                if (!TextUtils.isEmpty(filePath)) {
                    // Asks the media scanner to index the new file so that a later MediaStore
                    // query can return it.
                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath)));
                    sendBroadcast(scanFileIntent);
                    // At ten selections the photo is not added and a toast explains the limit. The
                    // button and the counter are still shown with the unchanged size.
                    if (selectedFilePaths.size() >= 10) {
                        ToastUtil.showToast(getString(R.string.youCanSelectTenFiles));
                    } else {
                        selectedFilePaths.add(filePath);
                    }
                    // The photo counts as a tap on its tile: the next button and the count show.
                    nextButton.animate().scaleY(1).scaleX(1).setDuration(250).start();
                    countView.animate().scaleY(1).scaleX(1).setDuration(250).start();
                    countView.setText(String.valueOf(selectedFilePaths.size()));
                    // Restarting loader 0 re-runs onCreateLoader's query, 500 ms after the scan
                    // request. The grid then rebuilds from the new cursor in onLoadFinished.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoaderManager.getInstance(FullScreenImageGalleryActivity.this).restartLoader(0, null, FullScreenImageGalleryActivity.this);
                        }
                    }, 500);
                }
            } else {
                ToastUtil.showToast(getString(R.string.cancelled));
            }
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Queries the external Files table, which holds all media kinds, so the selection below
        // must narrow the rows to images and videos.
        Uri external = MediaStore.Files.getContentUri("external");

        String[] projectionPhotos = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.MediaColumns.SIZE
        };
        // This builds, for example, "(media_type=1 OR media_type=3) AND (_size > 0 )". Zero-byte
        // entries are dropped, and no selection arguments are needed.
        String selectionMimeType =
                "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        + " OR "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")"
                        + " AND "
                        + "(" + MediaStore.MediaColumns.SIZE + " > " + ((long) 0) + " )";

        // Sorting by date added, newest first, puts recent captures right after the camera tile.
        String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";


        return new CursorLoader(FullScreenImageGalleryActivity.this,
                external,
                projectionPhotos,
                selectionMimeType,
                null,
                sortOrder);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first load also happens here, since onCreate never starts the loader. Each return to
        // the screen re-queries, so files added meanwhile show up.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    final class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The cursor belongs to the loader; the adapter only moves and reads it while binding.
         */
        Cursor cursor;

        private GalleryAdapter() {
        }

        @NonNull
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_gallery_single_item, parent, false);
            return new GalleryItemViewHolder(itemView);
        }

        @Override
        public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            GalleryItemViewHolder itemHolder = (GalleryItemViewHolder) holder;

            // Position 0 is always the camera tile, and other positions read cursor row position -
            // 1. For example, position 5 binds row 4.
            if (position == 0) {
                itemHolder.selectionRadio.setVisibility(View.GONE);
                itemHolder.previewImage.setAlpha(1f);
                itemHolder.previewImage.setImageResource(R.drawable.blue_gallery_photo);
                itemHolder.previewImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent cameraCaptureIntent = new Intent(activity(), FullscreenCameraCaptureActivity.class);
                        // Request code 59 is the one onActivityResult checks for the captured file
                        // path.
                        startActivityForResult(cameraCaptureIntent, 59);
                    }
                });
                itemHolder.videoIndicator.setVisibility(View.GONE);
            } else if (cursor != null && cursor.moveToPosition(position - 1)) {
                // The same DATA path is the Glide source and the key into selectedFilePaths.
                final String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                Glide.with(FullScreenImageGalleryActivity.this).load(path).dontAnimate().centerCrop().crossFade().error(R.drawable.invalid_image_file).into(itemHolder.previewImage);
                // Any MIME type without "image" gets the video badge. The query only returns
                // images and videos.
                if (mimeType.contains("image")) {
                    itemHolder.videoIndicator.setVisibility(View.GONE);
                } else {
                    itemHolder.videoIndicator.setVisibility(View.VISIBLE);
                }
                itemHolder.selectionRadio.setVisibility(View.VISIBLE);
                // The check and the alpha are recomputed on every bind because holders are
                // recycled across different files.
                itemHolder.selectionRadio.setChecked(selectedFilePaths.contains(path));
                itemHolder.previewImage.setAlpha(selectedFilePaths.contains(path) ? .5f : 1f);

                // The radio only shows state; taps reach the image's listener, which toggles the
                // selection.
                itemHolder.selectionRadio.setClickable(false);
                itemHolder.previewImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click toggles the captured final path, not the cursor's current row,
                        // which later binds move elsewhere.
                        if (selectedFilePaths.contains(path)) {
                            selectedFilePaths.remove(path);
                            // Removing the last path hides the button and the counter again.
                            if (selectedFilePaths.size() == 0) {
                                nextButton.animate().scaleY(0).scaleX(0).setDuration(250).start();
                                countView.animate().scaleY(0).scaleX(0).setDuration(250).start();
                            }
                            itemHolder.selectionRadio.setChecked(false);
                            itemHolder.previewImage.setAlpha(1f);
                        } else {
                            // The add is refused at exactly ten, matching the limit in
                            // onActivityResult.
                            if (selectedFilePaths.size() == 10) {
                                ToastUtil.showToast(getString(R.string.youCanSelectTenFiles));
                            } else {
                                selectedFilePaths.add(path);
                                nextButton.animate().scaleY(1).scaleX(1).setDuration(250).start();
                                countView.animate().scaleY(1).scaleX(1).setDuration(250).start();
                                itemHolder.selectionRadio.setChecked(true);
                                itemHolder.previewImage.setAlpha(.5f);
                            }
                        }
                        // This runs after every tap, including a refused add, where the count
                        // stays at 10.
                        countView.setText(String.valueOf(selectedFilePaths.size()));
                    }
                });
            }
        }

        @Override
        public final int getItemCount() {
            // One extra item for the camera tile. For example, a 20-row cursor gives 21 grid
            // items.
            return cursor == null ? 1 : (cursor.getCount() + 1);
        }

        @NonNull
        private FullScreenImageGalleryActivity activity() {
            // This gives the click listener the outer activity as the Intent's context.
            return FullScreenImageGalleryActivity.this;
        }

        /**
         * Holds the tile's three child views, looked up once per inflated item and reused on each
         * bind.
         */
        final class GalleryItemViewHolder extends RecyclerView.ViewHolder {
            SquareImageView previewImage;
            AppCompatRadioButton selectionRadio;
            ImageView videoIndicator;

            public GalleryItemViewHolder(@NonNull View itemView) {
                super(itemView);
                previewImage = itemView.findViewById(R.id.ivPreview);
                selectionRadio = itemView.findViewById(R.id.radioButton);
                videoIndicator = itemView.findViewById(R.id.ivVideoIndicator);
            }
        }
    }
}

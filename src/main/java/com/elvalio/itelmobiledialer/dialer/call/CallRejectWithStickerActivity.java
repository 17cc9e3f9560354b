/*
 * Shows a three-column grid of sticker images that the callee can pick to reject a call. Tapping a
 * sticker returns its drawable ID as the activity result and closes the screen. The set of
 * stickers depends on AppPrefs.isMale(). While the screen is in the foreground, a local broadcast
 * receiver closes it when the call finishes, a dialogue stop is requested, or the call's status
 * becomes "call end".
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.TagLogger;

import java.util.ArrayList;

public class CallRejectWithStickerActivity extends BaseActivity {

    Button backButton;
    TagLogger logger = new TagLogger("CallReject");

    /**
     * Sticker drawable IDs for each list, filled in onCreate; b16, b20 and b24 are in both lists.
     */
    ArrayList<Integer> maleStickerIds = new ArrayList<>();
    ArrayList<Integer> femaleStickerIds = new ArrayList<>();

    /**
     * Listens on the dialer's local broadcast action while resumed; only one of its three checks
     * has to match for the screen to close.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("call_finish")) {
                finish();
            } else if (intent.hasExtra("stop_dialogue")) {
                finish();
            } else {
                // The status array must have at least two entries, with the status text at index
                // 1. A broadcast without this extra is ignored.
                String displaystatusArray[] = intent.getStringArrayExtra("display_status_callid");
                if (displaystatusArray == null) {
                    return;
                }
                // Compared with the localized call-end string, so the status in the broadcast must
                // use the same localized text.
                if (displaystatusArray[1].equals(getString(R.string.call_end))) {
                    finish();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_reject_with_sticker_layout);

        backButton = (Button) findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RecyclerView rvCalRejectStickerView = (RecyclerView) findViewById(R.id.rvCalRejectStickerView);
        // Three columns, scrolling vertically; a staggered grid lets items of different heights
        // pack together.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        rvCalRejectStickerView.setLayoutManager(staggeredGridLayoutManager);
        // The adapter is attached while still empty; setStickers later fills it and calls
        // notifyDataSetChanged to refresh the grid.
        StickerAdapter stickerAdapter = new StickerAdapter();
        rvCalRejectStickerView.setAdapter(stickerAdapter);

        femaleStickerIds.add(R.drawable.b19);
        femaleStickerIds.add(R.drawable.b16);
        femaleStickerIds.add(R.drawable.b21);
        femaleStickerIds.add(R.drawable.b22);
        femaleStickerIds.add(R.drawable.b20);
        femaleStickerIds.add(R.drawable.b24);

        maleStickerIds.add(R.drawable.b18);
        maleStickerIds.add(R.drawable.b16);
        maleStickerIds.add(R.drawable.b24);
        maleStickerIds.add(R.drawable.b26);
        maleStickerIds.add(R.drawable.b20);
        maleStickerIds.add(R.drawable.b31);


        // Only one of the two lists is handed to the adapter, chosen by the stored preference.
        if (AppPrefs.isMale()){
            logger.log("male");
            stickerAdapter.setStickers(maleStickerIds);
        }else{
            logger.log("female");
            stickerAdapter.setStickers(femaleStickerIds);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so the screen only reacts to broadcasts
        // while it is in the foreground; broadcasts sent while it is paused are missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    /**
     * Binds sticker drawable IDs to image cells and returns the tapped ID as the activity result.
     */
    final class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        ArrayList<Integer> stickers = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(CallRejectWithStickerActivity.this).inflate(R.layout.single_call_reject_sticker, viewGroup, false);
            return new StickerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            StickerViewHolder holder = ((StickerViewHolder) viewHolder);
            // A position outside the list leaves the cell without an image or click listener.
            if (position < stickers.size()){
                holder.preview.setImageResource(stickers.get(position));
                holder.preview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        // The drawable ID at the bound position is read when the cell is tapped
                        // and returned under KEY_REJECTION_STICKER_ID.
                        intent.putExtra("KEY_REJECTION_STICKER_ID", stickers.get(position));
                        // -1 is Activity.RESULT_OK, so the caller receives this as a successful
                        // result.
                        setResult(-1, intent);
                        finish();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return stickers.size();
        }

        /**
         * The IDs are copied into the adapter's own list, so later changes to the caller's list do
         * not affect the grid.
         */
        public void setStickers(ArrayList<Integer> stickers){
            this.stickers.clear();
            this.stickers.addAll(stickers);
            notifyDataSetChanged();
        }

        final class StickerViewHolder extends RecyclerView.ViewHolder {

            ImageView preview;

            public StickerViewHolder(View itemView) {
                super(itemView);
                preview = (ImageView) itemView.findViewById(R.id.ivPreview);
            }
        }
    }
}

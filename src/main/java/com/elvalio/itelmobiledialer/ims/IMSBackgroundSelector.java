/*
 * Shows a grid of 31 bundled background drawables and, when one is tapped, saves its resource id
 * in the DialerPref shared preferences under a key built from the launching intent, then closes.
 * onCreate fills backgroundIds, builds the key and hands that same list to BackgroundAdapter,
 * which binds each cell through a ViewHolder and loads the image with Glide. The key and the list
 * are activity state that the cells' click handlers read later, so onCreate must finish before any
 * cell can be tapped.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.ArrayList;

public class IMSBackgroundSelector extends BaseActivity
{
    /**
     * Joins the chat id and the encryption flag inside prefKey; it is part of every stored key, so
     * changing it means backgrounds saved under the old keys are no longer found.
     */
    private String separator = "01010101";
    private ImageView backButton;
    /**
     * Preference key for this chat's background, set in onCreate and read by every cell's click
     * handler.
     */
    String prefKey;

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setContentView(R.layout.select_background);

        // The order of these adds is the grid order: bg1 is position 0 and _30 is position 30, 31
        // cells in all.
        backgroundIds.add(R.drawable.bg1);
        backgroundIds.add(R.drawable._1);
        backgroundIds.add(R.drawable._2);
        backgroundIds.add(R.drawable._3);
        backgroundIds.add(R.drawable._4);
        backgroundIds.add(R.drawable._5);
        backgroundIds.add(R.drawable._6);
        backgroundIds.add(R.drawable._7);
        backgroundIds.add(R.drawable._8);
        backgroundIds.add(R.drawable._9);
        backgroundIds.add(R.drawable._10);
        backgroundIds.add(R.drawable._11);
        backgroundIds.add(R.drawable._12);
        backgroundIds.add(R.drawable._13);
        backgroundIds.add(R.drawable._14);
        backgroundIds.add(R.drawable._15);
        backgroundIds.add(R.drawable._16);
        backgroundIds.add(R.drawable._17);
        backgroundIds.add(R.drawable._18);
        backgroundIds.add(R.drawable._19);
        backgroundIds.add(R.drawable._20);
        backgroundIds.add(R.drawable._21);
        backgroundIds.add(R.drawable._22);
        backgroundIds.add(R.drawable._23);
        backgroundIds.add(R.drawable._24);
        backgroundIds.add(R.drawable._25);
        backgroundIds.add(R.drawable._26);
        backgroundIds.add(R.drawable._27);
        backgroundIds.add(R.drawable._28);
        backgroundIds.add(R.drawable._29);
        backgroundIds.add(R.drawable._30);

        // An _id of "abc" with is_encrypted 1 gives "abc010101011"; a missing is_encrypted counts
        // as 0, and a missing _id extra comes back as null and turns into the text "null" through
        // string concatenation.
        prefKey = getIntent().getStringExtra("_id") + separator + getIntent().getIntExtra("is_encrypted", 0);
        GridView bgGridView = findViewById(R.id.gv_menu);
        bgGridView.setVerticalSpacing(0);
        bgGridView.setHorizontalSpacing(0);
        BackgroundAdapter backgroundAdapter = new BackgroundAdapter(backgroundIds);
        bgGridView.setAdapter(backgroundAdapter);

        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Initialised with the instance, before onCreate runs, so the adds in onCreate always find a
     * list.
     */
    ArrayList<Integer> backgroundIds = new ArrayList<>();

    final class BackgroundAdapter extends BaseAdapter
    {

        private ArrayList<Integer> bgIds;

        @Override
        public final Object getItem(int position)
        {
            return getBackgroundId(position);
        }

        /**
         * Keeps a reference to the caller's list rather than a copy, so the grid shows whatever
         * that list holds.
         */
        public BackgroundAdapter(ArrayList<Integer> ids) {
            bgIds = ids;
        }

        @Override
        public final int getCount()
        {
            return bgIds.size();
        }

        public final Integer getBackgroundId(int position)
        {
            return bgIds.get(position);
        }

        @Override
        public final long getItemId(int position)
        {
            // The position doubles as the item id, which holds because the list is not changed
            // after onCreate.
            return position;
        }

        @Override
        public final View getView(final int position, View view, ViewGroup viewGroup)
        {
            ViewHolder holder;
            // Only new cells are inflated and given a holder; recycled cells reuse the holder
            // stored in their tag, which saves a view lookup on every bind.
            if (view == null)
            {
                view = getLayoutInflater().inflate(R.layout.background_item_layout, viewGroup, false);
                holder = new ViewHolder();
                holder.icon = view.findViewById(R.id.menu_icon);
                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }

            Glide.with(IMSBackgroundSelector.this)
                    .load(getBackgroundId(position))
                    .crossFade()
                    .thumbnail(0.2f)
                    .into(holder.icon);

            // Set again on every bind because a recycled cell would otherwise keep the handler,
            // and so the position, of the cell it showed before.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences sharedPreferences = getSharedPreferences("DialerPref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Stores the drawable resource id itself, not the grid index; apply writes in
                    // the background, so finish does not wait for the disk.
                    editor.putInt(prefKey, getBackgroundId(position)).apply();
                    finish();
                }
            });

            return view;
        }
    }

    /**
     * Caches the cell's ImageView so getView skips findViewById on recycled cells.
     */
    static final class ViewHolder
    {
        ImageView icon;
    }
}

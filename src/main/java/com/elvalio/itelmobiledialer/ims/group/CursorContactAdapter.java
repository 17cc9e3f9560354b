/*
 * Shows contacts from a Cursor with name, number, processed_number, subscribed_number and
 * presencestate columns, and mirrors checked rows as removable photo chips in a strip in the
 * hosting activity. Chips are keyed by processed_number in selectedViewIds, and row binding checks
 * a row when its processed_number is a key. A tap on a row or its box goes straight to
 * setItemSelected, which adds or removes the chip, asks for the row to be redrawn and refreshes
 * the "selected/total" count text. A chip's cross removes the chip and rebinds all rows. Rows with
 * a non-empty subscribed_number also get an icon and a presence status.
 */
package com.elvalio.itelmobiledialer.ims.group;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.util.ConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class CursorContactAdapter extends RecyclerView.Adapter<CursorContactAdapter.ContactViewHolder> {
    Activity activity;
    Cursor cursor;
    private boolean selectionEnabled;
    /**
     * processed_number to chip view id; it holds the checked state and the numerator of the count.
     */
    public HashMap<String, Integer> selectedViewIds;
    TextView countText;
    HorizontalScrollView selectedScroll;
    Handler scrollHandler;
    private int maxItems;
    /**
     * Row count of the current cursor, or 0 when there is none.
     */
    int totalCount;
    int currentPosition;

    /**
     * Holds one row's views; both listeners pass getAdapterPosition at click time, so a recycled
     * holder acts on the row it shows now.
     */
    public final class ContactViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rowLayout;
        public AppCompatCheckBox checkBox;
        public TextView nameText;
        public TextView numberText;
        public ImageView photoView;
        public ImageView btIconView;
        public ImageView statusIcon;

        public ContactViewHolder(View itemView) {
            super(itemView);
            this.nameText = (TextView)itemView.findViewById(R.id.group_person_name);
            this.numberText = (TextView)itemView.findViewById(R.id.group_mobile_no);
            this.photoView = (ImageView)itemView.findViewById(R.id.group_person_image);
            this.btIconView = (ImageView)itemView.findViewById(R.id.iv_icon_bt);
            this.checkBox = (AppCompatCheckBox)itemView.findViewById(R.id.group_check_box);
            this.statusIcon = (ImageView)itemView.findViewById(R.id.contact_person_status_icon);
            this.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is the box itself, and findViewById returns a view when its own id
                    // matches, so chk is v.
                    AppCompatCheckBox chk = (AppCompatCheckBox)v.findViewById(R.id.group_check_box);
                    boolean checked = chk.isChecked();
                    setItemSelected(getAdapterPosition(), checked);
                }
            });
            this.rowLayout = (RelativeLayout)itemView.findViewById(R.id.group_row_layout);
            this.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppCompatCheckBox chk = (AppCompatCheckBox)v.findViewById(R.id.group_check_box);
                    // The row has no check box behavior of its own, so the box is flipped first
                    // and its new state is used.
                    chk.setChecked(!chk.isChecked());
                    boolean checked = chk.isChecked();
                    setItemSelected(getAdapterPosition(), checked);
                }
            });
        }
    }

    public CursorContactAdapter(Activity activity, ArrayList<String> processedSelectedNumbers, boolean enableSelection) {
        this.selectedViewIds = new HashMap<>();
        this.currentPosition = -1;
        this.maxItems = 5;
        this.cursor = null;
        this.activity = activity;
        // The cursor is still null here, so totalCount is 0 until setCursor runs.
        this.totalCount = this.cursor == null ? 0 : this.cursor.getCount();
        this.selectedScroll = (HorizontalScrollView)this.activity.findViewById(R.id.group_scroll);
        this.countText = (TextView)this.activity.findViewById(R.id.group_number_text);
        // Each given number gets a chip; two numbers make the count read "2/0".
        if(processedSelectedNumbers != null) {
            this.selectedScroll.setVisibility(View.VISIBLE);
            for(int i = 0; i < processedSelectedNumbers.size(); ++i) {
                String subscribedNumber = processedSelectedNumbers.get(i);
                this.addSelectedChip(subscribedNumber);
            }
            this.countText.setText(this.selectedViewIds.size() + "/" + this.totalCount);
        }
        else {
            // With no preselection the count reads "0/0".
            StringBuilder countBuilder = new StringBuilder();
            countBuilder.append("0/");
            countBuilder.append(this.totalCount);
            this.countText.setText(countBuilder.toString());
        }
        this.selectionEnabled = enableSelection;
    }

    /**
     * Swaps the data source, redraws every row and updates the total in the count text.
     */
    public final void setCursor(Cursor newCursor) {
        this.cursor = newCursor;
        this.totalCount = newCursor == null ? 0 : newCursor.getCount();
        this.notifyDataSetChanged();
        // Keeps the selected part before "/"; "3/0" with a 25-row cursor becomes "3/25".
        String countString = this.countText.getText().toString();
        String[] items = countString.split("/");
        this.countText.setText(items[0] + "/" + this.totalCount);
    }

    public final void setItemSelected(int position, boolean isChecked) {
        // The strip is shown again when the first item is selected after it was hidden.
        if(selectedViewIds.size() == 0 && selectedScroll.getVisibility() == View.GONE) {
            selectedScroll.setVisibility(View.VISIBLE);
        }
        cursor.moveToPosition(position);
        // The chip key is processed_number, the same column onBindViewHolder checks against the
        // map.
        String processedNumber = this.cursor.getString(this.cursor.getColumnIndex("processed_number"));

        // The rebind runs on a later layout pass, after the map is updated below.
        notifyItemChanged(position);
        if(isChecked) {
            this.addSelectedChip(processedNumber);
        }
        else if(selectedViewIds != null && processedNumber != null && selectedViewIds.size() != 0) {
            // A number with no chip leaves the strip and the map unchanged; only the count is
            // rewritten.
            if(selectedViewIds.get(processedNumber) != null) {
                int viewId = selectedViewIds.get(processedNumber).intValue();
                RelativeLayout layout = (RelativeLayout)CursorContactAdapter.this.activity.findViewById(viewId);
                LinearLayout parent = (LinearLayout)CursorContactAdapter.this.activity.findViewById(R.id.group_selected_person_layout);
                parent.removeView(layout);
                this.selectedViewIds.remove(processedNumber);
            }
        }
        TextView selectedCount = (TextView)this.activity.findViewById(R.id.group_number_text);
        selectedCount.setText(selectedViewIds.size() + "/" + totalCount);
    }

    /**
     * Builds a removable chip for processedNumber, appends it to the selected strip and records its
     * view id in selectedViewIds under processedNumber.
     */
    private void addSelectedChip(String processedNumber) {
        Resources resources = this.activity.getResources();
        // At density 3.0 the 60 dp container becomes 180 px.
        int imageSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45.0f, resources.getDisplayMetrics());
        // At density 3.0 the 60 dp container becomes 180 px.
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, resources.getDisplayMetrics());
        int containerSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, resources.getDisplayMetrics());
        int imageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, resources.getDisplayMetrics());
        int crossSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, resources.getDisplayMetrics());
        int chipInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, resources.getDisplayMetrics());
        RelativeLayout selectedPersonLayout = new RelativeLayout(this.activity);
        selectedPersonLayout.setLayoutParams(new RelativeLayout.LayoutParams(containerSize, containerSize));
        RoundedImageView roundedPersonImage = new RoundedImageView(this.activity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
        layoutParams.setMargins(0, chipInset, 0, 0);
        roundedPersonImage.setLayoutParams(layoutParams);
        // Chips use only the device contact photo and fall back to the person icon; profile
        // pictures are not tried here.
        Bitmap pic = ConfigUtil.getContactPhoto(this.activity, processedNumber);
        if(pic != null) {
            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(this.activity.getResources(), pic);
            roundedDrawable.setCornerRadius(((float)Math.max(pic.getWidth(), pic.getHeight())) / 2.0f);
            roundedPersonImage.setImageDrawable(roundedDrawable);
        }
        else {
            roundedPersonImage.setImageResource(R.drawable.person_icon);
        }
        selectedPersonLayout.addView(roundedPersonImage);
        // Every chip gets a cross, so preselected numbers can be removed as well.
        ImageView cross = new ImageView(this.activity);
        RelativeLayout.LayoutParams crossLayout = new RelativeLayout.LayoutParams(crossSize, crossSize);
        crossLayout.setMargins(0, imageMargin, chipInset, 0);
        // ALIGN_PARENT_RIGHT puts the cross in the top-right corner.
        crossLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cross.setLayoutParams(crossLayout);
        cross.setImageResource(R.drawable.cross_icon);
        cross.setClickable(true);
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The cross's parent is the chip container, whose id is the value stored in
                // selectedViewIds.
                int id = ((View)v.getParent()).getId();
                String key = "";
                // Finds the number by value in a linear scan; with no match, key stays empty and
                // the map remove has no effect.
                for(Map.Entry<String, Integer> entry : selectedViewIds.entrySet()) {
                    if(entry.getValue().intValue() == id) {
                        key = entry.getKey();
                        break;
                    }
                }
                RelativeLayout person_layout = (RelativeLayout)CursorContactAdapter.this.activity.findViewById(id);
                LinearLayout selected_person_layout = (LinearLayout) CursorContactAdapter.this.activity.findViewById(R.id.group_selected_person_layout);
                selected_person_layout.removeView(person_layout);
                CursorContactAdapter.this.selectedViewIds.remove(key);
                // Every row is rebound because the chip holds no row position; the matching row
                // then shows unchecked.
                notifyDataSetChanged();
                TextView countText = (TextView) CursorContactAdapter.this.activity.findViewById(R.id.group_number_text);
                int checkedLength = CursorContactAdapter.this.selectedViewIds.size();
                countText.setText(checkedLength + "/" + totalCount);
            }
        });
        selectedPersonLayout.addView(cross);
        int id;
        // View.generateViewId exists only from API 17; older devices use ViewIdGenerator.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            id = View.generateViewId();
        }
        else {
            id = ViewIdGenerator.generateId();
        }
        selectedPersonLayout.setId(id);
        LinearLayout selectedStrip = (LinearLayout)this.activity.findViewById(R.id.group_selected_person_layout);
        selectedStrip.addView(selectedPersonLayout);
        // This entry links processed_number to the chip for removal, for the row check state and
        // for the count.
        this.selectedViewIds.put(processedNumber, new Integer(id));
        // Created on the first chip, on the thread that adds it, and used to defer scrolling.
        if(this.scrollHandler == null) {
            this.scrollHandler = new Handler();
        }
        // Posted so the scroll runs after the new chip is laid out. FOCUS_RIGHT brings the newest
        // chip into view.
        this.scrollHandler.post(new Runnable() {
            @Override
            public final void run() {
                selectedScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    @Override
    public final int getItemCount() {
        int size;
        if(this.cursor == null) {
            size = 0;
        }
        else {
            size = this.cursor.getCount();
        }
        return size;
    }

    @Override
    public final ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.group_add_contacts_row, parent, false));
    }

    @Override
    public final void onBindViewHolder(ContactViewHolder holder, int position) {
        Bitmap profilePicture;
        // The cursor is shared by all rows, so it is moved before each read.
        this.cursor.moveToPosition(position);
        String name = this.cursor.getString(this.cursor.getColumnIndex("name"));
        String phoneNumber = this.cursor.getString(this.cursor.getColumnIndex("number"));
        // subscribedNumber holds the processed_number column and is used only for the checked
        // state; uri holds subscribed_number.
        String subscribedNumber = this.cursor.getString(this.cursor.getColumnIndex("processed_number"));
        String uri = this.cursor.getString(this.cursor.getColumnIndex("subscribed_number"));
        int presenceState = this.cursor.getInt(this.cursor.getColumnIndex("presencestate"));

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("name: ");
        logBuilder.append(phoneNumber);
        logBuilder.append(" name: ");
        logBuilder.append(name);
        Log.v("CreateGroupAdapter", logBuilder.toString());
        String text = name;
        // A null or empty name is shown as "Text".
        if(name == null || name.length() == 0) {
            text = "Text";
        }
        holder.nameText.setText(text);
        holder.numberText.setText(phoneNumber);
        this.cursor.getString(this.cursor.getColumnIndex("photo_uri"));

        // Photo lookup uses the raw number column: the 96x96 profile picture first, then the
        // contact photo, then the person icon.
        profilePicture = ProfileManager.loadProfilePicture(this.activity, phoneNumber, 96, 96);
        if(profilePicture != null) {
            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(this.activity.getResources(), profilePicture);
            roundedDrawable.setCornerRadius(((float)Math.max(profilePicture.getWidth(), profilePicture.getHeight())) / 2.0f);
            holder.photoView.setImageDrawable(roundedDrawable);
        }
        else {
            Bitmap picture = ConfigUtil.getContactPhoto(this.activity, phoneNumber);
            if(picture != null) {
                RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(this.activity.getResources(), picture);
                roundedDrawable.setCornerRadius(((float)Math.max(picture.getWidth(), picture.getHeight())) / 2.0f);
                holder.photoView.setImageDrawable(roundedDrawable);
            }
            else {
                holder.photoView.setImageResource(R.drawable.person_icon);
            }
        }

        // A non-empty subscribed_number marks the contact as reachable in the app; presencestate 1
        // shows the active icon and any other value shows busy.
        if(uri != null && uri.length() > 0) {
            holder.btIconView.setImageResource(R.drawable.bt_user_icon);
            holder.statusIcon.setVisibility(View.VISIBLE);
            if(presenceState == 1) {
                holder.statusIcon.setImageResource(R.drawable.active);
            }
            else {
                holder.statusIcon.setImageResource(R.drawable.busy);
            }
        }
        else {
            // Holders are recycled, so both icons are cleared here; otherwise a previous row's
            // icons would remain.
            holder.btIconView.setImageDrawable(null);
            holder.statusIcon.setVisibility(View.INVISIBLE);
        }
        // The box follows selectedViewIds and not the cursor, so chips removed elsewhere appear
        // unchecked after a rebind.
        if(this.selectedViewIds.containsKey(subscribedNumber)) {
            holder.checkBox.setChecked(true);
            return;
        }
        holder.checkBox.setChecked(false);
    }
}

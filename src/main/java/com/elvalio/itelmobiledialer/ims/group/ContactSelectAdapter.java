/*
 * Shows contacts from a Cursor in a RecyclerView and mirrors the checked rows as photo chips in a
 * horizontal strip that is looked up by id in the hosting activity. selectedViewIds maps each
 * selected number to its chip's view id. Row binding reads it to set each check box, and the count
 * text shows its size over the cursor's row count. A tap on a row or its box runs onCheckChanged
 * and then setItemSelected, which adds or removes a chip and asks for the row to be redrawn; a
 * chip's cross icon removes the chip through removeSelectedChip. The constructor needs the strip,
 * scroll view and count text in the activity's layout, and rows appear only after setCursor
 * supplies a cursor.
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
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.util.ConfigUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ContactSelectAdapter extends RecyclerView.Adapter<ContactSelectAdapter.SelectableContactHolder> {
    Activity activity;
    boolean includeExisting;
    /**
     * Numbers that get chips in the constructor; unless includeExisting is true, taps on rows
     * holding one of them are ignored. May be null.
     */
    ArrayList<String> existingNumbers;
    /**
     * Numbers added when a box is checked and removed when it is unchecked, in onCheckChanged
     * only.
     */
    ArrayList<String> selectedNumbers;
    /**
     * Position of the last pick in single or exclusive mode, or -1 before any pick; it is used to
     * uncheck that row when another is picked.
     */
    int currentPosition;
    Cursor cursor;
    boolean singleSelect;
    boolean exclusiveSelect;
    /**
     * Number to chip view id; it holds the checked state and supplies the numerator of the count
     * text.
     */
    public HashMap<String, Integer> selectedViewIds;
    /**
     * Shows "selected/total", for example "2/40".
     */
    TextView countText;
    HorizontalScrollView selectedScroll;
    /**
     * Created on the first chip, on the thread that adds it, and used to defer scrolling.
     */
    Handler scrollHandler;
    private int maxItems;
    /**
     * Row count of the current cursor, or 0 when there is none.
     */
    private int totalCount;
    /**
     * Number of the row most recently bound or tapped; the click handlers read it.
     */
    String currentNumber;

    @Override
    public final void onBindViewHolder(SelectableContactHolder holder, final int position) {
        Bitmap icon;
        // The cursor is shared by every row, so it must be moved before each read.
        cursor.moveToPosition(position);
        String number = cursor.getString(cursor.getColumnIndex("subscribed_number"));
        // This is the last bound row, not necessarily the one tapped later; onCheckChanged reloads
        // it from the tapped position.
        currentNumber = number;
        String name = cursor.getString(cursor.getColumnIndex("name"));
        Log.v("CreateGroupAdapter", "name: " + number + " name: " + name);
        String dipName = name;
        // A null or empty name is shown as "Text".
        if (name == null || name.length() == 0) {
            dipName = "Text";
        }
        holder.nameText.setText(dipName);
        String dispNumber = number;
        // Only numbers with a letter or a space, such as SIP-style ids, are passed through
        // formatDisplayNumber; digit-only values such as "+15551234" are shown as stored.
        if (dispNumber.matches(".*[a-z A-Z].*")) {
            dispNumber = NetworkUtil.formatDisplayNumber(dispNumber);
        }
        holder.numberText.setText(dispNumber);
        // Photo lookup order: the 96x96 profile picture for the normalized number, then the device
        // contact photo for the shown number, then the default person icon.
        Bitmap bitmap = ProfileManager.loadProfilePicture(activity, NetworkUtil.normalizeNumber(dispNumber), 96, 96);
        if (bitmap != null) {
            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
            // A radius of half the larger side makes the image round; a 96x96 bitmap gets radius
            // 48.
            dr.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
            holder.photoView.setImageDrawable(dr);
        } else if ((icon = ConfigUtil.getContactPhoto(activity, dispNumber)) != null) {
            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(activity.getResources(), icon);
            dr.setCornerRadius(Math.max(icon.getWidth(), icon.getHeight()) / 2.0f);
            holder.photoView.setImageDrawable(dr);
        } else {
            holder.photoView.setImageResource(R.drawable.person_icon);
        }
        // The box is checked when the number is a key either as shown or in normalized form.
        if (!(selectedViewIds.containsKey(dispNumber)) && !(selectedViewIds.containsKey(NetworkUtil.normalizeNumber(dispNumber)))) {
            holder.checkBox.setChecked(false);
        } else {
            holder.checkBox.setChecked(true);
        }
    }

    public ContactSelectAdapter(Activity activity, ArrayList<String> existingNumbers, boolean singleSelect, boolean includeExisting) {
        selectedNumbers = new ArrayList<>();
        this.existingNumbers = new ArrayList<>();
        currentNumber = "";
        currentPosition = -1;
        maxItems = 5;
        selectedViewIds = new HashMap<>();
        // The cursor is still null at this point, so totalCount starts at 0 and the count shows
        // "n/0" until setCursor runs.
        cursor = null;
        this.activity = activity;
        this.includeExisting = includeExisting;
        // Replaces the empty list set above with the caller's list, which may be null.
        this.existingNumbers = existingNumbers;
        totalCount = cursor == null ? 0 : cursor.getCount();
        // These views belong to the activity and not to the rows, so the activity must already
        // have set a layout that contains them.
        selectedScroll = this.activity.findViewById(R.id.group_scroll);
        countText = this.activity.findViewById(R.id.group_number_text);
        // Each existing number gets a chip, with a cross only when includeExisting is true; three
        // numbers give "3/0".
        if (existingNumbers != null) {
            selectedScroll.setVisibility(View.VISIBLE);
            int i = 0;
            while (i < existingNumbers.size()) {
                addSelectedChip(existingNumbers.get(i), includeExisting);
                i++;
            }
            countText.setText(selectedViewIds.size() + "/" + totalCount);
        } else {
            countText.setText("0/" + totalCount);
        }
        this.singleSelect = singleSelect;
        // assigns the field to itself, so exclusiveSelect keeps its default value
        this.exclusiveSelect = exclusiveSelect;
    }

    /**
     * Swaps the data source, redraws every row and updates the total part of the count text.
     */
    public final void setCursor(Cursor newCursor) {
        cursor = newCursor;
        int count;
        if (newCursor == null) {
            count = 0;
        } else {
            count = newCursor.getCount();
        }
        totalCount = count;
        notifyDataSetChanged();
        // Keeps the selected part before "/" and replaces the total; "2/0" with a 40-row cursor
        // becomes "2/40".
        String countString = countText.getText().toString();
        String[] parts = countString.split("/");
        countText.setText(parts[0] + "/" + totalCount);
    }

    public final void setItemSelected(int position, boolean isChecked) {
        // Shows the strip again when the first item is selected after it was hidden.
        if ((selectedViewIds.size() == 0) && selectedScroll.getVisibility() == View.GONE) {
            selectedScroll.setVisibility(View.VISIBLE);
        }
        cursor.moveToPosition(position);
        String number = cursor.getString(cursor.getColumnIndex("subscribed_number"));
        // When includeExisting is false, existing numbers return here with no redraw and no chip
        // change.
        if (!includeExisting && existingNumbers != null && existingNumbers.contains(number)) {
            return;
        } else {
            // The rebind runs on a later layout pass, after the map is updated below, so the box
            // reflects the new state.
            notifyItemChanged(position);
        }
        if (isChecked) {
            addSelectedChip(number, includeExisting);
        } else if (selectedViewIds != null && number != null && (selectedViewIds.size() != 0)) {
            Integer viewId = selectedViewIds.get(number);
            if (viewId != null) {
                RelativeLayout layout = activity.findViewById(viewId.intValue());
                LinearLayout parent = activity.findViewById(R.id.group_selected_person_layout);
                if (layout != null) {
                    parent.removeView(layout);
                }
            }
            selectedViewIds.remove(number);
        }
        // The count is recomputed from the map, so it also covers the single-select uncheck that
        // ran before.
        TextView textView = activity.findViewById(R.id.group_number_text);
        textView.setText(selectedViewIds.size() + "/" + totalCount);
    }

    /**
     * Builds a chip for number: a photo, plus a cross icon when removable is true. It appends the
     * chip to the selected strip and records its view id under number.
     */
    private void addSelectedChip(String number, boolean removable) {
        int viewId;
        Resources resources = activity.getResources();
        // The sizes are in dp; at density 2.0 the 45 dp photo becomes 90 px.
        int selectedImageDim = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45.0f, resources.getDisplayMetrics());
        // The sizes are in dp; at density 2.0 the 45 dp photo becomes 90 px.
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, resources.getDisplayMetrics());
        int layoutDim = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, resources.getDisplayMetrics());
        int crossIconMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, resources.getDisplayMetrics());
        int crossIconDim = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, resources.getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, resources.getDisplayMetrics());
        // The chip is a 60 dp square holding a 45 dp photo placed 10 dp from the top.
        RelativeLayout selectedPersonLayout = new RelativeLayout(activity);
        selectedPersonLayout.setLayoutParams(new RelativeLayout.LayoutParams(layoutDim, layoutDim));
        RoundedImageView photoView = new RoundedImageView(activity);
        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(selectedImageDim, selectedImageDim);
        rParams.setMargins(0, margin, 0, 0);
        photoView.setLayoutParams(rParams);
        // Same photo lookup order as the rows, but with the number exactly as given, without
        // normalizing it.
        Bitmap bitmap = ProfileManager.loadProfilePicture(activity, number, 96, 96);
        if (bitmap != null) {
            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
            dr.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
            photoView.setImageDrawable(dr);
        } else {
            Bitmap contactPhoto = ConfigUtil.getContactPhoto(activity, number);
            if (contactPhoto != null) {
                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(activity.getResources(), contactPhoto);
                dr.setCornerRadius(Math.max(contactPhoto.getWidth(), contactPhoto.getHeight()) / 2.0f);
                photoView.setImageDrawable(dr);
            } else {
                photoView.setImageResource(R.drawable.person_icon);
            }
        }
        selectedPersonLayout.addView(photoView);
        if (removable) {
            ImageView crossIcon = new ImageView(activity);
            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(crossIconDim, crossIconDim);
            lParams.setMargins(0, crossIconMargin, margin, 0);
            // ALIGN_PARENT_RIGHT puts the cross in the chip's top-right corner.
            lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            crossIcon.setLayoutParams(lParams);
            crossIcon.setImageResource(R.drawable.cross_icon);
            crossIcon.setClickable(true);
            // removeSelectedChip finds the chip through the cross icon's parent, which is this
            // container.
            crossIcon.setOnClickListener(this::removeSelectedChip);
            selectedPersonLayout.addView(crossIcon);
        }
        // View.generateViewId exists only from API 17; older devices use ViewIdGenerator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            viewId = View.generateViewId();
        } else {
            viewId = ViewIdGenerator.generateId();
        }
        selectedPersonLayout.setId(viewId);
        LinearLayout selectedLayout = activity.findViewById(R.id.group_selected_person_layout);
        selectedLayout.addView(selectedPersonLayout);
        // This entry links the number to its chip for removal, for the row check state and for the
        // count.
        selectedViewIds.put(number, viewId);
        if (scrollHandler == null) {
            scrollHandler = new Handler();
        }
        // Posted rather than run inline, so the scroll happens after the new chip is laid out.
        // FOCUS_RIGHT scrolls to the newest chip at the end.
        scrollHandler.post(new Runnable() {
            @Override
            public final void run() {
                selectedScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Removes the chip that owns the tapped cross and refreshes the rows and the count.
     */
    private void removeSelectedChip(View crossIcon) {
        int viewId = ((View) crossIcon.getParent()).getId();
        String number = "";
        // Looks up the number by value in a linear scan; if no entry matches, number stays empty
        // and the map remove below has no effect.
        for (Map.Entry<String, Integer> entry : selectedViewIds.entrySet()) {
            if (entry.getValue() == viewId) {
                number = entry.getKey();
                break;
            }
        }
        RelativeLayout relativeLayout = activity.findViewById(viewId);
        LinearLayout selectedPersonLayout = activity.findViewById(R.id.group_selected_person_layout);
        selectedPersonLayout.removeView(relativeLayout);
        selectedViewIds.remove(number);
        // Every row is rebound because the chip holds no row position; the matching row then shows
        // unchecked.
        notifyDataSetChanged();
        TextView textView = activity.findViewById(R.id.group_number_text);
        textView.setText(selectedViewIds.size() + "/" + totalCount);
    }

    @Override
    public final int getItemCount() {
        int size;
        // No cursor means an empty list.
        if (cursor == null) {
            size = 0;
        } else {
            size = this.cursor.getCount();
        }
        return size;
    }

    @Override
    public final SelectableContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without being attached; RecyclerView adds it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_add_contacts_row, parent, false);
        SelectableContactHolder holder = new SelectableContactHolder(view);
        return holder;
    }

    /**
     * Holds one row's views; its listeners use getAdapterPosition at click time, so a recycled
     * holder acts on the row it shows now.
     */
    public final class SelectableContactHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rowLayout;
        public AppCompatCheckBox checkBox;
        public TextView nameText;
        public TextView numberText;
        public ImageView photoView;

        public SelectableContactHolder(View itemView) {
            super(itemView);
            this.nameText = (TextView) itemView.findViewById(R.id.group_person_name);
            this.numberText = (TextView)itemView.findViewById(R.id.group_mobile_no);
            this.photoView = (ImageView)itemView.findViewById(R.id.group_person_image);
            this.checkBox = (AppCompatCheckBox)itemView.findViewById(R.id.group_check_box);
            this.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    onCheckChanged(v);
                }
            });
            this.rowLayout = (RelativeLayout)itemView.findViewById(R.id.group_row_layout);
            this.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    onRowClicked(v);
                }
            });
        }

        private void onCheckChanged(View v) {
            int position = getAdapterPosition();
            // Takes the number from the tapped row instead of the last bound one, unless the
            // position is no longer valid.
            if (position != RecyclerView.NO_POSITION && cursor.moveToPosition(position)) {
                currentNumber = cursor.getString(cursor.getColumnIndex("subscribed_number"));
            }
            if(includeExisting || ContactSelectAdapter.this.existingNumbers == null || !ContactSelectAdapter.this.existingNumbers.contains(ContactSelectAdapter.this.currentNumber)) {
                AppCompatCheckBox chk = (AppCompatCheckBox)v.findViewById(R.id.group_check_box);
                boolean checked = chk.isChecked();
                // Only numbers that ContactDataHelper.lookupNumber resolves to a non-empty value
                // go on; otherwise the tap changes only the box.
                if(!currentNumber.equals("") && !NetworkUtil.isNullOrEmpty(ContactDataHelper.lookupNumber(currentNumber))) {
                    Log.e("printing number1 ", ContactDataHelper.lookupNumber(currentNumber));
                    if(includeExisting  || existingNumbers == null || !existingNumbers.contains(currentNumber)) {
                        if(checked)
                            selectedNumbers.add(currentNumber);
                        else
                            selectedNumbers.remove(currentNumber);
                        // In single or exclusive mode the previous pick is unchecked first:
                        // picking row 2 and then row 5 removes row 2's chip, sets currentPosition
                        // to 5 and then adds row 5's chip.
                        if(singleSelect || exclusiveSelect) {
                            if(ContactSelectAdapter.this.currentPosition != -1) {
                                setItemSelected(currentPosition, false);
                            }
                            currentPosition = getAdapterPosition();
                        }

                        // Applies this tap's state: it adds or removes the chip, asks for the row
                        // to be redrawn and refreshes the count.
                        setItemSelected(getAdapterPosition(), checked);
                    }
                }
            }
        }

        private void onRowClicked(View v) {
            if(ContactSelectAdapter.this.includeExisting || ContactSelectAdapter.this.existingNumbers == null || !ContactSelectAdapter.this.existingNumbers.contains(ContactSelectAdapter.this.currentNumber)) {
                AppCompatCheckBox chk = (AppCompatCheckBox)v.findViewById(R.id.group_check_box);
                // Flips the box and then runs its click listener, so a row tap follows the same
                // path as a tap on the box.
                chk.setChecked(!chk.isChecked());
                chk.callOnClick();
            }
        }
    }
}

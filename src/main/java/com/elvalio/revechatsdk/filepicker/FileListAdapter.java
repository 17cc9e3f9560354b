/*
 * Adapter that renders FileItem rows for the document picker's list. getView reuses a recycled row
 * or inflates the given layout. It then fills in a type icon, the name, the formatted size and the
 * date from the item at that position in the shared list.
 */
package com.elvalio.revechatsdk.filepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.Utility.FileUtils;

import java.util.List;

public final class FileListAdapter extends ArrayAdapter {
    private List<FileItem> items;
    private Context context;
    private int layoutResId;


    public FileListAdapter(Context context, int layoutResourceId, List items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResId = layoutResourceId;
        // This is the same list given to the superclass, so additions by the caller followed by
        // notifyDataSetChanged are shown.
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        FileItem item = items.get(position);
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent builds the row without layout params from the list.
            row = inflater.inflate(layoutResId, null);
        }

        if (item != null) {

            TextView docName = (TextView) row.findViewById(AppResources.Ids.docName);
            TextView docSize = (TextView) row.findViewById(AppResources.Ids.docSize);
            TextView docDate = (TextView) row.findViewById(AppResources.Ids.docDate);
            ImageView docIconView = (ImageView) row.findViewById(AppResources.Ids.docImageView);

            // FileChooser lists only these four suffixes, so each of its items gets an icon;
            // x.docx fails the .doc test and reaches the last branch.
            if (item.name.endsWith(".pdf")) {
                docIconView.setImageResource(AppResources.Drawables.revechatsdk_ic_type_pdf);
            } else if (item.name.endsWith(".txt")) {
                docIconView.setImageResource(AppResources.Drawables.revechatsdk_ic_type_txt);
            } else if (item.name.endsWith(".doc")) {
                docIconView.setImageResource(AppResources.Drawables.revechatsdk_ic_type_doc);
            } else if (item.name.endsWith(".docx")) {
                docIconView.setImageResource(AppResources.Drawables.revechatsdk_ic_type_doc);
            }

            // Each view is null-checked so that a row layout may leave out any of the text views.
            if (docName != null)
                docName.setText(item.name);

            if (docSize != null?true:false)
                docSize.setText(FileUtils.formatFileSize(item.size));

            if (docDate != null?true:false)
                docDate.setText(item.date);

        }

        return row;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
}

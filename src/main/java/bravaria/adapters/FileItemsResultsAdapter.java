/*
 * Shows a list of FileItem entries as rows with a name and a human-readable size, using the radio
 * station row layout. The constructor copies the given list into the adapter's own list. Later
 * changes to the caller's list are not seen until a new adapter is built.
 */
package bravaria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import bravaria.R;
import bravaria.beans.FileItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FileItemsResultsAdapter extends BaseAdapter {

    private final List<FileItem> fileItems = new ArrayList<>();
    private LayoutInflater rowInflater;

    public FileItemsResultsAdapter(Context c, List<FileItem> files) {
        rowInflater = LayoutInflater.from(c);
        fileItems.addAll(files);
    }

    @Override
    public int getCount() {
        return fileItems.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so each row starts
        // from the layout's defaults.
        LinearLayout rowLayout = (LinearLayout) rowInflater.inflate(R.layout.layout_radio_station_row, parent, false);

        TextView rowTitle = (TextView) rowLayout.findViewById(R.id.radio_station_title);
        TextView rowDescription = (TextView) rowLayout.findViewById(R.id.radio_station_info);
        FileItem currentItem = fileItems.get(position);

        rowTitle.setText(currentItem.getName());
        rowDescription.setText("Size: " + readableFileSize(currentItem.getSize()));

        // The tag carries the item, so code holding only the row view can reach its FileItem.
        rowLayout.setTag(currentItem);
        return rowLayout;
    }

    /**
     * Picks the power of 1024 from the base-1024 logarithm, then formats with at most one decimal.
     * For example, 1536 gives a log ratio of about 1.06, so digitGroups is 1 and 1536/1024 = 1.5,
     * giving "1.5 kB". Zero or negative sizes return "0" with no unit, which also keeps log10 away
     * from non-positive input.
     */
    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}

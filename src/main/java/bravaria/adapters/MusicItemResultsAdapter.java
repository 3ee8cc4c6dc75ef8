/*
 * Shows MusicItem search results as rows with a title and an "Artist: …" line, reusing the radio
 * station row layout. Items are copied into the adapter's own list at construction. Each row's
 * view tag holds its MusicItem, and SearchFragment's click listener reads that tag to find the
 * chosen item.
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
import bravaria.beans.MusicItem;

import java.util.ArrayList;
import java.util.List;

public class MusicItemResultsAdapter extends BaseAdapter {

    private final List<MusicItem> musicItems = new ArrayList<>();
    private LayoutInflater rowInflater;

    public MusicItemResultsAdapter(Context c, List<MusicItem> items) {
        rowInflater = LayoutInflater.from(c);
        musicItems.addAll(items);
    }

    @Override
    public int getCount() {
        return musicItems.size();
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
        // Inflates a fresh row for every position and ignores convertView.
        LinearLayout rowLayout = (LinearLayout) rowInflater.inflate(R.layout.layout_radio_station_row, parent, false);

        TextView rowTitle = (TextView) rowLayout.findViewById(R.id.radio_station_title);
        TextView rowDescription = (TextView) rowLayout.findViewById(R.id.radio_station_info);
        MusicItem currentItem = musicItems.get(position);

        rowTitle.setText(currentItem.getName());
        rowDescription.setText("Artist: " + currentItem.getArtistName());

        // getItem returns null here, so listeners get the row's MusicItem from this tag.
        rowLayout.setTag(currentItem);
        return rowLayout;
    }
}

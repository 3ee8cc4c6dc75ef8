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

/**
 * Shows one row per search result, with its name and artist, in the same row layout as the local
 * file list.
 */
public class MusicItemResultsAdapter extends BaseAdapter {

    private final List<MusicItem> musicItems = new ArrayList<>();
    private LayoutInflater stationInflater;

    public MusicItemResultsAdapter(Context c, List<MusicItem> radioStations) {
        stationInflater = LayoutInflater.from(c);
        // The list is copied, so later changes to the caller's list do not reach this adapter; a
        // new adapter is needed to show them.
        musicItems.addAll(radioStations);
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
        LinearLayout stationLayout = (LinearLayout) stationInflater.inflate(R.layout.layout_radio_station_row, parent, false);

        TextView stationTitle = (TextView) stationLayout.findViewById(R.id.radio_station_title);
        TextView stationDescription = (TextView) stationLayout.findViewById(R.id.radio_station_info);
        MusicItem currentStation = musicItems.get(position);

        stationTitle.setText(currentStation.getName());
        stationDescription.setText("Artist: " + currentStation.getArtistName());

        // SearchFragment reads the clicked MusicItem back from this tag, so the tag must stay set.
        stationLayout.setTag(currentStation);
        return stationLayout;
    }
}

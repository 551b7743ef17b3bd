/*
 * Shows zones in a spinner as "#number name", for both the closed view and each dropdown row,
 * reading items from the list it was given. For example, zoneNumber "3" and zoneName "Centrum"
 * display as "#3 Centrum". The base ArrayAdapter creates and reuses the row views, and this class
 * only replaces their text.
 */
package pl.dramelix.atos.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.dramelix.atos.dto.ZoneDTO;

public class ZoneSpinnerAdapter extends ArrayAdapter<ZoneDTO> {
    private final List<ZoneDTO> zones;

    public ZoneSpinnerAdapter(Context context, int resource, List<ZoneDTO> zones) {
        super(context, resource, zones);
        this.zones = zones;
    }

    @Override
    public int getCount() {
        return zones.size();
    }

    @Override
    public ZoneDTO getItem(int position) {
        return zones.get(position);
    }

    @Override
    public long getItemId(int position) {
        // zoneId is parsed as a decimal long, so an id that is not an integer throws
        // NumberFormatException here.
        return Long.parseLong(zones.get(position).zoneId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs the resource passed to the constructor to be a layout whose root is a
        // TextView.
        TextView v = (TextView) super.getView(position, convertView, parent);
        ZoneDTO zone = zones.get(position);

        v.setText("#" + zone.zoneNumber + " " + zone.zoneName);
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getDropDownView(position, convertView, parent);
        ZoneDTO zone = zones.get(position);

        v.setText("#" + zone.zoneNumber + " " + zone.zoneName);
        return v;
    }
}

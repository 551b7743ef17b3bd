/*
 * Binds a list of zones into a RecyclerView, one row per zone showing its label, a colour swatch
 * and a driver count, and reports row taps through ZoneSelectListener. Each bind copies the zone's
 * id and number into the holder, so a tap can pass them on without reading the list again. The
 * list is kept by reference, so later changes to it appear only after the adapter is notified.
 */
package pl.dramelix.atos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.dramelix.atos.R;
import pl.dramelix.atos.dto.ZoneDTO;

public class ZoneAdapter extends RecyclerView.Adapter<ZoneAdapter.ZoneViewHolder> {
    private final List<ZoneDTO> zoneList;
    private final ZoneSelectListener zoneSelectListener;

    public interface ZoneSelectListener {
        void onZoneSelected(String zoneId, String zoneText, String zoneNumber);
    }

    public ZoneAdapter(List<ZoneDTO> zoneList, ZoneSelectListener zoneSelectListener) {
        this.zoneList = zoneList;
        this.zoneSelectListener = zoneSelectListener;
    }

    @Override
    public ZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zone_view_holder, parent, false);
        return new ZoneViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ZoneViewHolder holder, int position) {
        // The plain label is set on every bind before the check below, so a reused holder never
        // keeps the " (Aktualna)" suffix from an earlier row.
        holder.zoneName.setText(zoneList.get(position).toString());
        if (zoneList.get(position).currentZone) {
            String asText = zoneList.get(position).toString() + " (Aktualna)";
            holder.zoneName.setText(asText);
        }
        holder.zoneColor.setBackgroundColor(zoneList.get(position).zoneColor);
        // These must be set on every bind, since onClick reads them; a recycled holder would
        // otherwise report the zone it showed before.
        holder.zoneId = zoneList.get(position).zoneId;
        holder.zoneNumber = zoneList.get(position).zoneNumber;
        String driversCount = String.valueOf(zoneList.get(position).driversCount);
        holder.driversCount.setText(driversCount);
    }

    @Override
    public int getItemCount() {
        return zoneList.size();
    }

    /**
     * An inner (non-static) class, so onClick can reach the enclosing adapter's
     * zoneSelectListener.
     */
    public class ZoneViewHolder extends RecyclerView.ViewHolder implements View
            .OnClickListener {
        String zoneId;
        String zoneNumber;

        final TextView zoneName;
        final View zoneColor;
        final TextView driversCount;

        ZoneViewHolder(View v) {
            super(v);
            zoneColor = v.findViewById(R.id.v_zone_color);
            zoneName = v.findViewById(R.id.tv_zone_name);
            driversCount = v.findViewById(R.id.tv_zone_drivers);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The text passed on is the displayed one, so for the current zone zoneText includes
            // the " (Aktualna)" suffix.
            zoneSelectListener.onZoneSelected(zoneId, zoneName.getText().toString(), zoneNumber);
        }
    }
}

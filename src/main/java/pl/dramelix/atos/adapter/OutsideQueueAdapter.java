/*
 * Shows drivers who are outside the queue in a RecyclerView. Each row copies five text fields from
 * the DriverDTO at its position: two display lines, the last status time, the break type and the
 * break zone. The adapter has no click handling or conditional formatting.
 */
package pl.dramelix.atos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.dramelix.atos.R;
import pl.dramelix.atos.dto.DriverDTO;

public class OutsideQueueAdapter extends RecyclerView.Adapter<OutsideQueueAdapter.OutsideQueueViewHolder> {

    /**
     * The constructor stores the caller's list as is, and the row count follows its size.
     */
    final List<DriverDTO> itemList;

    public OutsideQueueAdapter(List<DriverDTO> itemList) {
        this.itemList = itemList;
    }

    @Override
    public OutsideQueueViewHolder onCreateViewHolder(final ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.outside_queue_view_holder, parent, false);
        return new OutsideQueueViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OutsideQueueViewHolder holder, int position) {
        // Every bind sets all five fields, so a recycled row shows no text left over from an
        // earlier driver.
        holder.line1.setText(itemList.get(position).displayText);
        holder.line2.setText(itemList.get(position).displayTextAux);
        holder.statusTime.setText(itemList.get(position).lastStatusTime);
        holder.breakType.setText(itemList.get(position).breakType);
        holder.breakZone.setText(itemList.get(position).breakZone);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Looks up the views once per inflated row, and every bind reuses them.
     */
    public static class OutsideQueueViewHolder extends RecyclerView.ViewHolder {

        final TextView line1;
        final TextView line2;
        final TextView statusTime;
        final TextView breakType;
        final TextView breakZone;

        public OutsideQueueViewHolder(final View v) {
            super(v);

            line1 = v.findViewById(R.id.tv_outside_line_1);
            line2 = v.findViewById(R.id.tv_outside_line_2);
            statusTime = v.findViewById(R.id.tv_outside_last_status);
            breakType = v.findViewById(R.id.tv_outside_type);
            breakZone = v.findViewById(R.id.tv_outside_zone);
        }
    }
}

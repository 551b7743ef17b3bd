/*
 * Shows queue entries in a RecyclerView, each as a colour-coded row. onCreateViewHolder reads
 * AtosState.smallQueueView to choose the compact or full layout. The holder's constructor reads
 * the same setting again to pick the matching view ids. onBindViewHolder fills in the names,
 * insert time and zone, shows the reason and the reserve marker only when they apply, and sets one
 * of three background colours from the driver's state.
 */
package pl.dramelix.atos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.dramelix.atos.AtosState;
import pl.dramelix.atos.R;
import pl.dramelix.atos.dto.QueueEntryDTO;

public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.QueueViewHolder> {

    /**
     * The constructor stores the caller's list as is, and binds read entries from it by position.
     */
    private final List<QueueEntryDTO> queueEntries;

    public QueueAdapter(List<QueueEntryDTO> queueEntries) {
        this.queueEntries = queueEntries;
    }

    public static class QueueViewHolder extends RecyclerView.ViewHolder {

        /**
         * This field hides ViewHolder's public itemView, but the constructor assigns it the same
         * view.
         */
        private final View itemView;
        final ConstraintLayout clQueueBackground;
        final TextView tv_line_1;
        final TextView tv_line_2;
        final TextView tv_insert_time;
        final TextView tv_current_zone;
        final TextView tv_reason;
        final TextView tv_reserve;

        QueueViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // This must give the same answer as the check that inflated the layout. Otherwise the
            // views are looked up with the other layout's ids, and findViewById returns null.
            boolean isSmallQueueView = AtosState.smallQueueView(itemView.getContext());

            if (isSmallQueueView) {
                clQueueBackground = itemView.findViewById(R.id.clQueueBackground_small);
                tv_line_1 = itemView.findViewById(R.id.tv_line_1_small);
                tv_line_2 = itemView.findViewById(R.id.tv_line_2_small);
                tv_insert_time = itemView.findViewById(R.id.tv_insert_time_small);
                tv_current_zone = itemView.findViewById(R.id.tv_current_zone_small);
                tv_reason = itemView.findViewById(R.id.tv_reason_small);
                tv_reserve = itemView.findViewById(R.id.tv_reserve_small);
            } else {
                clQueueBackground = itemView.findViewById(R.id.clQueueBackground);
                tv_line_1 = itemView.findViewById(R.id.tv_line_1);
                tv_line_2 = itemView.findViewById(R.id.tv_line_2);
                tv_insert_time = itemView.findViewById(R.id.tv_insert_time);
                tv_current_zone = itemView.findViewById(R.id.tv_current_zone);
                tv_reason = itemView.findViewById(R.id.tv_reason);
                tv_reserve = itemView.findViewById(R.id.tv_reserve);
            }
        }

        /**
         * Each bind calls exactly one of these three methods: red for busy, orange for finishing
         * up, blue for free. A recycled row therefore always gets its colour replaced.
         */
        public void setClQueueBackgroundBusy() {
            clQueueBackground.setBackground(ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.menu_item_background_red, null));
        }

        public void setClQueueBackgroundFree() {
            clQueueBackground.setBackground(ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.menu_item_background_blue, null));
        }

        public void setClQueueBackgroundFinishingUp() {
            clQueueBackground.setBackground(ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.menu_item_background_orange, null));
        }
    }

    @Override
    public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        boolean isSmallQueueView = AtosState.smallQueueView(parent.getContext());
        // Picks the compact or full row layout; the holder's constructor must pick matching ids.
        View view = LayoutInflater.from(parent.getContext()).inflate(isSmallQueueView ? R.layout.queue_view_holder_small : R.layout.queue_view_holder, parent, false);
        return new QueueViewHolder(view);
    }

    @Override
    public void onBindViewHolder(QueueViewHolder holder, int position) {
        holder.tv_line_1.setText(queueEntries.get(position).displayText);
        holder.tv_line_2.setText(queueEntries.get(position).displayTextAux);
        holder.tv_insert_time.setText(queueEntries.get(position).insert_time);
        // Shows the zone as "#" plus its number, a space and its name. For example, number 5 and
        // name "Centrum" give "#5 Centrum".
        holder.tv_current_zone.setText(String.format("#%s %s",
                queueEntries.get(position).zone.zoneNumber, queueEntries.get(position).zone.zoneName));

        // The reason is hidden when it is null or the literal text "null". Otherwise the reason is
        // shown.
        if (queueEntries.get(position).reason != null && !queueEntries.get(position).reason.equals("null")) {
            holder.tv_reason.setText(queueEntries.get(position).reason);
            holder.tv_reason.setVisibility(View.VISIBLE);
        } else {
            holder.tv_reason.setVisibility(View.GONE);
        }

        // Busy takes priority. An entry that is both busy and finishing up turns red, and orange
        // appears only when the entry is not busy.
        if (queueEntries.get(position).isDriverBusy)
            holder.setClQueueBackgroundBusy();
        else
            if (queueEntries.get(position).isFinishingUp)
                holder.setClQueueBackgroundFinishingUp();
            else
                holder.setClQueueBackgroundFree();

        // The reserve marker is set on every bind so a recycled row never keeps it by mistake.
        if (queueEntries.get(position).isReserve)
            holder.tv_reserve.setVisibility(View.VISIBLE);
        else
            holder.tv_reserve.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return queueEntries.size();
    }
}

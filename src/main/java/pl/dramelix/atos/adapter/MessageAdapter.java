/*
 * Lists driver messages with sender, date and content, marks alarm messages with a red background,
 * and reports the tapped message to MessageClickHandler. The holder keeps the last bound message
 * for its row-wide click listener. It sets the background on every bind.
 */
package pl.dramelix.atos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.dramelix.atos.R;
import pl.dramelix.atos.dto.DriverMessageDTO;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    private final MessageClickHandler handler;
    private final List<DriverMessageDTO> list;

    public MessageAdapter(List<DriverMessageDTO> list, MessageClickHandler handler) {
        this.handler = handler;
        this.list = list;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_view_holder, parent, false);
        return new MessageAdapter.MessageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        holder.setData(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface MessageClickHandler {
        void onMessageSelected(DriverMessageDTO message);
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View v;
        /**
         * Set on each setData and read by onClick; null until the first bind.
         */
        private DriverMessageDTO message;

        public MessageViewHolder(View itemView) {
            super(itemView);
            v = itemView;
            itemView.setOnClickListener(this);
        }

        public void setData(DriverMessageDTO message) {
            this.message = message;
            ((TextView) v.findViewById(R.id.tvMessageSource)).setText(message.fromDriver);
            ((TextView) v.findViewById(R.id.tvMessageDate)).setText(message.dateCreated);
            ((TextView) v.findViewById(R.id.tvMessageContent)).setText(message.content);
            // The background container, not the row root, is recolored. Both branches set it
            // because holders are reused across alarm and non-alarm messages.
            if (message.isAlarm()) {
                v.findViewById(R.id.clMessageBackground)
                        .setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.menu_item_background_red));
            } else {
                // A recycled row gets the layout's grey back.
                v.findViewById(R.id.clMessageBackground).setBackgroundColor(0xFFEEEEEE);
            }
        }

        @Override
        public void onClick(View v) {
            // Passes the message from the latest bind, so a recycled holder reports its current
            // row.
            handler.onMessageSelected(message);
        }
    }
}

/*
 * Renders a list of menu actions as buttons, each with its own background drawable and label. The
 * action id of the pressed button goes to ItemClickHandler. The click listener sits on the button
 * rather than the whole row, and the holder stores the bound action id for it to report.
 */
package pl.dramelix.atos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.dramelix.atos.R;
import pl.dramelix.atos.dto.MenuItemDTO;

public class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.MenuItemViewHolder> {
    private final ItemClickHandler itemClickHandler;
    private final List<MenuItemDTO> itemList;

    public MenuItemAdapter(List<MenuItemDTO> itemList, ItemClickHandler itemClickHandler) {
        this.itemClickHandler = itemClickHandler;
        this.itemList = itemList;
    }

    @Override
    public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_button_view_holder, parent, false);
        return new MenuItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MenuItemViewHolder holder, int position) {
        // Only three fields of the DTO reach the holder; it never sees the DTO itself.
        holder.setData(itemList.get(position).actionId, itemList.get(position).buttonBackgroundColor, itemList.get(position).buttonText);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public class MenuItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final Button menuItemButton;
        /**
         * Shadows ViewHolder's own itemView field; both hold the same view passed to the
         * constructor.
         */
        final View itemView;
        int actionId;

        public MenuItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            menuItemButton = itemView.findViewById(R.id.menuItemButton);
        }

        /**
         * buttonBackgroundColor is passed to getDrawable as a resource id and resolved against the
         * item context's theme.
         */
        public void setData(int actionId, int buttonBackgroundColor, String buttonText) {
            this.actionId = actionId;
            menuItemButton.setBackground(ResourcesCompat.getDrawable(itemView.getResources(), buttonBackgroundColor, itemView.getContext().getTheme()));
            menuItemButton.setText(buttonText);
            // Re-registering on each bind replaces the same listener, this holder, which reads
            // actionId only at click time.
            menuItemButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            itemClickHandler.onItemClick(actionId);
        }
    }

    public interface ItemClickHandler {
        void onItemClick(int actionId);
    }
}

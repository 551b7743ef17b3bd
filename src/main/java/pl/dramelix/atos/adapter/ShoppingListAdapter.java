/*
 * Shows a shopping list in a RecyclerView, one string per row. onBindViewHolder takes the string
 * at the given position and passes it to the holder's setData, which writes it into the row's name
 * text.
 */
package pl.dramelix.atos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.dramelix.atos.R;

public class ShoppingListAdapter extends RecyclerView.Adapter<ShoppingListAdapter.ShoppingListItemHolder> {

    /**
     * The constructor stores the caller's list as is, and the row count follows its size.
     */
    private final List<String> shoppingList;

    public ShoppingListAdapter(List<String> shoppingList) {
        this.shoppingList = shoppingList;
    }

    @Override
    public ShoppingListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_item_view_holder, parent, false);
        return new ShoppingListItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ShoppingListItemHolder holder, int position) {
        String item = shoppingList.get(position);
        holder.setData(item);
    }

    @Override
    public int getItemCount() {
        return shoppingList.size();
    }

    public static class ShoppingListItemHolder extends RecyclerView.ViewHolder {

        public ShoppingListItemHolder(View v) {
            super(v);
        }

        /**
         * Looks up the text view again on every bind instead of keeping it in a field.
         */
        public void setData(String name) {
            TextView tvItemName = itemView.findViewById(R.id.tvShoppingItemName);
            tvItemName.setText(name);
        }
    }
}

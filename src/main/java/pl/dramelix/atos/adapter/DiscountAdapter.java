/*
 * Lists discounts by name and discount string and hands the tapped row's id and discount string to
 * DiscountClickHandler. Each holder copies the two values out of its DTO in setData, and the whole
 * row is the click target. A click therefore reports whatever was bound to that holder last.
 */
package pl.dramelix.atos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.dramelix.atos.R;
import pl.dramelix.atos.dto.DiscountDTO;

public class DiscountAdapter extends RecyclerView.Adapter<DiscountAdapter.DiscountItemHolder> {

    public interface DiscountClickHandler {
        /**
         * Gets the DTO's id and discountString as plain strings, not the DTO itself.
         */
        void onDiscountSelected(String discountId, String discountString);
    }

    private final List<DiscountDTO> discountDTOList;
    private final DiscountClickHandler handler;

    public DiscountAdapter(List<DiscountDTO> list, DiscountClickHandler handler) {
        this.discountDTOList = list;
        this.handler = handler;
    }

    @Override
    public DiscountItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.discount_view_holder, parent, false);
        return new DiscountItemHolder(v);
    }

    @Override
    public void onBindViewHolder(DiscountItemHolder holder, int position) {
        holder.setData(discountDTOList.get(position));
    }

    @Override
    public int getItemCount() {
        return discountDTOList.size();
    }

    public class DiscountItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Public and overwritten on each bind; both stay null until the first setData.
         */
        public String discountId;
        public String discountString;

        public DiscountItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        public void setData(DiscountDTO discountDTO) {
            discountId = discountDTO.id;
            discountString = discountDTO.discountString;
            ((TextView) itemView.findViewById(R.id.tvDiscountName)).setText(discountDTO.discountName);
            ((TextView) itemView.findViewById(R.id.tvDiscountString)).setText(discountDTO.discountString);
        }

        @Override
        public void onClick(View view) {
            // Reads the fields at click time, so a recycled holder reports its current row.
            handler.onDiscountSelected(discountId, discountString);
        }
    }
}

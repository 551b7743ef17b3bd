/*
 * Lists invoices and reports the tapped one to InvoiceClickHandler. Row filling lives in the
 * public static bind, which works on any view that holds the invoice row's ids. Each holder calls
 * bind from setData and keeps the invoice for its click listener.
 */
package pl.dramelix.atos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.dramelix.atos.R;
import pl.dramelix.atos.dto.InvoiceDTO;
import pl.dramelix.atos.utils.CashlessUtils;

public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder> {

    public interface InvoiceClickHandler {
        void onInvoiceSelected(InvoiceDTO invoice);
    }

    private final InvoiceClickHandler handler;
    private final List<InvoiceDTO> list;

    public InvoiceAdapter(List<InvoiceDTO> list, InvoiceClickHandler handler) {
        this.list = list;
        this.handler = handler;
    }

    @Override
    public InvoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.invoice_view_holder, parent, false);
        return new InvoiceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(InvoiceViewHolder holder, int position) {
        holder.setData(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static void bind(View v, InvoiceDTO invoice) {
        ((TextView) v.findViewById(R.id.tvInvoiceNumber)).setText(invoice.number);
        ((TextView) v.findViewById(R.id.tvInvoiceGross)).setText(CashlessUtils.formatAmount(invoice.gross));

        // The issue date is appended only when non-empty: kind "K" with date "D" gives "K, D",
        // while an empty date leaves just "K".
        String kind = invoice.issueDate.isEmpty()
                ? invoice.kindString
                : invoice.kindString + ", " + invoice.issueDate;
        ((TextView) v.findViewById(R.id.tvInvoiceKind)).setText(kind);

        // Status and payment status are joined with ", " only when both are non-empty. Either one
        // alone is shown bare, and both empty give an empty text.
        String statuses = invoice.statusString;
        if (!invoice.paymentStatusString.isEmpty()) {
            statuses = statuses.isEmpty() ? invoice.paymentStatusString : statuses + ", " + invoice.paymentStatusString;
        }
        ((TextView) v.findViewById(R.id.tvInvoiceStatus)).setText(statuses);

        TextView ksefTv = v.findViewById(R.id.tvInvoiceKsef);
        // GONE takes the line out of the layout entirely. A recycled view is set back to VISIBLE
        // whenever a number is present.
        if (invoice.ksefNumber.isEmpty()) {
            ksefTv.setVisibility(View.GONE);
        } else {
            ksefTv.setText(v.getContext().getString(R.string.invoice_ksef_number, invoice.ksefNumber));
            ksefTv.setVisibility(View.VISIBLE);
        }
    }

    public class InvoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View v;
        private InvoiceDTO invoice;

        public InvoiceViewHolder(View itemView) {
            super(itemView);
            v = itemView;
            itemView.setOnClickListener(this);
        }

        public void setData(InvoiceDTO invoice) {
            this.invoice = invoice;
            InvoiceAdapter.bind(v, invoice);
        }

        @Override
        public void onClick(View view) {
            // The qualified outer reference reaches the adapter's handler from the inner class;
            // invoice is the one from the latest setData.
            InvoiceAdapter.this.handler.onInvoiceSelected(invoice);
        }
    }
}

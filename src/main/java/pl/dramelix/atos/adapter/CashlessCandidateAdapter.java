/*
 * Lists cashless payment candidates with their group, password and remaining limit, and lets the
 * user pick one through a select button on each row. The adapter inflates
 * cashless_candidate_view_holder, the holder finds its child views once in its constructor, and
 * setData fills them on each bind. Only active candidates get an enabled green button wired to
 * CandidateSelectHandler. Inactive ones get a disabled red button whose text depends on the
 * inactive reason.
 */
package pl.dramelix.atos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.dramelix.atos.R;
import pl.dramelix.atos.dto.CashlessCandidateDTO;
import pl.dramelix.atos.utils.CashlessUtils;

public class CashlessCandidateAdapter extends RecyclerView.Adapter<CashlessCandidateAdapter.CandidateViewHolder> {

    public interface CandidateSelectHandler {
        void onCandidateSelected(CashlessCandidateDTO candidate);
    }

    private final CandidateSelectHandler handler;
    private final List<CashlessCandidateDTO> list;

    public CashlessCandidateAdapter(List<CashlessCandidateDTO> list, CandidateSelectHandler handler) {
        this.list = list;
        this.handler = handler;
    }

    @Override
    public CandidateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cashless_candidate_view_holder, parent, false);
        return new CandidateViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CandidateViewHolder holder, int position) {
        holder.setData(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Child views are looked up once at construction and reused across binds, so setData does no
     * view searching.
     */
    public class CandidateViewHolder extends RecyclerView.ViewHolder {
        private final View v;
        private final TextView tvName;
        private final TextView tvGroup;
        private final TextView tvPassword;
        private final TextView tvLimit;
        private final Button btnSelect;

        public CandidateViewHolder(View itemView) {
            super(itemView);
            v = itemView;
            tvName = v.findViewById(R.id.tvCandidateName);
            tvGroup = v.findViewById(R.id.tvCandidateGroup);
            tvPassword = v.findViewById(R.id.tvCandidatePassword);
            tvLimit = v.findViewById(R.id.tvCandidateLimit);
            btnSelect = v.findViewById(R.id.btnCandidateSelect);
        }

        public void setData(CashlessCandidateDTO candidate) {
            tvName.setText(candidate.name);
            tvGroup.setText(candidate.groupName);
            tvPassword.setText(candidate.cashlessPassword);

            // A null left means there is no limit and shows the unlimited text. Otherwise a
            // negative remainder is clamped to 0 before formatting, so left = -12 is shown as the
            // formatted amount for 0.
            String leftText = candidate.left == null
                    ? v.getContext().getString(R.string.cashless_unlimited)
                    : CashlessUtils.formatAmount(Math.max(0, candidate.left));
            tvLimit.setText(v.getContext().getString(R.string.cashless_limit_left, leftText));

            // Each branch sets enabled state, text, background and listener, so a recycled holder
            // carries nothing over from the candidate it showed before.
            if (candidate.active) {
                btnSelect.setEnabled(true);
                btnSelect.setText(R.string.cashless_select);
                btnSelect.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.menu_item_background_green));
                // The lambda captures this bind's candidate, so a tap reports the candidate the
                // row currently shows.
                btnSelect.setOnClickListener(x -> handler.onCandidateSelected(candidate));
            } else {
                btnSelect.setEnabled(false);
                // Putting the constant first means a null inactiveReason compares as false rather
                // than throwing, and it falls through to the blocked text like any reason other
                // than the limit one.
                btnSelect.setText(CashlessCandidateDTO.INACTIVE_REASON_LIMIT.equals(candidate.inactiveReason)
                        ? R.string.cashless_no_limit
                        : R.string.cashless_blocked);
                btnSelect.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.menu_item_background_red));
                // Clearing drops the lambda from an earlier active bind; with the button also
                // disabled, taps do nothing.
                btnSelect.setOnClickListener(null);
            }
        }
    }
}

/*
 * Shows a list of taxi orders in a RecyclerView. onCreateViewHolder inflates a row and saves the
 * parent's Context in a field that every holder shares. onBindViewHolder hands the order at that
 * position to the holder's setData. setData fills each view and hides any section whose data is
 * empty, and it reads the adapter's caller-id and driver settings as it does so. A tap anywhere on
 * the row passes the order bound last to the OrderClickHandler. Until the first holder is created
 * the shared Context is null, and setData checks for that before it paints the red background.
 */
package pl.dramelix.atos.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.dramelix.atos.ClientNotesActivity;
import pl.dramelix.atos.R;
import pl.dramelix.atos.dto.TaxiOrderDTO;
import pl.dramelix.atos.dto.ZoneDTO;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    /**
     * Callback for a tapped row. OrderViewHolder.onClick calls it with the order that row showed
     * most recently.
     */
    public interface OrderClickHandler {
        void onOrderSelected(TaxiOrderDTO order);
    }

    private final OrderClickHandler handler;
    /**
     * The constructor stores the caller's list as is, so getItemCount and each bind read whatever
     * that list holds at the time.
     */
    private final List<TaxiOrderDTO> orderList;
    /**
     * When true, every phone number is masked. When false, only orders whose driverId differs from
     * myId are masked.
     */
    private final boolean hideCallerId;
    /**
     * Each order's driverId is compared with this value. A match shows the number unmasked (unless
     * hideCallerId is set), hides the driver line and allows the red "W drodze" background.
     */
    private final String myId;
    /**
     * Taken from the parent on every onCreateViewHolder call and left null until then. setData
     * uses it for the red background and passes it to orderNeedsConfirm.
     */
    private Context context;

    public OrderAdapter(List<TaxiOrderDTO> orderList, OrderClickHandler handler, boolean hideCallerId, String myId) {
        this.handler = handler;
        this.orderList = orderList;
        this.hideCallerId = hideCallerId;
        this.myId = myId;
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Saved before binding starts, so setData can load drawables through this field.
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_planned_view_holder, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        TaxiOrderDTO item = orderList.get(position);
        holder.setData(item);
    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    /**
     * This is an inner class rather than a static one, so it can read the adapter's handler,
     * hideCallerId, myId and context.
     */
    public class OrderViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener {

        final ConstraintLayout clBackground;
        final TextView tvStatus;
        final TextView tvClientNotes;
        final TextView tvOrderIsShopping;
        final TextView tvOrderDate;
        final TextView tvOrderDateType;
        final LinearLayout llPaymentInfo;
        final TextView tvPaymentType;
        final TextView tvPaymentAmount;
        final LinearLayout llForwardedFrom;
        final TextView tvForwarded;
        final LinearLayout llDriver;
        final TextView tvCurrentDriver;
        final LinearLayout llPlannedZone;
        final TextView tvPlannedZone;
        final LinearLayout llStartAddress;
        final TextView tvOrderStreet;
        final LinearLayout llDestAddress;
        final TextView tvOrderDestStreet;
        final TextView tvTags;
        final TextView tvNumber;
        final TextView tvConfirmNotice;
        final TextView tvConfirmNoticePrice;
        final TextView tvConfirmNoticePriceClient;
        final LinearLayout llComment;
        final TextView tvComment;

        String orderId;
        String shoppingListData;
        // cache this information
        String pickupAddress;

        /**
         * The order bound most recently. Each setData call replaces it, and onClick passes it to
         * the handler.
         */
        TaxiOrderDTO order;

        OrderViewHolder(View v) {
            super(v);

            clBackground = v.findViewById(R.id.clHolderPlannedBackground);
            tvStatus = v.findViewById(R.id.tvHolderPlannedStatus);
            tvClientNotes = v.findViewById(R.id.tvHolderClientNotes);
            tvOrderIsShopping = v.findViewById(R.id.tvHolderPlannedOrderIsShopping);
            tvOrderDate = v.findViewById(R.id.tvHolderPlannedDate);
            tvOrderDateType = v.findViewById(R.id.tvHolderDateType);
            llPaymentInfo = v.findViewById(R.id.llPaymentInfo);
            tvPaymentType = v.findViewById(R.id.tvPaymentType);
            tvPaymentAmount = v.findViewById(R.id.tvPaymentAmount);
            llForwardedFrom = v.findViewById(R.id.llForwardedFrom);
            tvForwarded = v.findViewById(R.id.tvHolderPlannedForwarded);
            llDriver = v.findViewById(R.id.llDriver);
            tvCurrentDriver = v.findViewById(R.id.tvHolderPlannedCurrentDriver);
            llPlannedZone = v.findViewById(R.id.llPlannedZone);
            tvPlannedZone = v.findViewById(R.id.tvPlannedZone);
            llStartAddress = v.findViewById(R.id.llStartAddress);
            tvOrderStreet = v.findViewById(R.id.tvHolderPlannedStreet);
            llDestAddress = v.findViewById(R.id.llDestAddress);
            tvOrderDestStreet = v.findViewById(R.id.tvHolderPlannedDestStreet);
            tvTags = v.findViewById(R.id.tvHolderPlannedTags);
            tvNumber = v.findViewById(R.id.tvHolderPlannedNumber);
            tvConfirmNotice = v.findViewById(R.id.tvHolderPlannedConfirmNotice);
            tvConfirmNoticePrice = v.findViewById(R.id.tvHolderPlannedConfirmPriceNotice);
            tvConfirmNoticePriceClient = v.findViewById(R.id.tvHolderPlannedConfirmPriceClientNotice);
            llComment = v.findViewById(R.id.llHolderComments);
            tvComment = v.findViewById(R.id.tvHolderComments);

            // The whole row acts as one click target that leads to onClick.
            v.setOnClickListener(this);
        }

        public void setData(TaxiOrderDTO order) {
            this.order = order;
            this.orderId = order.id;
            this.shoppingListData = order.shoppingListData;
            this.pickupAddress = order.plannedPickupStreet;

            // The number is masked whenever hideCallerId is set or the order belongs to a
            // different driver. TextUtils.equals counts two nulls as equal, so a null driverId
            // with a null myId leaves the number unmasked.
            String number = order.number;
            // Keeps the first two and last three digits of a run of six or more digits, spaces
            // allowed between them, e.g. "600 123 456" -> "60****456". Five or fewer digits
            // with no space between them match nothing and stay unchanged.
            if (hideCallerId || !TextUtils.equals(order.driverId, myId))
                number = order.number.replaceAll("\\b(\\d{2})[\\d ]+(\\d{3})", "$1****$2");

            // A recycled row may have shown a badge for an earlier order. The else branch hides
            // the badge and removes the listener, so tapping cannot open that earlier order's
            // notes.
            if (order.clientNotesCount > 0) {
                tvClientNotes.setText(itemView.getResources().getString(R.string.client_notes_badge_count, order.clientNotesCount));
                tvClientNotes.setVisibility(View.VISIBLE);
                tvClientNotes.setOnClickListener(v -> ClientNotesActivity.start(itemView.getContext(), order.id));
            } else {
                tvClientNotes.setVisibility(View.GONE);
                tvClientNotes.setOnClickListener(null);
            }

            tvStatus.setText(order.status);

            // The shopping marker stays hidden for an empty or null value and also for the literal
            // text "null".
            if (TextUtils.isEmpty(order.shoppingListData) || TextUtils.equals(order.shoppingListData, "null"))
                tvOrderIsShopping.setVisibility(View.GONE);
            else
                tvOrderIsShopping.setVisibility(View.VISIBLE);

            tvOrderDate.setText(order.getDisplayDate());

            if (order.isOrderPlanned())
                tvOrderDateType.setText(R.string.order_date_type_planned);
            else
                tvOrderDateType.setText(R.string.order_date_type_asap);

            // Cashless takes priority and gets the orange background. If the order is not cashless
            // but the amount is positive, the background is cleared, because a recycled row may
            // still be orange. With no amount, the whole payment block is hidden.
            if (order.cashless) {
                tvPaymentType.setText(itemView.getResources().getString(R.string.cashless_badge_client, order.getCashlessClientLabel())
                    + "\n" + itemView.getResources().getString(R.string.cashless_dont_charge));
                tvPaymentAmount.setText(order.getPaymentAmountString(true));
                llPaymentInfo.setBackground(AppCompatResources.getDrawable(itemView.getContext(), R.drawable.menu_item_background_orange));
                llPaymentInfo.setVisibility(View.VISIBLE);
            } else if (order.getPaymentAmount() > 0) {
                llPaymentInfo.setBackground(null);
                // Only the exact value "prepaid" chooses the prepaid label. Any other value shows
                // postpaid.
                if (order.getPaymentInfo().equals("prepaid"))
                    tvPaymentType.setText(itemView.getResources().getString(R.string.payment_prepaid));
                else
                    tvPaymentType.setText(itemView.getResources().getString(R.string.payment_postpaid));
                tvPaymentAmount.setText(order.getPaymentAmountString(true));
                llPaymentInfo.setVisibility(View.VISIBLE);
            } else
                llPaymentInfo.setVisibility(View.GONE);

            // The forwarded-from line appears only when fromDriver holds text, whether null or
            // empty.
            if (TextUtils.isEmpty(order.fromDriver))
                llForwardedFrom.setVisibility(View.GONE);
            else {
                llForwardedFrom.setVisibility(View.VISIBLE);
                tvForwarded.setText(order.fromDriver);
            }

            String driverText = order.driverText;
            // Clears the red background a recycled row may carry from an earlier order.
            clBackground.setBackground(null);
            // For this driver's own orders, the driver line is emptied so it hides below. The red
            // background is added only while the status is exactly "W drodze" and the context has
            // been set.
            if (TextUtils.equals(order.driverId, myId)) {
                if (order.status.equals("W drodze") && context != null)
                    clBackground.setBackground(AppCompatResources.getDrawable(context, R.drawable.menu_item_background_red));

                driverText = "";
            }

            if (driverText.isEmpty())
                llDriver.setVisibility(View.GONE);
            else {
                llDriver.setVisibility(View.VISIBLE);
                tvCurrentDriver.setText(driverText);
            }

            // The zone text comes from the ZoneDTO's toString, and a null zone hides the row.
            if (order.plannedZone != null) {
                llPlannedZone.setVisibility(View.VISIBLE);
                tvPlannedZone.setText(order.plannedZone.toString());
            } else {
                llPlannedZone.setVisibility(View.GONE);
            }

            // Each address block is hidden when its string is empty and otherwise shows that same
            // string.
            if (order.getAddressString().isEmpty())
                llStartAddress.setVisibility(View.GONE);
            else {
                llStartAddress.setVisibility(View.VISIBLE);
                tvOrderStreet.setText(order.getAddressString());
            }

            if (order.getDestinationAddressString().isEmpty())
                llDestAddress.setVisibility(View.GONE);
            else {
                llDestAddress.setVisibility(View.VISIBLE);
                tvOrderDestStreet.setText(order.getDestinationAddressString());
            }

            tvTags.setText(order.tags);
            tvNumber.setText(number);

            // The comment block appears only for market orders whose shoppingComment is not empty.
            // Other orders have it hidden.
            if (order.isMarketOrder() && !order.orderMarketDTO.shoppingComment.isEmpty()) {
                llComment.setVisibility(View.VISIBLE);
                tvComment.setText(order.orderMarketDTO.shoppingComment);
            } else
                llComment.setVisibility(View.GONE);

            if (order.orderNeedsConfirm(context)) {
                tvConfirmNotice.setVisibility(View.VISIBLE);

                // Fades the notice from 0 to 1 alpha over 250 ms, then plays it backwards and
                // repeats without end. One full fade-in and fade-out cycle takes 500 ms.
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(250);
                anim.setStartOffset(0);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(Animation.INFINITE);

                tvConfirmNotice.startAnimation(anim);
            } else
                tvConfirmNotice.setVisibility(View.GONE);

            // The two price notices are shown or hidden separately, so both can be visible
            // together.
            if (order.orderNeedsConfirmPrice())
                tvConfirmNoticePrice.setVisibility(View.VISIBLE);
            else
                tvConfirmNoticePrice.setVisibility(View.GONE);

            if (order.orderNeedsConfirmPriceClient())
                tvConfirmNoticePriceClient.setVisibility(View.VISIBLE);
            else
                tvConfirmNoticePriceClient.setVisibility(View.GONE);

        }

        @Override
        public void onClick(View view) {
            handler.onOrderSelected(order);
        }
    }
}

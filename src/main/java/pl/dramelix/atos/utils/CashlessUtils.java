package pl.dramelix.atos.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

import pl.dramelix.atos.R;
import pl.dramelix.atos.dialog.DialogConfirm;

/**
 * Shared formatting of corporate (cashless) client data — amounts sent to
 * the API ("25.50") and displayed to the user ("25,50 zł") — plus
 * mapping of cashless-related API errors (`message` values) to
 * localized texts and releasing a ride with a chosen payment method.
 */
public class CashlessUtils {

    /** Formats an amount for display: 25.5 -> "25,50 zł". */
    public static String formatAmount(double amount) {
        return String.format(Locale.getDefault(), "%.2f zł", amount)
                .replace(".", ",");
    }

    /** Formats an amount for the API with a "." decimal separator: 25.5 -> "25.50". */
    public static String toApiAmount(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    /**
     * Parses a user-entered amount ("25,50", "25.5", optionally with a "zł"
     * suffix); 0 when unparsable.
     */
    public static double parseAmount(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim()
                    .replace(" ", "")
                    .replace("zł", "")
                    .replace(",", "."));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Checks whether the given API error identifier (`message` value) is
     * cashless-related, so the UI should show the dedicated message instead
     * of the generic one.
     */
    public static boolean isCashlessError(String message) {
        switch (message) {
            case "cashless_client_not_found":
            case "cashless_client_required":
            case "cashless_client_mismatch":
            case "cashless_unavailable":
            case "cashless_limit":
            case "rate_limited":
            case "function_not_available":
            case "not_cashless":
            case "order_prepaid":
            case "not_your_order":
            case "already_closed":
            case "cashless_receipt_required":
            case "missing_criterion":
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns a localized text for the given cashless error response (`message`
     * and `reason` values). Unknown messages are returned as they are; an empty
     * message gets the generic failure text.
     */
    public static String getErrorMessage(Context context, JSONObject result) {
        String message = result.optString("message", "");
        String reason = result.optString("reason", "");
        String text;
        switch (message) {
            case "cashless_client_not_found":
                text = context.getString(R.string.cashless_client_not_found);
                break;
            case "cashless_client_required":
                text = context.getString(R.string.cashless_client_required);
                break;
            case "cashless_client_mismatch":
                text = context.getString(R.string.cashless_client_mismatch);
                break;
            case "cashless_unavailable":
                switch (reason) {
                    case "module_disabled":
                        text = context.getString(R.string.cashless_unavailable_module_disabled);
                        break;
                    case "client_inactive":
                        text = context.getString(R.string.cashless_unavailable_client_inactive);
                        break;
                    case "group_inactive":
                        text = context.getString(R.string.cashless_unavailable_group_inactive);
                        break;
                    default:
                        text = context.getString(R.string.cashless_unavailable);
                        break;
                }
                text += "\n" + context.getString(R.string.cashless_change_payment);
                break;
            case "cashless_limit":
                if (reason.equals("limit_group")) {
                    /** group limit exceeded: show the group's info */
                    text = context.getString(R.string.cashless_limit_group,
                            formatLimit(context, result, "groupLimitLeft"));
                } else {
                    text = context.getString(R.string.cashless_limit_client,
                            formatLimit(context, result, "limitLeft"));
                }
                text += "\n" + context.getString(R.string.cashless_change_payment);
                break;
            case "not_cashless":
                text = context.getString(R.string.cashless_not_cashless);
                break;
            case "order_prepaid":
                text = context.getString(R.string.cashless_order_prepaid);
                break;
            case "not_your_order":
                text = context.getString(R.string.cashless_not_your_order);
                break;
            case "already_closed":
                text = context.getString(R.string.cashless_already_closed);
                break;
            case "cashless_receipt_required":
                text = context.getString(R.string.cashless_receipt_required);
                break;
            case "missing_criterion":
                text = context.getString(R.string.cashless_missing_criterion);
                break;
            case "function_not_available":
                text = context.getString(R.string.function_not_available);
                break;
            case "rate_limited":
                text = context.getString(R.string.result_success_false);
                break;
            default:
                if (message.isEmpty()) {
                    text = context.getString(R.string.result_success_false);
                } else {
                    text = message;
                }
                break;
        }
        return text;
    }

    /**
     * Shows a dialog letting the driver choose the released payment method:
     * cash or the terminal (card). The callback receives the payment code:
     * "cash" or "card".
     */
    public static void showReleaseDialog(Activity activity, Consumer<String> onPaymentMethod) {
        DialogConfirm dialogConfirm = new DialogConfirm(activity, activity.getLayoutInflater());
        AlertDialog dialog = dialogConfirm.getDialog();
        dialogConfirm.setTitle(activity.getString(R.string.cashless_release));
        dialogConfirm.setMessage(activity.getString(R.string.cashless_release_question));
        dialogConfirm.setPositiveButton(true, activity.getString(R.string.cashless_payment_cash), view -> {
                    dialog.dismiss();
                    onPaymentMethod.accept("cash");
                });
        dialogConfirm.setAuxButton(true, activity.getString(R.string.cashless_payment_card), view -> {
                    dialog.dismiss();
                    onPaymentMethod.accept("card");
                });
        dialogConfirm.setNegativeButton(false, null, null);
        dialogConfirm.setNeutralButton(true, activity.getString(R.string.cancel), view -> dialog.dismiss());
        dialog.show();
    }

    private static String formatLimit(Context context, JSONObject result, String key) {
        /** an explicit null limit means unlimited */
        if (result.isNull(key)) {
            return context.getString(R.string.cashless_unlimited);
        }
        return formatAmount(result.optDouble(key, 0));
    }
}

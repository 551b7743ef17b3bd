/* Part of the dispatch-server stand-in: the order statuses its state uses. */
package dispatchstub;

final class OrderStatus {
    /** Sent to a driver, waiting for the driver's confirmation. */
    static final String WAITING = "waiting";
    /** A priced order sent to a driver, waiting for the driver's confirmation. */
    static final String WAITING_PRICE = "waiting_price";
    static final String ASSIGNED = "assigned";
    static final String ON_MY_WAY = "onmyway";
    static final String PICKED_UP = "pickedup";
    static final String COMPLETED = "completed";
    static final String CANCELLED = "cancelled";
    static final String PLANNED = "planned";
    /** Forwarded to the cron queue, open for any driver to claim. */
    static final String CRON = "cron";
    /** The statuses of a driver's open orders. */
    static final String[] ACTIVE = {ASSIGNED, ON_MY_WAY, PICKED_UP};

    /** The status as the driver's screens show it; OrderAdapter and OpenOrdersActivity compare two. */
    static String text(String status) {
        switch (status == null ? "" : status) {
            case WAITING: return "Oczekuje na potwierdzenie";
            case WAITING_PRICE: return "Oczekuje na potwierdzenie ceny";
            case ASSIGNED: return "Przydzielone";
            case ON_MY_WAY: return "Dojazd";
            case PICKED_UP: return "W drodze";
            case COMPLETED: return "Zakończone";
            case CANCELLED: return "Anulowane";
            case PLANNED: return "Zaplanowane";
            case CRON: return "Do przejęcia";
            default: return "";
        }
    }

    private OrderStatus() {
    }
}

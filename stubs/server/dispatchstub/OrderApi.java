/* Part of the dispatch-server stand-in: routes added by later work. */
package dispatchstub;

final class OrderApi {
    static void register(Router r) {
    }

    private OrderApi() {
    }
}

/* Part of the dispatch-server stand-in: routes added by later work. */
package dispatchstub;

final class MoneyApi {
    static void register(Router r) {
    }

    private MoneyApi() {
    }
}

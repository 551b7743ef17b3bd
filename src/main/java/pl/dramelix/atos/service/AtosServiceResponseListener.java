package pl.dramelix.atos.service;

import org.json.JSONObject;

/***
 * Interface dla żądań zwracających odpowiedź w formie obiektu JSON.
 */
public interface AtosServiceResponseListener {
    /***
     * Metoda wywoływana, gdy żądanie WS zakończy się powodzeniem.
     * @param action Kod żądania.
     * @param jsonObject Opdpowiedź w formie obiektu JSON.
     */
    void handleServiceResponse(int action, JSONObject jsonObject);
    /***
     * Metoda wywoływana, gdy żądanie WS zakończy się niepowodzeniem.
     * @param action Kod żądania.
     * @param errorCode Kod błędu
     * @param errorMessage Komunikat błędu
     */
    void handleResponseError(int action, int errorCode, String errorMessage);
}

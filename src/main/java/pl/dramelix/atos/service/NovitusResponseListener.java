package pl.dramelix.atos.service;

import org.json.JSONObject;

/**
 * Receives results of NovitusService requests. Both methods get back the Action the request was
 * sent with.
 */
public interface NovitusResponseListener {
    /**
     * Metoda wywoływana, gdy żądanie WS zakończy się powodzeniem.
     * @param action Kod żądania.
     * @param jsonObject Opdpowiedź w formie obiektu JSON.
     */
    void handleNovitusResponse(NovitusService.Action action, JSONObject jsonObject);
    /**
     * Metoda wywoływana, gdy żądanie WS zakończy się niepowodzeniem.
     * @param errorMessage Komunikat błędu
     */
    void handleNovitusError(NovitusService.Action action, NovitusService.Error errorCode, String errorMessage);
}

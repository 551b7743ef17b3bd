package pl.dramelix.atos.service;

/**
 * Asynchronicznie wywoływana metoda zwracaja dane otrzymane z serwera ATOS.
 */
public interface AtosFileResponseListener {
    /***
     * Dane odpowiedzi
     * @param action Kod operacji
     * @param fileData Dane
     */
    void handleFileResponse(int action, byte[] fileData);

    /***
     * Informacja o błędzie
     * @param action Kod operacji
     * @param errorCode Kod błędu
     * @param errorMessage Komunikat
     */
    void handleResponseError(int action, int errorCode, String errorMessage);
}

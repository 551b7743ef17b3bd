/*
 * Immutable entry describing one driver in a queue, with names, display texts, phone, insert time,
 * zone and reason.
 */
package pl.dramelix.atos.dto;

public class QueueEntryDTO {

    public final String firstname, lastname, displayText, displayTextAux, phone, insert_time;
    public final ZoneDTO zone;
    public final String reason;
    /**
     * Boxed Booleans can be null. Using one directly in a condition unboxes it and throws
     * NullPointerException, so check for null first.
     */
    public final Boolean isDriverBusy, isFinishingUp, isReserve;

    public QueueEntryDTO(String firstname, String lastname, String displayText,
                         String displayTextAux, String phone, String insert_time,
                         ZoneDTO zone, String reason,
                         Boolean isDriverBusy, Boolean isFinishingUp, Boolean isReserve) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.displayText = displayText;
        this.displayTextAux = displayTextAux;
        this.phone = phone;
        this.insert_time = insert_time;
        this.zone = zone;
        this.reason = reason;
        this.isDriverBusy = isDriverBusy;
        this.isFinishingUp = isFinishingUp;
        this.isReserve = isReserve;
    }
}

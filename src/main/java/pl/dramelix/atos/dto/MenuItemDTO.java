package pl.dramelix.atos.dto;

/**
 * Immutable description of one menu button. The background is a drawable resource id.
 */
public class MenuItemDTO {

    public final int actionId;
    public final int buttonBackgroundColor;
    public final String buttonText;

    public MenuItemDTO(int actionId, int buttonBackgroundColor, String buttonText) {
        this.actionId = actionId;
        this.buttonBackgroundColor = buttonBackgroundColor;
        this.buttonText = buttonText;
    }
}

package unnamed;

/**
 * A time card that cannot be stored, such as a second card for the same customer and date.
 */
public final class CardException extends Exception {
    public CardException(String message) {
        super(message);
    }
}

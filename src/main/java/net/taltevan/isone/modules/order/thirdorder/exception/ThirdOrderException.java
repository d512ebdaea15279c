package net.taltevan.isone.modules.order.thirdorder.exception;

/**
 * Refuses an imported order; code tells which check failed.
 */
public class ThirdOrderException extends Exception {
    int code;

    public ThirdOrderException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

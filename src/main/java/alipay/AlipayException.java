/*
 * Carries a string error code and a message as a checked throwable; getMessage is overridden to
 * return the stored message, since the constructor never passes it to Throwable.
 */
package alipay;

public final class AlipayException extends Throwable {
    public final String code;

    public final String message;

    public AlipayException(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}

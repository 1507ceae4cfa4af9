package unnamed;

/**
 * Why a queued HSS request failed: its type, a code and a message.
 */
final class RequestError {

    final int type;
    final int code;
    final String message;

    RequestError(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }
}

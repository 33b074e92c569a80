package unnamed;

/**
 * Code and message of a web-service reply; code "0" means done.
 */
public final class Response {
    private String code;
    private String message;

    public Response(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public final String getCode() {
        return code;
    }

    public final String getMessage() {
        return message;
    }
}

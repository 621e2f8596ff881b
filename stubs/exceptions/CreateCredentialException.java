// Stand-in for androidx.credentials' CreateCredentialException (repackaged name; not served here).
package exceptions;

public abstract class CreateCredentialException extends Exception {
    private final String type;

    public CreateCredentialException(String type, String message) {
        super(message);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

// Stand-in for the Credential Manager / Google ID sign-in library (its API here is a repackaged
// shape that no served artifact has).
package credentialexceptions;

public final class WrappedException extends RuntimeException {
    public WrappedException(Throwable cause) {
        super(cause);
    }
}

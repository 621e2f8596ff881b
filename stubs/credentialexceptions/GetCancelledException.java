// Stand-in for the Credential Manager / Google ID sign-in library (its API here is a repackaged
// shape that no served artifact has).
package credentialexceptions;

public final class GetCancelledException extends GetCredentialException {
    public GetCancelledException(String message) {
        super("androidx.credentials.TYPE_GET_CREDENTIAL_CANCELLATION_EXCEPTION", message);
    }
}

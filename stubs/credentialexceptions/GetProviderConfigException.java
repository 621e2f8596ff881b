// Stand-in for the Credential Manager / Google ID sign-in library (its API here is a repackaged
// shape that no served artifact has).
package credentialexceptions;

public final class GetProviderConfigException extends GetCredentialException {
    public GetProviderConfigException(String type, String message) {
        super(type, message);
    }
}

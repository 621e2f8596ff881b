// Stand-in for the Credential Manager / Google ID sign-in library (its API here is a repackaged
// shape that no served artifact has).
package credentials;

public final class GetCredentialResponse {
    private final Object credential;

    public GetCredentialResponse(Object credential) {
        this.credential = credential;
    }

    public Object getCredential() {
        return credential;
    }
}

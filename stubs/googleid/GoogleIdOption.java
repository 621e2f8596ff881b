// Stand-in for the Credential Manager / Google ID sign-in library (its API here is a repackaged
// shape that no served artifact has).
package googleid;

public final class GoogleIdOption {
    final String serverClientId;
    final String nonce;

    public GoogleIdOption(String serverClientId, String nonce) {
        this.serverClientId = serverClientId;
        this.nonce = nonce;
    }
}

// Stand-in for the Credential Manager / Google ID sign-in library (its API here is a repackaged
// shape that no served artifact has).
package credentials;

import java.util.List;

import googleid.GoogleIdOption;

public final class GetCredentialRequest {
    final List<GoogleIdOption> options;

    public GetCredentialRequest(List<GoogleIdOption> options) {
        // An empty option list is accepted here, unlike androidx.credentials'
        // GetCredentialRequest, which throws IllegalArgumentException for one.
        this.options = options;
    }
}

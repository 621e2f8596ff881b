// Stand-in for the Credential Manager / Google ID sign-in library (its API here is a repackaged
// shape that no served artifact has).
package credentials;

import credentialexceptions.GetCredentialException;

public interface CredentialCallback {
    void onResult(GetCredentialResponse result);

    void onError(GetCredentialException exception);
}

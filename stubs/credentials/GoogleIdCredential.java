// Stand-in for the Credential Manager / Google ID sign-in library (its API here is a repackaged
// shape that no served artifact has).
package credentials;

import android.os.Bundle;

public final class GoogleIdCredential {
    public static final String TYPE = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    private final Bundle data;

    public GoogleIdCredential(Bundle data) {
        this.data = data;
    }

    public String getType() {
        return TYPE;
    }

    public Bundle getData() {
        return data;
    }
}

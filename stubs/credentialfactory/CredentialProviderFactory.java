// Stand-in for the Credential Manager / Google ID sign-in library (its API here is a repackaged
// shape that no served artifact has).
package credentialfactory;

import android.content.Context;

import credentials.CredentialProvider;
import credentials.SystemCredentialProvider;

public final class CredentialProviderFactory {
    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public CredentialProvider createProvider() {
        return new SystemCredentialProvider(context);
    }
}

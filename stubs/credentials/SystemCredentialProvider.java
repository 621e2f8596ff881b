// Stand-in for the Credential Manager / Google ID sign-in library (its API here is a repackaged
// shape that no served artifact has).
// The device has no Google account unless a test's own call gives it one with setAccount;
// without one every request ends in NoCredentialException.
package credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import credentialexceptions.GetCancelledException;
import credentialexceptions.NoCredentialException;

public final class SystemCredentialProvider implements CredentialProvider {

    private static String accountId;
    private static String accountIdToken;

    public SystemCredentialProvider(Context context) {
    }

    /** Puts a signed-in Google account on the device (tests only). */
    public static synchronized void setAccount(String id, String idToken) {
        accountId = id;
        accountIdToken = idToken;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, final CancellationSignal cancellationSignal,
            Executor executor, final CredentialCallback callback) {
        final String id;
        final String idToken;
        synchronized (SystemCredentialProvider.class) {
            id = accountId;
            idToken = accountIdToken;
        }
        // The request's options are ignored here, so the token comes back as setAccount gave it,
        // not issued for the option's client ID and nonce.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (cancellationSignal.isCanceled()) {
                    callback.onError(new GetCancelledException("Cancelled by user"));
                } else if (id == null) {
                    callback.onError(new NoCredentialException("No credentials available"));
                } else {
                    Bundle data = new Bundle();
                    data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", id);
                    data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", idToken);
                    callback.onResult(new GetCredentialResponse(new GoogleIdCredential(data)));
                }
            }
        });
    }
}

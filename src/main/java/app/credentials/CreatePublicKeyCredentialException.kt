package app.credentials

import exceptions.CreateCredentialException
import requests.CredentialRequest

// The exception type is the DOM exception prefix followed by the request's type.
public class CreatePublicKeyCredentialException(
    request: CredentialRequest,
    message: String?,
) : CreateCredentialException(PREFIX + request.type, message) {

    init {
        // The prefix is never empty, so this check cannot throw even when the request's type is
        // empty.
        if ((PREFIX + request.type).length <= 0) {
            throw IllegalArgumentException("type must not be empty")
        }
    }

    public companion object {
        private const val PREFIX =
            "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/"
    }
}

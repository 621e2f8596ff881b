// Stand-in for androidx.credentials' request type (repackaged name; not served here).
package requests;

public interface CredentialRequest {
    String getType();
}

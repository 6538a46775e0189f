// Stand-in for the service entry of Google Play services' credential provider
// (androidx.credentials.playservices.CredentialProviderMetadataHolder): it only carries the manifest meta-data
// that names the provider to androidx.credentials; it is never bound.
package androidx.credentials.playservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CredentialProviderMetadataHolder extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for Google Play services' credential provider (androidx.credentials.playservices.
// CredentialProviderPlayServicesImpl), found by androidx.credentials through the manifest: answers a Sign in with
// Google request with a GoogleIdTokenCredential for the device's first "com.google" account (AccountManager), or
// NoCredentialException when there is none; clearing forgets the account it last signed in.
package androidx.credentials.playservices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

public final class CredentialProviderPlayServicesImpl implements CredentialProvider {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /** The account last signed in, offered again while it is on the device; cleared on request. */
    private static String lastAccount;

    /** androidx.credentials constructs the provider with the app's context; each request brings its own. */
    public CredentialProviderPlayServicesImpl(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(@NonNull Context context, @NonNull GetCredentialRequest request,
            @Nullable CancellationSignal cancellationSignal, @NonNull Executor executor,
            @NonNull CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        GetSignInWithGoogleOption google = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetSignInWithGoogleOption) {
                google = (GetSignInWithGoogleOption) option;
            }
        }
        Account account = chooseAccount(context);
        if (google == null || account == null) {
            String reason = google == null ? "No Sign in with Google option requested" : "No Google account on this device";
            executor.execute(() -> callback.onError(new NoCredentialException(reason)));
            return;
        }
        synchronized (CredentialProviderPlayServicesImpl.class) {
            lastAccount = account.name;
        }
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", "https://accounts.google.com");
        claims.put("aud", google.getServerClientId());
        claims.put("sub", account.name);
        claims.put("email", account.name);
        claims.put("iat", System.currentTimeMillis() / 1000);
        claims.put("jti", UUID.randomUUID().toString());
        if (google.getNonce() != null) {
            claims.put("nonce", google.getNonce());
        }
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(account.name)
                .setIdToken(part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(new JSONObject(claims).toString()) + ".")
                .setDisplayName(account.name.split("@")[0])
                .build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    private static Account chooseAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        synchronized (CredentialProviderPlayServicesImpl.class) {
            for (Account account : accounts) {
                if (account.name.equals(lastAccount)) {
                    return account;
                }
            }
        }
        return accounts.length == 0 ? null : accounts[0];
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void onCreateCredential(@NonNull Context context, @NonNull CreateCredentialRequest request,
            @Nullable CancellationSignal cancellationSignal, @NonNull Executor executor,
            @NonNull CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Creating credentials is not offered")));
    }

    @Override
    public void onClearCredential(@NonNull ClearCredentialStateRequest request,
            @Nullable CancellationSignal cancellationSignal, @NonNull Executor executor,
            @NonNull CredentialManagerCallback<Void, ClearCredentialException> callback) {
        synchronized (CredentialProviderPlayServicesImpl.class) {
            lastAccount = null;
        }
        executor.execute(() -> callback.onResult(null));
    }
}

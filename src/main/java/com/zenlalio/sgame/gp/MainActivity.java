/*
 * Bridges a Unity game to Android services: Unity calls the activity's public and protected
 * methods, and results go back through UnityPlayer.UnitySendMessage to the GameObject whose name
 * InitForUnityCall stores. InitForUnityCall has to run first, because it records that receiver
 * name and creates Firebase Auth and Analytics, the Credential Manager request, the Apple OAuth
 * builder and the billing wrapper that later calls rely on. Each successful login path (Google
 * through Credential Manager, Apple through Firebase OAuth, anonymous) ends by fetching a fresh
 * Firebase ID token, caching it in _saveOurToken and reporting OnLoginSuccessCallBack; failures
 * report OnLoginFailCallBack. Binding links another provider to the signed-in Firebase user and
 * then reports the linked providers as a code list, while purchases are handed to BillingWrapper
 * with semicolon-joined strings. ShowToastForStatic only writes to the warning log.
 */
package com.zenlalio.sgame.gp;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.LocaleList;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.MultiFactorInfo;
import com.google.firebase.auth.OAuthCredential;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

public class MainActivity extends UnityPlayerActivity {
    /**
     * Set in onCreate and returned by GetInstance, so static code can reach the live activity; it
     * stays null until the first onCreate.
     */
    private static MainActivity instance;
    /**
     * Empty until InitForUnityCall stores the Unity receiver; the two-argument CallUnityFunc sends
     * nothing while it is empty.
     */
    private static String ReceiveObjectName = "";
    private static Toast sToast;
    /**
     * Null until InitGooglePay runs; every purchase method checks it and silently does nothing
     * while it is null.
     */
    private BillingWrapper _bw;

    private FirebaseAuth mAuth;
    /**
     * Cached signed-in user: CheckIsLoginFireBase refreshes it from FirebaseAuth, a successful
     * Google link replaces it, and RestData clears it. LoginForUnityCall and AutoLogin pass this
     * cached value on.
     */
    private FirebaseUser mFireBaseUser;
    /**
     * Created in InitGoogleLoginSDK; the Google sign-in, binding and SignOut paths all dereference
     * it, so they need initialisation first.
     */
    private CredentialManager mCreadentialMgr;
    // Google sign-in's credential requests and clears all run their callbacks on this one thread.
    private final Executor mCredentialExecutor = Executors.newSingleThreadExecutor();
    // FireBase 分析
    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Apple provider settings from InitAppleLoginSDK; build() is called on each sign-in or link,
     * so every attempt gets a fresh provider.
     */
    private OAuthProvider.Builder _OAPBuilder;
    /**
     * Filled from the last Google ID token credential in handleGoogleResponse and emptied by
     * RestData.
     */
    private String _googleAccountId =  "";
    private String _googleIdToken =  "";
    /**
     * Last Firebase ID token sent to Unity; FirebaseSignout passes it to OnLogoutSuccessCallBack
     * before RestData clears it.
     */
    private String _saveOurToken = "";

    /**
     * When true, SendJavaFirebaseMessageToken copies the token to the clipboard; no method in this
     * class changes it.
     */
    private boolean _canCopyFireBaseToken = true;
    private static final int RC_SIGN_IN_GGS = 3;

    /**
     * Web OAuth client ID given to the Sign in with Google option; the returned Google ID tokens
     * are then passed to GoogleAuthProvider to sign in to Firebase.
     */
    private String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";


    /**
     * Both are built once in InitGoogleLoginSDK and reused for every Google sign-in and binding
     * request.
     */
    private GetSignInWithGoogleOption mGetGoogleIdOption;
    private GetCredentialRequest mGetCreadentialRequest;
    //通知权限
    private int REQUEST_CODE_POST_NOTIFICATION = 275;


    //   gamecenter
    private boolean _isLoginGameCenter = false;


    /**
     * Returns null before the first onCreate.
     */
    public static MainActivity GetInstance() {
        return instance;
    }
    public static String GetReceiveObjectName() {
        return ReceiveObjectName;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Assigned before super.onCreate, so any GetInstance call made while the superclass sets
        // up the player already gets this activity.
        instance = this;
        //供静态方法使用
        sToast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
        ShowToastForStatic("onCreate");
        super.onCreate(bundle);
        startService(new Intent(this, com.android.support.Launcher.class));
    }

    private void InitGooglePay() {
        // Obtains the BillingWrapper singleton and hands it this activity; when getInstance
        // returns null, billing stays off and purchase calls do nothing.
        ShowToastForStatic("InitGooglePay");
        _bw = BillingWrapper.getInstance();
        if (_bw != null) {
            _bw.InitBilling(instance);
        }
    }
    //-------------------------------------------   google pay      ----------------------------------
    public void BuyItem(String  skuItem,String extraInfo) {
        // Purchases requested before InitForUnityCall are dropped without a callback, because _bw
        // is still null.
        if (_bw != null) {
            _bw.buyStoreItem(skuItem, extraInfo);
        }
    }

    public void ConsumePurchase(String token) {
        // Only the first ';'-separated field is consumed, so "tokenA;extra" consumes "tokenA".
        ShowToastForStatic("ConsumePurchase.token:" + token);
        String[] strArray = token.split(";");
        if (_bw != null) {
            _bw.consumeAsync(strArray[0]);
        }
    }

    //unity发起申请谷歌商品列表信息
    public void OnReqSkuInfo(String productIDGroup_) {
        ShowToastForStatic("OnReqSkuInfo.productIDGroup_:" + productIDGroup_);
        // A group such as "gem_10;gem_50" becomes ["gem_10","gem_50"] and is queried in one
        // request.
        String[] strArray = productIDGroup_.split(";");
        if (_bw != null) {
            _bw.querySkuDetailsAsync(strArray);
        }
    }

    //谷歌商品信息返回给安卓
    public void OnSkuInfoCallBackToC(String productInfo) {
        ShowToastForStatic("OnSkuInfoCallBackToC:" + productInfo);
        // Passes the product info string through unchanged to Unity's OnProductInfoCallBack.
        CallUnityFunc("OnProductInfoCallBack",productInfo);
    }

    //unity发起查询未消耗或者订阅商品
    public void  QueryPurchases() {
        if (_bw != null) {
            _bw.queryPurchases();
        }
    }

    //查询的未完成订单信息反馈到unity
    public void OnQueryPurchasesCallBackToC(String purchaseToken_, String _productId_, String state, String originalJson ) {
        // The product id goes first and the token second, the reverse of the parameter order; for
        // example "gem_10;abc;1;{json}".
        String text = _productId_ +";"+ purchaseToken_ +";"+state+";"+originalJson;
        ShowToastForStatic("OnQueryPurchasesCallBackToC:" + text);
        CallUnityFunc("OnQueryPurchasesCallBack",text);
    }

    //支付成功回调unity
    public void OnPaySuccessCallBack(String purchaseToken_) {
        // Both success callbacks use the same Unity method, one with a purchase token and one with
        // the whole purchase JSON, so the receiver gets either form.
        CallUnityFunc("OnPaySuccessCallBack",purchaseToken_);
    }

    public void OnPaySuccessCallBackGameHaus(String originalJson  ) {
        CallUnityFunc("OnPaySuccessCallBack",originalJson);
    }

    //回调unity
    public void OnPayFailCallBack(String text) {
        CallUnityFunc("OnPayFailCallBack",text);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AddListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RemoveListener();
        // RestData runs after teardown so no cached tokens or user outlive the activity.
        RestData();
    }

    @Override
    protected void onActivityResult(int i, int i2, @Nullable Intent intent) {
        super.onActivityResult(i, i2, intent);
    }

    //-------------------------------------------- creadential start --------------------------------------
    //处理登录的Response
    private void handleGoogleResponse(GetCredentialResponse result_, boolean isBinding_) {
        // Only a CustomCredential of the Google ID token type is used; a non-custom credential is
        // ignored without a log, and another custom type only logs an error. This runs on the
        // credential executor thread.
        Credential credential = result_.getCredential();
        if (credential instanceof CustomCredential) {
            CustomCredential customCredential = (CustomCredential) credential;
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(customCredential.getType())) {
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(customCredential.getData());
                _googleIdToken = googleIdTokenCredential.getIdToken();
                _googleAccountId = googleIdTokenCredential.getId();
                // Only the account id is logged here; the ID token itself stays out of the log.
                ShowToastForStatic("signInResult:" +
                        "_googleAccountId:"+_googleAccountId,false);

                //保存登录的信息
                if (!isBinding_) {
                    // Sign-in mode exchanges the token for a Firebase session, while binding mode
                    // links it to the user who is already signed in.
                    SetFireBaseUser(_googleIdToken);
                }else {
                    BindingFireBaseUserWithGoogle(_googleIdToken);
                }
            } else {
                Log.e("SIWG", "未知凭证类型");
            }
        }
    }

    private void handleSignIn(Credential credential) {
        // Unlike handleGoogleResponse, it keeps no copy of the token and always signs in rather
        // than linking; anything else just logs a message.
        if (credential instanceof CustomCredential) {
            CustomCredential customCredential = (CustomCredential) credential;
            if (credential.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
                SetFireBaseUser(GoogleIdTokenCredential.createFrom(customCredential.getData()).getIdToken()) ;
                return;
            }
        }
        ShowToastForStatic("Credential is not of type Google ID!");
    }

    private void RestData() {
        // Called from onDestroy and at the end of a sign-out, after the logout callback has
        // already read _saveOurToken.
        _googleIdToken =  "";
        _googleAccountId =  "";
        _saveOurToken = "";
        mFireBaseUser = null;
    }

    public void SendJavaFirebaseMessageToken(String token_) {
        ShowToastForStatic("SendJavaFirebaseMessageToken.token_:" + token_);
        // The token is always logged, and it is copied to the clipboard only while
        // _canCopyFireBaseToken is true.
        if (_canCopyFireBaseToken) {
            SetStrToClipboard(token_);
        }
    }

    private void SetStrToClipboard(String str_) {
        // Replaces the current primary clip with a plain-text clip labelled "Label".
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", str_);
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only grantResults[0] is read because one permission is requested; an empty array, as
        // when the dialog is cancelled, counts as denied.
        if (requestCode == REQUEST_CODE_POST_NOTIFICATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted. Continue the action or workflow in your
                // app.
                ShowToastForStatic("REQUEST_CODE_POST_NOTIFICATION true:");
            } else {
                ShowToastForStatic("REQUEST_CODE_POST_NOTIFICATION fail:");
            }
        }
    }

    public void enableNotification(Context context) {
        // The context argument is not used; the request goes through this activity and its result
        // comes back to onRequestPermissionsResult with REQUEST_CODE_POST_NOTIFICATION.
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_POST_NOTIFICATION);
    }

    private void AskNotificationPermission() {
        ShowToastForStatic("AskNotificationPermission.requestPermissions: "+Build.VERSION.SDK_INT );
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // FCM SDK (and your app) can post notifications.

            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                enableNotification(this);
            } else {
                ShowToastForStatic("AskNotificationPermission.requestPermissions:");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_POST_NOTIFICATION);
            }
        } else {
            ShowToastForStatic("AskNotificationPermission.requestPermissions:  < 33");
            // Below API 33 it checks whether notifications are enabled at all and asks only when
            // they are off.
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            if (!notificationManagerCompat.areNotificationsEnabled()) {
                ShowToastForStatic("areNotificationsEnabled.false: ");
                enableNotification(this);
            } else {
                ShowToastForStatic("areNotificationsEnabled.true: ");
            }
        }
    }

    private void LoginOut() {
        // Logging out is exactly the Firebase sign-out sequence in FirebaseSignout.
        FirebaseSignout();
    }

    private boolean CheckIsLoginFireBase() {
        // Besides returning the result, this refreshes the mFireBaseUser cache, which several
        // callers depend on; mAuth must already exist.
        mFireBaseUser = mAuth.getCurrentUser();
        ShowToastForStatic("CheckIsLoginFireBase account is null:" + (mFireBaseUser == null), false);
        if (mFireBaseUser != null) {
            return true;
        } else {
            ShowToastForStatic("CheckIsLoginFireBase:false", false);
            return false;
        }
    }

    public void ChackBindingState() {
        // Needs mFireBaseUser set by an earlier CheckIsLoginFireBase, and only logs each enrolled
        // multi-factor entry.
        List<MultiFactorInfo> enrolledFactors = mFireBaseUser.getMultiFactor()
                .getEnrolledFactors();
        for (int i = 0; i < enrolledFactors.size(); i++) {
            String string = enrolledFactors.get(i).toString();
            ShowToastForStatic("ChackBindingState" + string, false);
        }

    }

    private void InitGoogleLoginSDK() {
        ShowToastForStatic("InitGoogleLoginSDK:",true);
        // Creates the manager and one reusable request holding the Sign in with Google option for
        // WEB_CLIENT_ID.
        mCreadentialMgr = CredentialManager.create(this);
        // Instantiate a Google sign-in request
        mGetGoogleIdOption = new GetSignInWithGoogleOption.Builder(
                WEB_CLIENT_ID)
                .build();

        mGetCreadentialRequest = new GetCredentialRequest.Builder()
                .addCredentialOption(mGetGoogleIdOption)
                .build();
    }

    private void InitAppleLoginSDK() {
        // The Apple provider asks for the email and name scopes and passes locale en_US as a
        // custom parameter.
        _OAPBuilder = OAuthProvider.newBuilder("apple.com");
        List<String> scopes = new ArrayList<String>() {
            {
                add("email");
                add("name");
            }

        };
        _OAPBuilder.setScopes(scopes);
        _OAPBuilder.addCustomParameter("locale", "en_US");
    }

    public void TriggerCrashAs(){
        ShowToastForStatic("触发测试崩溃");
        // Throws on the calling thread, so the crash happens wherever Unity invoked this.
        throw new RuntimeException("Test Crash");
    }
    //初始化 FireBase 基础数据
    private void InitFireBaseSDK() {
        // initializeApp runs before getInstance, so Auth and Analytics are attached to the default
        // Firebase app.
        ShowToastForStatic("InitFireBaseSDK:",true);
        //初始化SDK
        FirebaseApp.initializeApp(this);
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    //自动登录
    public void AutoLogin() {
        ShowToastForStatic("AutoLogin Start ",true);
        // A cached user is reloaded from the server before it is trusted; a failed reload, for
        // example a deleted or disabled account, sends AutoLoginFialCallBack.
        if (CheckIsLoginFireBase() == true) {
            final FirebaseUser user = mAuth.getCurrentUser();
            user.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    ShowToastForStatic("AutoLogin onComplete ",true);
                    if (task.isSuccessful()) {
                        if (mAuth != null) {
                            if (mAuth.getCurrentUser() != null) {
                                // After a successful reload with a user present, the provider ids
                                // are only logged. If the user has become null, neither callback
                                // is sent.
                                List<? extends UserInfo> data = mAuth.getCurrentUser().getProviderData();
                                int size = data.size();
                                ShowToastForStatic("AutoLogin Size : "+size,true);
                                for (int i = 0; i < data.size(); i++) {
                                    String dataStr = data.get(i).getProviderId();
                                    ShowToastForStatic("AutoLogin:data.i = "+i+"--Data:" + dataStr,true);
                                }
                                // Passes the user that CheckIsLoginFireBase cached before the
                                // reload; LoginFirebaseUser then forces a token refresh and
                                // reports to Unity.
                                LoginFirebaseUser(mFireBaseUser);
                            }
                        }

                    } else {
                        ShowToastForStatic("BindStateForASCall error:");
                        CallUnityFunc("AutoLoginFialCallBack", "");
                    }
                }
            });
        }else {
            // 退回到登录流程
            CallUnityFunc("AutoLoginFialCallBack", "");
        }
    }

    //启动Google登陆
    public void GoogleSignInReq() {
        // Credential Manager state is cleared before the new request, but that clear is
        // asynchronous and the request starts without waiting for it.
        SignOut();
        OpenGoogleLogin(false);
    }

    public void BindingGoogleByUnityCall() {
        SignOut();
        // The binding variant passes true, so the chosen Google account is linked to the current
        // Firebase user instead of signing in.
        OpenGoogleLogin(true);
    }

    private void OpenGoogleLogin(final boolean isBinding_) {
        // The callbacks run on the activity's credential executor, off the main thread. A null
        // cancellation signal means the request cannot be cancelled.
        mCreadentialMgr.getCredentialAsync(this, mGetCreadentialRequest, null,
                mCredentialExecutor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleGoogleResponse(result, isBinding_);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // Errors are reported by mode: binding sends BindAccountByTypeFailCallBack
                        // with no text, and sign-in sends OnLoginFailCallBack with the exception
                        // text.
                        if (isBinding_ == true) {
                            CallUnityFunc("BindAccountByTypeFailCallBack","");
                        }else {
                            ShowToastForStatic("signInResult:failed code ="+ e,true);
                            CallUnityFunc("OnLoginFailCallBack","signInResult:failed code ="+ e);
                        }
                    }
                });
    }

    private void SignOut() {
        // Only clears Credential Manager state, not the Firebase session; success does nothing,
        // and a failure is only logged.
        ClearCredentialStateRequest clearCreadentialRequest = new ClearCredentialStateRequest();
        mCreadentialMgr.clearCredentialStateAsync(
                clearCreadentialRequest,
                new CancellationSignal(),
                mCredentialExecutor,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void result_) {

                    }
                    @Override
                    public void onError(ClearCredentialException e_) {
                        ShowToastForStatic("Couldn't clear user credentials: " + e_.getLocalizedMessage());
                    }
                }
        );
    }

    private void FireBaseLinkWithCreadential(AuthCredential credential_ ,final boolean isApple_) {
        // With no signed-in user nothing is attempted and Unity gets no callback. The listener is
        // tied to this activity.
        if (CheckIsLoginFireBase()) {
            mAuth.getCurrentUser().linkWithCredential(credential_).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    ShowToastForStatic("FireBaseLinkWithCreadential:success is true:" + task.isSuccessful());
                    // For Apple the provider link has already happened in BindingIOSByUnityCall,
                    // so success is reported whatever this task returns; Google success depends on
                    // the task.
                    if (isApple_ != true) {

                        if (task.isSuccessful()) {
                            ShowToastForStatic("FireBaseLinkWithCreadential:success");
                            // The cache is replaced with the linked user so later calls see the
                            // new provider.
                            mFireBaseUser = task.getResult().getUser();
                            CallUnityFunc("BindAccountByTypeSuccessCallBack","");
                        }else {
                            ShowToastForStatic("FireBaseLinkWithCreadential:failure" + task.getException(), false);
                            CallUnityFunc("BindAccountByTypeFailCallBack","");
                        }
                    }else {
                        ShowToastForStatic("FireBaseLinkWithCreadential:success");
                        CallUnityFunc("BindAccountByTypeSuccessCallBack","");
                    }
                    // Runs after either outcome, so Unity always receives the refreshed provider
                    // list after a bind attempt.
                    GetBindStateForUnityCall();
                }
            });
        }

    }

    public void BindingIOSByUnityCall() {

        // A pending result means a provider flow is already in progress, so the bind is reported
        // as failed instead of starting a second one.
        Task<AuthResult> pending = mAuth.getPendingAuthResult();
        ShowToastForStatic("BindingIOSByUnityCall pending is null:" + (pending == null));
        if (pending != null) {
            ShowToastForStatic("BindingIOSByUnityCall:pending != null");
            CallUnityFunc("BindAccountByTypeFailCallBack","");
        } else {
            ShowToastForStatic("pending: null", false);
            // Needs a signed-in current user; Firebase opens the Apple flow and links the result
            // to that user.
            Task<AuthResult> LinkWithProvider = mAuth.getCurrentUser().startActivityForLinkWithProvider(this, _OAPBuilder.build());
            LinkWithProvider.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                            ShowToastForStatic("BindingIOSByUnityCall:onSuccess:" + authResult.getUser(), false);
                            AuthCredential authCredential = authResult.getCredential();
                            // The returned credential goes through the shared link step with
                            // isApple_ true, which reports success and then the bind state.
                            FireBaseLinkWithCreadential(authCredential,true);
                        }
                    }

            ).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    ShowToastForStatic("BindingIOSByUnityCall:onFailure" + e, false);
                    CallUnityFunc("BindAccountByTypeFailCallBack","");
                }
            });
        }
    }

    public void DeleteAccountForUnityCall() {
        // Deletion is the same as DelFireBaseByUnityCall, exposed under the Unity-facing name.
        DelFireBaseByUnityCall();
    }


    private void FirebaseSignInAnonymously() {
        // Creates or restores an anonymous Firebase user, then goes through the same token refresh
        // and success callback as the other logins.
        mAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Sign in success
                    FirebaseUser user = mAuth.getCurrentUser();
                    SendServerToken(user);
                    ShowToastForStatic("Login Anonymously isSuccessful:",true);
                } else {
                    ShowToastForStatic("Login Anonymously failure:" + task.getException(),true);
                    CallUnityFunc("OnLoginFailCallBack",task.getException().toString());
                }
            }
        });
    }

    private void FireBaseSignInApple() {
        // An earlier Apple sign-in left pending (for example across activity recreation) is
        // resumed rather than started again.
        Task<AuthResult> pending=mAuth.getPendingAuthResult();
        if (pending != null) {
            pending.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {
                    ShowToastForStatic("FireBaseSignInApple:onSuccess:" + authResult, false);
                    FirebaseUser user = authResult.getUser();
                    SendServerToken(user);
                }
            })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ShowToastForStatic("FireBaseSignInApple:onFailure" + e, false);
                            CallUnityFunc("OnLoginFailCallBack",e.toString());
                        }
                    });
        } else {
            // There's no pending result so you need to start the sign-in flow.
            ShowToastForStatic("pending: null", false);

            Task<AuthResult> activitySignIn=  mAuth
                    .startActivityForSignInWithProvider(/* activity= */ this, _OAPBuilder.build());
            activitySignIn.addOnSuccessListener(
                    new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    // User is signed in.
                                    // IdP data available in
                                    // authResult.getAdditionalUserInfo().getProfile().
                                    ShowToastForStatic("activitySignIn:onSuccess:" + authResult.getUser(), false);
                                    AuthCredential  appleAuthCredential = authResult.getCredential();
                                    // Tokens are logged only as received or not, together with the
                                    // provider name, so their values stay out of the log.
                                    if (appleAuthCredential != null) {
                                        if (appleAuthCredential instanceof OAuthCredential) {
                                            OAuthCredential   oAuthCredential = (OAuthCredential) authResult.getCredential();
                                            String accessToken = oAuthCredential.getAccessToken();
                                            String idToken = oAuthCredential.getIdToken();
                                            String  provider = oAuthCredential.getProvider();
                                            ShowToastForStatic("activitySignIn:accessToken received:" + (accessToken != null), false);
                                            ShowToastForStatic("activitySignIn:idToken received:" + (idToken != null), false);
                                            ShowToastForStatic("activitySignIn:Provider:" + provider, false);
                                        }
                                    }

                                    FirebaseUser user = authResult.getUser();

                                    // With a null user no callback reaches Unity.
                                    if (user != null) {
                                        ShowToastForStatic("activitySignIn:getUid:" + authResult.getUser().getUid(), false);
                                        SendServerToken(user);
                                    }
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    ShowToastForStatic("activitySignIn:onFailure" + e, false);
                                    CallUnityFunc("OnLoginFailCallBack",e.toString());
                                }
                            });
        }
    }

    private void LoginFirebaseUser(FirebaseUser user) {
        ShowToastForStatic("LoginFirebaseUser.user:" + user.toString());

        // getIdToken(true) forces a refresh from the server rather than returning a cached token,
        // so Unity always gets a currently valid token.
        user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult> () {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    String idToken = task.getResult().getToken();
                    _saveOurToken = idToken;
                    ShowToastForStatic("signInWithCredential:success", false);
                    CallUnityFunc("OnLoginSuccessCallBack",_saveOurToken);
                } else {
                    // Handle error -> task.getException();
                    ShowToastForStatic("Login Error:" + task.getException(),true);
                    CallUnityFunc("OnLoginFailCallBack",task.getException().toString());
                }
            }
        });
    }

    private void SendServerToken(FirebaseUser user) {
        // Same steps as LoginFirebaseUser: a forced token refresh, a cache in _saveOurToken, then
        // a success or failure callback.
        user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult> () {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    String idToken = task.getResult().getToken();
                    _saveOurToken = idToken;
                    ShowToastForStatic("signInWithCredential:success", false);
                    CallUnityFunc("OnLoginSuccessCallBack",_saveOurToken);
                } else {
                    // Handle error -> task.getException();
                    ShowToastForStatic("Login Error:" + task.getException(),true);
                    CallUnityFunc("OnLoginFailCallBack",task.getException().toString());
                }
            }
        });

    }

    public boolean CheckPlayerIsLogined() {
        // Also refreshes the mFireBaseUser cache through CheckIsLoginFireBase.
        if (CheckIsLoginFireBase()) {
            ShowToastForStatic("CheckPlayerIsLogined:true", false);
            return true;
        } else {
            ShowToastForStatic("CheckPlayerIsLogined:false", false);
            return false;
        }
    }

    protected void LoginForUnityCall() {
        // Uses the cached user without a reload, unlike AutoLogin; with no user, Unity gets
        // "Fail".
        if (CheckPlayerIsLogined()) {
            LoginFirebaseUser(mFireBaseUser);
        } else {
            CallUnityFunc("OnLoginFailCallBack","Fail");
        }
    }
    protected void LoginToGoogleForUnityCall() {
        // These protected entry points only forward to the Google, Apple and anonymous sign-in
        // flows.
        GoogleSignInReq();
    }

    protected void LoginToAppleForUnityCall() {
        FireBaseSignInApple();
    }
    protected void LoginToAnonymouslyForUnityCall() {
        FirebaseSignInAnonymously();
    }

    protected void DelFireBaseByUnityCall() {
        // Needs a signed-in user. Firebase can refuse deletion when the last sign-in is too old,
        // and that case ends in DelectUserFailCallBack.
        FirebaseUser user = mAuth.getCurrentUser();
        user.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // User deleted successfully.
                    ShowToastForStatic("DelFireBaseByUnityCall.isSuccessful");
                    CallUnityFunc("DelectUserSucessCallBack","");
                } else {
                    ShowToastForStatic("DelFireBaseByUnityCall.fail:" + task.getException());
                    CallUnityFunc("DelectUserFailCallBack","");
                }
            }
        });
    }



    public void SetFireBaseUser(String account) {
        // The string passed in is a Google ID token; it is turned into a Firebase credential with
        // no access token. A null value fails at once with "Fail".
        if (account != null) {
            AuthCredential credential = GoogleAuthProvider.getCredential(account, null);
            mAuth.signInWithCredential(credential).addOnCompleteListener(this, task -> {
                if (task.isSuccessful()) {
                    // Sign in success, getWEBToken  is    id token
                    SendServerToken(mAuth.getCurrentUser());
                } else {
                    // If sign in fails, display a message to the user.
                    ShowToastForStatic("Login Error:" + task.getException(), true);
                    CallUnityFunc("OnLoginFailCallBack", task.getException().toString());
                }
            });
        } else {
            ShowToastForStatic("Login Error:Token error", true);
            CallUnityFunc("OnLoginFailCallBack", "Fail");
        }
    }
    // Binding Google
    private void BindingFireBaseUserWithGoogle(String account) {
        // Wraps the Google ID token as a credential and links it in non-Apple mode, so Unity's
        // result follows the link task.
        AuthCredential credential = GoogleAuthProvider.getCredential(account, null);
        FireBaseLinkWithCreadential(credential,false);
    }

    public void GetBindStateForUnityCall() {
        // With no signed-in user nothing is sent. A failed reload sends an empty string.
        if (CheckPlayerIsLogined() == true) {
            mAuth.getCurrentUser().reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    String text = "";

                    if (task.isSuccessful()) {
                        if (mAuth != null) {
                            if (mAuth.getCurrentUser() != null) {
                                // This second reload is not awaited; the provider list below comes
                                // from the state the outer reload already loaded.
                                mAuth.getCurrentUser().reload();
                                List<? extends UserInfo> data = mAuth.getCurrentUser().getProviderData();
                                for (int i = 0; i < data.size(); i++) {
                                    // Codes are comma-joined: [firebase, google.com] gives "0,1".
                                    // A provider with no code still adds its separator, so
                                    // [firebase, password, google.com] gives "0,,1".
                                    if (!text.isEmpty()) {
                                        text +=  ",";
                                    }
                                    String dataStr = data.get(i).getProviderId();
                                    switch (dataStr) {
                                        case "firebase":
                                            text += "0";
                                            break;
                                        case "google.com":
                                            text += "1";
                                            break;
                                        case "apple.com":
                                            text += "2";
                                            break;
                                    }
                                }
                            }
                        }
                    } else {
                        ShowToastForStatic("BindStateForASCall error:");
                    }
                    ShowToastForStatic("BindStateForASCall:"+text);
                    CallUnityFunc("BindStateForASCall",text);
                }
            });
        }
    }

    private void SendFireBaseEventLog(String _eventType_,String _eventTypeList_,String _eventValueList_) {
        ShowToastForStatic("SendFireBaseEventLog.eventType:"+_eventType_+"--eventTypeList:"+_eventTypeList_+"--eventValueList:"+_eventValueList_	);
        // Names and values pair by index, so "level;score" with "3;120" logs level=3 and
        // score=120. The value list needs at least as many entries as the name list.
        String[] splitType = _eventTypeList_.split(";");
        String[] splitValue = _eventValueList_.split(";");

        Bundle bundle = new Bundle();

        for (int i = 0; i < splitType.length; i++) {
            bundle.putString(splitType[i], splitValue[i]);
        }

        mFirebaseAnalytics.logEvent(_eventType_, bundle);
    }

    public void GetFirebaseID() {
        // Sends the Analytics app instance id to Unity; on failure no callback is sent.
        mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    String firebaseID = task.getResult();
                    CallUnityFunc("ReceiveFirebaseID",firebaseID);
                }
            }
        });
    }


    //-----------------------------------gamecenter------------------------------------------------------
    //查询google GamgeCenterAccount
    private void HandleSignInGameCenterInResult(Task<GoogleSignInAccount> completedTask_ ) {
        ShowToastForStatic("HandleSignInGameCenterInResult Start");
        try {
            ShowToastForStatic("HandleSignInGameCenterInResult on success");
            // getResult(ApiException.class) rethrows a failed sign-in as ApiException, whose
            // status code goes to Unity as a decimal string.
            GoogleSignInAccount googleAaccount = completedTask_.getResult(ApiException.class);
            CallUnityFunc("LoginGameCenterSuccessCallback","");
            OnConnectedGameCenter(googleAaccount);
        } catch (ApiException e) {
            ShowToastForStatic("HandleSignInGameCenterInResult on Fail:"+e.getMessage());
            CallUnityFunc("LoginGameCenterFailCallback", Integer.toString(e.getStatusCode()));
        }
    }

    private void DisconnectedGameCenter() {
        // This flag gates the achievement and leaderboard methods below.
        _isLoginGameCenter = false;
    }
    private void OnConnectedGameCenter(GoogleSignInAccount goolgeAccount) {
        _isLoginGameCenter = true;
    }
    private void InitGameCenter() {

    }
    //查询google 登录状态
    public void CheckGameCenterLogin() {
        ShowToastForStatic("InitGameCenterSDK()");
    }

    private void LoginGameCenterBySDK() {
        ShowToastForStatic("LoginGameCenterBySDK(): ");
    }

    //达成成就

    public void UnlockAchievementFromUnity(String achievementID_) {
        //登录gamecenter
        if (_isLoginGameCenter == false) {
            // Each game-services upload returns early until OnConnectedGameCenter has set the
            // flag.
            return;
        }
        ShowToastForStatic("UnlockAchievementFromUnity.achievementID_:"+achievementID_ );

    }

    //上传成就进度
    public void UpLoadAchievementStepFromUnity(String data_) {
        //登陆
        if (_isLoginGameCenter == false) {
            return;
        }
        ShowToastForStatic("UpLoadAchievementStepFromUnity.data_:"+data_ );
        // Fields are ';'-separated; "a;b;c" gives a count of 3.
        String[] strArray = data_.split(";");
        int addStep = strArray.length;
    }
    //上传游戏排行榜
    public void UpLoadLeaderBoardFromUnity(String data_) {
        //登陆
        if (_isLoginGameCenter == false) {
            return;
        }
        ShowToastForStatic("UpLoadLeaderBoardFromUnity.data_:"+data_ );
        String[] strArray = data_.split(";");
        int addStep = strArray.length;
    }


    protected void SwitchForUnityCall() {
        // Switching accounts is a full sign-out; Unity then starts whichever login it wants.
        FirebaseSignout();
    }

/**
 * True only between the Firebase signOut call and the first auth-state callback that follows it.
 */
private boolean loginOutStateing=false;
    protected void FirebaseSignout() {
        // The signOut happens before the listener is registered, so the immediate callback already
        // sees the signed-out state.
        FirebaseAuth.getInstance().signOut();
        loginOutStateing = true;
        // A listener is also invoked once when it is registered. The flag makes the teardown run
        // only once per sign-out, and each listener removes itself after that first call.
        mAuth.addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth auth) {
                if (loginOutStateing == true) {
                    SignOut();
                    loginOutStateing = false;
                    // The logout callback carries the last token, so it has to run before RestData
                    // empties _saveOurToken.
                    CallUnityFunc("OnLogoutSuccessCallBack",_saveOurToken);
                    RestData();
                }
                auth.removeAuthStateListener(this);
            }
        });
    }

    public String GetFullSystemLanguage() {
        String languageTag = "en";

        // On API 24 and above the first entry of the configuration's locale list is used,
        // otherwise the default Locale; either gives a tag such as "en-US".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Configuration configuration = this.getResources().getConfiguration();
            LocaleList localeList = configuration.getLocales();
            languageTag = localeList.get(0).toLanguageTag();

        }else {
            languageTag = Locale.getDefault().toLanguageTag();
        }
        return languageTag;
    }

    public void NoticeUnityDeviceInfo() {
        // Sends device info and then the language as two separate messages.
        CallUnityFunc("NoticeUnityDeviceInfoCallBack",GetPhoneInfo());
        CallUnityFunc("NoticeUnitySystemlangeuage",GetFullSystemLanguage());
    }


    protected void GetSDKConfig() {
        // Both values are fixed strings; nothing here is read from a server or a setting.
        CallUnityFunc("SetChannel","1");
        CallUnityFunc("OnGetSDKConfigCallback","0|0|0|0|0");
    }

    protected void ExitGameForUnityCall() {
        CallUnityFunc("OnExitGameSuccessCallBack","Success");
        // The process ends with status 1 straight after the message is queued.
        System.exit(1);
    }

    public String GetPhoneBrand() {
        return Build.BRAND;
    }

    public String GetPhoneModel() {
        return Build.MODEL;
    }

    public String GetAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public String GetPhoneInfo() {
        // Four "||"-separated fields with the first one always empty, for example
        // "||brand||model||14".
        return String.format("%s||%s||%s||%s", "", GetPhoneBrand(), GetPhoneModel(), GetAndroidVersion());
    }

    public static void ShowToastForStatic(String text) {
        ShowToastForStatic(text,false);
    }

    /**
     * isLongTime has no effect; every message goes to the warning log under one tag.
     */
    public static void ShowToastForStatic(String text, boolean isLongTime){
        String TAG = "[--YT--]";
        Log.w(TAG, text);
    }

    protected void InitForUnityCall(String objectName_,String unityVersion_) {
        // The receiver name is stored first so GetSDKConfig's messages can be delivered; the SDKs
        // are set up before OnInitSuccessCallBack tells Unity it may call them.
        ReceiveObjectName= objectName_;
        GetSDKConfig();
        InitFireBaseSDK();
        InitGoogleLoginSDK();
        InitAppleLoginSDK();
        InitGooglePay();
        CallUnityFunc("OnInitSuccessCallBack","Success:"+objectName_);
        ShowToastForStatic("InitForUnityCall:"+ReceiveObjectName,true);
    }

    //unity
    public void CallUnityFunc(String RecMethod_,String args_){
        // Messages are dropped while no receiver is set. The argument stays out of the log, since
        // it can be a Firebase ID token.
        if (ReceiveObjectName != "") {
            // The argument stays out of the log, since it can be a Firebase ID token.
            ShowToastForStatic("CallUnityFunc.RecMethod:"+RecMethod_,false);
            UnityPlayer.UnitySendMessage(ReceiveObjectName,RecMethod_,args_);
        }
    }

    public void CallUnityFunc(String RecObjName_,String RecMethod_,String args_){
        // Targets the named object whether or not InitForUnityCall has run, and logs the arguments
        // too.
        ShowToastForStatic("CallUnityFunc.RecObjName:"+RecObjName_+"--RecMethod:"+RecMethod_+"--args:"+args_,false);
        UnityPlayer.UnitySendMessage(RecObjName_,RecMethod_,args_);
    }

    private void AddListener() {

    }

    private void RemoveListener() {

    }

    public void LoginOutGoogleGameCenterSDK(){

    }

    private void SendRegistrationToServer() {

    }
}

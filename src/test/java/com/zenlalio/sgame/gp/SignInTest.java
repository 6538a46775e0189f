package com.zenlalio.sgame.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 3-12: sign-in and account calls made the way Unity makes them, after InitForUnityCall. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String GOOGLE = "com.google", APPLE = "com.apple", OK = "OnLoginSuccessCallBack";
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        ShadowServiceManager.setServiceAvailability("credential", false);
        FirebaseApp.clearInstancesForTest();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        call("InitForUnityCall", "GameRoot", "2022.3");
    }

    private Object call(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = MainActivity.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        Object result = method.invoke(activity, (Object[]) args);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private void addAccount(String name, String type) {
        shadowOf(AccountManager.get(activity)).addAccount(new Account(name, type));
    }

    private List<String> received(String method) {
        List<String> args = new ArrayList<>();
        String prefix = "GameRoot." + method + "(";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                args.add(item.msg.substring(prefix.length(), item.msg.length() - 1));
            }
        }
        return args;
    }

    /** The n-th argument Unity's method received, waiting (bounded) for flows on background executors. */
    private String await(String method, int n) throws InterruptedException {
        for (int i = 0; i < 500 && received(method).size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received(method).get(n - 1);
    }

    @Test
    public void anonymousSignInSendsToken() throws Exception {
        call("LoginToAnonymouslyForUnityCall");
        assertFalse(await(OK, 1).isEmpty());
    }

    @Test
    public void googleSignInSendsToken() throws Exception {
        addAccount("player@gmail.com", GOOGLE);
        call("LoginToGoogleForUnityCall");
        assertFalse(await(OK, 1).isEmpty());
        assertEquals(true, call("CheckPlayerIsLogined"));
    }

    @Test
    public void appleSignInSendsToken() throws Exception {
        addAccount("player@icloud.com", APPLE);
        call("LoginToAppleForUnityCall");
        assertFalse(await(OK, 1).isEmpty());
    }

    @Test
    public void signInWithoutAccountFails() throws Exception {
        call("LoginToGoogleForUnityCall");
        assertTrue(await("OnLoginFailCallBack", 1).startsWith(
                "signInResult:failed code =androidx.credentials.exceptions.NoCredentialException"));
        call("LoginToAppleForUnityCall");
        assertTrue(await("OnLoginFailCallBack", 2).contains("No Apple account"));
        assertTrue(received(OK).isEmpty());
    }

    @Test
    public void sessionGivesSignedInUserFreshToken() throws Exception {
        call("LoginToAnonymouslyForUnityCall");
        String first = await(OK, 1);
        assertEquals(true, call("CheckPlayerIsLogined"));
        call("AutoLogin");
        String second = await(OK, 2);
        call("LoginForUnityCall");
        assertNotEquals(first, second);
        assertNotEquals(second, await(OK, 3));
    }

    @Test
    public void sessionWithNobodySignedInFails() throws Exception {
        assertEquals(false, call("CheckPlayerIsLogined"));
        call("AutoLogin");
        assertEquals("", await("AutoLoginFialCallBack", 1));
        call("LoginForUnityCall");
        assertEquals("Fail", await("OnLoginFailCallBack", 1));
    }

    @Test
    public void bindGoogleLinksAccount() throws Exception {
        call("LoginToAnonymouslyForUnityCall");
        addAccount("player@gmail.com", GOOGLE);
        call("BindingGoogleByUnityCall");
        assertEquals("", await("BindAccountByTypeSuccessCallBack", 1));
        assertEquals("0,1", await("BindStateForASCall", 1));
    }

    @Test
    public void bindAppleLinksAccount() throws Exception {
        call("LoginToAnonymouslyForUnityCall");
        addAccount("player@icloud.com", APPLE);
        call("BindingIOSByUnityCall");
        assertEquals("", await("BindAccountByTypeSuccessCallBack", 1));
        assertEquals("0,2", await("BindStateForASCall", 1));
    }

    @Test
    public void bindingIdentityOfAnotherUserFails() throws Exception {
        addAccount("player@gmail.com", GOOGLE);
        addAccount("player@icloud.com", APPLE);
        call("LoginToGoogleForUnityCall");
        await(OK, 1);
        call("BindingIOSByUnityCall");
        assertEquals("0,1,2", await("BindStateForASCall", 1));
        call("LoginToAnonymouslyForUnityCall");
        await(OK, 2);
        call("BindingGoogleByUnityCall");
        await("BindAccountByTypeFailCallBack", 1);
        assertEquals("0", await("BindStateForASCall", 2));
        call("BindingIOSByUnityCall");
        await("BindAccountByTypeFailCallBack", 2);
        assertEquals(1, received("BindAccountByTypeSuccessCallBack").size());
    }

    @Test
    public void bindStateListsProvidersOfGoogleUser() throws Exception {
        addAccount("player@gmail.com", GOOGLE);
        call("LoginToGoogleForUnityCall");
        await(OK, 1);
        call("GetBindStateForUnityCall");
        assertEquals("0,1", await("BindStateForASCall", 1));
    }

    @Test
    public void deleteAccountRemovesUser() throws Exception {
        addAccount("player@gmail.com", GOOGLE);
        call("LoginToGoogleForUnityCall");
        await(OK, 1);
        call("DeleteAccountForUnityCall");
        assertEquals("", await("DelectUserSucessCallBack", 1));
        assertEquals(false, call("CheckPlayerIsLogined"));
        // The Google identity is free again, so another user can link it.
        call("LoginToAnonymouslyForUnityCall");
        await(OK, 2);
        call("BindingGoogleByUnityCall");
        await("BindAccountByTypeSuccessCallBack", 1);
    }

    @Test
    public void switchSignsOutOncePerSignOut() throws Exception {
        for (int n = 1; n <= 2; n++) {
            call("LoginToAnonymouslyForUnityCall");
            String token = await(OK, n);
            call("SwitchForUnityCall");
            assertEquals(token, await("OnLogoutSuccessCallBack", n));
            assertEquals(n, received("OnLogoutSuccessCallBack").size());
            assertEquals(false, call("CheckPlayerIsLogined"));
        }
    }

    @Test
    public void chackBindingStateRunsForSignedInUser() throws Exception {
        call("LoginToAnonymouslyForUnityCall");
        await(OK, 1);
        call("CheckPlayerIsLogined");
        call("ChackBindingState");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[--YT--]")) {
            assertFalse(item.msg.startsWith("ChackBindingState"));
        }
    }
}

/*
 * Drives MainActivity's sign-in, binding, session and account-deletion calls by name after
 * InitForUnityCall. Before each test the platform "credential" service is marked unavailable and
 * Firebase instances are cleared, so one test's signed-in user does not carry into the next.
 * Identities come from accounts added to the shadow AccountManager with Google or Apple account
 * types. Each await call passes the running count of messages expected on that Unity callback in
 * the test, so 2 means the second such message.
 */
package com.zenlalio.sgame.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.zenlalio.sgame.gp.UnityCalls.await;
import static com.zenlalio.sgame.gp.UnityCalls.call;
import static com.zenlalio.sgame.gp.UnityCalls.received;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

/** Sign-in and account calls made the way Unity makes them, after InitForUnityCall. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * GOOGLE and APPLE are the account types that addAccount registers; OK names the Unity
     * callback that carries a sign-in token.
     */
    private static final String GOOGLE = "com.google", APPLE = "com.apple", OK = "OnLoginSuccessCallBack";
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        ShadowServiceManager.setServiceAvailability("credential", false);
        FirebaseApp.clearInstancesForTest();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        call(activity, "InitForUnityCall", "GameRoot", "2022.3");
    }

    private void addAccount(String name, String type) {
        // The sign-in calls look for an account of the matching type here; without one they fail,
        // as signInWithoutAccountFails shows.
        shadowOf(AccountManager.get(activity)).addAccount(new Account(name, type));
    }

    @Test
    public void anonymousSignInSendsToken() throws Exception {
        call(activity, "LoginToAnonymouslyForUnityCall");
        String token = await(OK, 1);
        assertFalse(token.isEmpty());
        // The token may show up only in Unity-tagged lines, which deliver it, and never in any
        // other log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertTrue(item.tag.equals("Unity") || !item.msg.contains(token));
        }
    }

    @Test
    public void googleSignInSendsToken() throws Exception {
        addAccount("player@gmail.com", GOOGLE);
        call(activity, "LoginToGoogleForUnityCall");
        assertFalse(await(OK, 1).isEmpty());
        // call returns the method's boxed result, so true is compared as a Boolean.
        assertEquals(true, call(activity, "CheckPlayerIsLogined"));
    }

    @Test
    public void appleSignInSendsToken() throws Exception {
        addAccount("player@icloud.com", APPLE);
        call(activity, "LoginToAppleForUnityCall");
        assertFalse(await(OK, 1).isEmpty());
    }

    @Test
    public void signInWithoutAccountFails() throws Exception {
        call(activity, "LoginToGoogleForUnityCall");
        // Without an account, Google sign-in fails with NoCredentialException in its message and
        // Apple with "No Apple account"; both use the same fail callback, so its count reaches 2.
        assertTrue(await("OnLoginFailCallBack", 1).startsWith(
                "signInResult:failed code =androidx.credentials.exceptions.NoCredentialException"));
        call(activity, "LoginToAppleForUnityCall");
        assertTrue(await("OnLoginFailCallBack", 2).contains("No Apple account"));
        assertTrue(received(OK).isEmpty());
    }

    @Test
    public void sessionGivesSignedInUserFreshToken() throws Exception {
        call(activity, "LoginToAnonymouslyForUnityCall");
        String first = await(OK, 1);
        assertEquals(true, call(activity, "CheckPlayerIsLogined"));
        call(activity, "AutoLogin");
        String second = await(OK, 2);
        call(activity, "LoginForUnityCall");
        assertNotEquals(first, second);
        // AutoLogin and LoginForUnityCall each send the signed-in user a new token through OK, and
        // each differs from the one before.
        assertNotEquals(second, await(OK, 3));
    }

    @Test
    public void sessionWithNobodySignedInFails() throws Exception {
        assertEquals(false, call(activity, "CheckPlayerIsLogined"));
        call(activity, "AutoLogin");
        // With nobody signed in, AutoLogin fails with empty text and LoginForUnityCall with
        // "Fail".
        assertEquals("", await("AutoLoginFialCallBack", 1));
        call(activity, "LoginForUnityCall");
        assertEquals("Fail", await("OnLoginFailCallBack", 1));
    }

    @Test
    public void bindGoogleLinksAccount() throws Exception {
        call(activity, "LoginToAnonymouslyForUnityCall");
        addAccount("player@gmail.com", GOOGLE);
        call(activity, "BindingGoogleByUnityCall");
        assertEquals("", await("BindAccountByTypeSuccessCallBack", 1));
        // Linking Google adds 1 to the bind state list; linking Apple adds 2 instead, as the next
        // test shows.
        assertEquals("0,1", await("BindStateForASCall", 1));
    }

    @Test
    public void bindAppleLinksAccount() throws Exception {
        call(activity, "LoginToAnonymouslyForUnityCall");
        addAccount("player@icloud.com", APPLE);
        call(activity, "BindingIOSByUnityCall");
        assertEquals("", await("BindAccountByTypeSuccessCallBack", 1));
        assertEquals("0,2", await("BindStateForASCall", 1));
    }

    @Test
    public void bindingIdentityOfAnotherUserFails() throws Exception {
        addAccount("player@gmail.com", GOOGLE);
        addAccount("player@icloud.com", APPLE);
        call(activity, "LoginToGoogleForUnityCall");
        await(OK, 1);
        call(activity, "BindingIOSByUnityCall");
        // The Google user who also links Apple reports all three entries.
        assertEquals("0,1,2", await("BindStateForASCall", 1));
        call(activity, "LoginToAnonymouslyForUnityCall");
        await(OK, 2);
        call(activity, "BindingGoogleByUnityCall");
        // Both identities already belong to the Google user, so each bind by the new anonymous
        // user fails and its state stays "0".
        await("BindAccountByTypeFailCallBack", 1);
        assertEquals("0", await("BindStateForASCall", 2));
        call(activity, "BindingIOSByUnityCall");
        await("BindAccountByTypeFailCallBack", 2);
        // Only the earlier Apple bind by the Google user succeeded.
        assertEquals(1, received("BindAccountByTypeSuccessCallBack").size());
    }

    @Test
    public void bindStateListsProvidersOfGoogleUser() throws Exception {
        addAccount("player@gmail.com", GOOGLE);
        call(activity, "LoginToGoogleForUnityCall");
        await(OK, 1);
        call(activity, "GetBindStateForUnityCall");
        assertEquals("0,1", await("BindStateForASCall", 1));
    }

    @Test
    public void deleteAccountRemovesUser() throws Exception {
        addAccount("player@gmail.com", GOOGLE);
        call(activity, "LoginToGoogleForUnityCall");
        await(OK, 1);
        call(activity, "DeleteAccountForUnityCall");
        assertEquals("", await("DelectUserSucessCallBack", 1));
        assertEquals(false, call(activity, "CheckPlayerIsLogined"));
        // The Google identity is free again, so another user can link it.
        call(activity, "LoginToAnonymouslyForUnityCall");
        await(OK, 2);
        call(activity, "BindingGoogleByUnityCall");
        // Deleting the user frees the Google identity, so the bind now succeeds, as the first
        // success in this test.
        await("BindAccountByTypeSuccessCallBack", 1);
    }

    @Test
    public void switchSignsOutOncePerSignOut() throws Exception {
        // Runs twice so that the second sign-out is seen to add exactly one more logout callback,
        // carrying the token just signed out.
        for (int n = 1; n <= 2; n++) {
            call(activity, "LoginToAnonymouslyForUnityCall");
            String token = await(OK, n);
            call(activity, "SwitchForUnityCall");
            assertEquals(token, await("OnLogoutSuccessCallBack", n));
            assertEquals(n, received("OnLogoutSuccessCallBack").size());
            assertEquals(false, call(activity, "CheckPlayerIsLogined"));
        }
    }

    @Test
    public void chackBindingStateRunsForSignedInUser() throws Exception {
        call(activity, "LoginToAnonymouslyForUnityCall");
        await(OK, 1);
        call(activity, "CheckPlayerIsLogined");
        call(activity, "ChackBindingState");
        // Passes when no [--YT--] line starts with the method's name for a user who is signed in.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[--YT--]")) {
            assertFalse(item.msg.startsWith("ChackBindingState"));
        }
    }
}

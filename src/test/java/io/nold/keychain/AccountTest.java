package io.nold.keychain;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.stormpath.sdk.Stormpath;

import io.nold.keychain.fragments.ManageAccountFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Profile edits, change password and sign out of a signed-in user, through the screens. */
public class AccountTest extends AppTest {

    @Test
    public void settingsEditNamesAndEmail() throws Exception {
        account("ann.settings@example.com", "secret1");
        logIn("ann.settings@example.com", "secret1");
        tap(R.id.keychainLogo);
        editProfile("secret1");

        assertEquals("Anna", text(R.id.tvFirstNameSubtitle));
        assertEquals("Berg", text(R.id.tvLastNameSubtitle));
        assertEquals("anna.settings@example.com", text(R.id.tvEmailSubtitle));
        assertEquals("Anna Berg", server.account("anna.settings@example.com").get("fullName"));
    }

    @Test
    public void manageAccountEditsNamesAndEmail() throws Exception {
        account("ann.manage@example.com", "secret1");
        logIn("ann.manage@example.com", "secret1");
        activity.getPageNavigator().showClass(ManageAccountFragment.class, new Bundle());
        settle(1000);
        assertEquals("ann.manage@example.com (not verified)", text(R.id.tvEmailSubtitle));
        editProfile("secret1");

        assertEquals("Anna", text(R.id.tvFirstNameSubtitle));
        assertEquals("Berg", text(R.id.tvLastNameSubtitle));
        assertEquals("anna.manage@example.com (not verified)", text(R.id.tvEmailSubtitle));
        Map<String, Object> account = server.account("anna.manage@example.com");
        assertEquals("Anna Berg", account.get("fullName"));
    }

    @Test
    public void changePassword() throws Exception {
        account("ann.password@example.com", "secret1");
        logIn("ann.password@example.com", "secret1");
        tap(R.id.keychainLogo);
        tap(R.id.tvChangePassword);
        type(R.id.etPassword, "secret1");
        type(R.id.etPasswordNew, "secret2");
        type(R.id.etPasswordNewAgain, "secret2");
        tap(R.id.tvNext);

        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertEquals("App settings", activity.getTitle());
        assertEquals(400, serverStatus("oauth/token", null, "grant_type=password&username=ann.password@example.com&password=secret1"));
        assertEquals(200, serverStatus("oauth/token", null, "grant_type=password&username=ann.password@example.com&password=secret2"));
    }

    @Test
    public void signOutEndsTheSessionAndShowsTheStartScreen() throws Exception {
        account("ann.signout@example.com", "secret1");
        logIn("ann.signout@example.com", "secret1");
        String token = Stormpath.accessToken();
        tap(R.id.keychainLogo);
        tap(R.id.tvSignOut);
        tap(android.R.id.button1);

        assertEquals("Welcome", activity.getTitle());
        view(R.id.tvLogin);
        assertEquals(401, serverStatus("me", token, null));
    }

    /** First name, last name, then e-mail (which asks for the password), on the rows of the screen shown. */
    private void editProfile(String password) throws InterruptedException {
        tap(R.id.vgFirstName);
        type(R.id.etText, "Anna");
        tap(android.R.id.button1);
        tap(R.id.vgLastName);
        type(R.id.etText, "Berg");
        tap(android.R.id.button1);
        tap(R.id.vgEmail);
        type(R.id.etText, text(R.id.etText).replace("ann.", "anna."));
        tap(android.R.id.button1);
        type(R.id.etText, password);
        tap(android.R.id.button1);
    }
}

/*
 * Drives the account screens end to end against the backend server: editing first name, last name
 * and e-mail from two different screens, changing the password, and signing out. Each test
 * registers its own account under a distinct e-mail so tests cannot see each other's data. Each
 * test logs in through the UI, then checks both what the screen shows and what the server holds or
 * answers.
 */
package io.nold.keychain;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.stormpath.sdk.Stormpath;

import io.nold.keychain.fragments.ManageAccountFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Profile edits, change password and sign out of a signed-in user, through the screens. */
public class AccountTest extends AppTest {

    @Test
    public void settingsEditNamesAndEmail() throws Exception {
        account("ann.settings@example.com", "secret1");
        logIn("ann.settings@example.com", "secret1");
        tap(R.id.keychainLogo);
        editProfile("anna.settings@example.com", "secret1");

        eventually(() -> assertEquals("anna.settings@example.com", text(R.id.tvEmailSubtitle)));
        // The server keeps first and last name as one fullName, so the edits Anna and Berg read
        // back as Anna Berg.
        assertEquals("Anna Berg", server.account("anna.settings@example.com").get("fullName"));
    }

    @Test
    public void manageAccountEditsNamesAndEmail() throws Exception {
        account("ann.manage@example.com", "secret1");
        logIn("ann.manage@example.com", "secret1");
        // view waits until the keychain screen is shown, so the navigator is called only after
        // login has finished.
        view(R.id.keychainLogo);
        // No screen opens it; the app's navigator shows it as the other screens are shown.
        activity.getPageNavigator().showClass(ManageAccountFragment.class, new Bundle());
        // Unlike the settings screen, this screen appends the verification state to the e-mail.
        assertEquals("ann.manage@example.com (not verified)", text(R.id.tvEmailSubtitle));
        editProfile("anna.manage@example.com", "secret1");

        eventually(() -> assertEquals("anna.manage@example.com (not verified)", text(R.id.tvEmailSubtitle)));
        assertEquals("Anna Berg", server.account("anna.manage@example.com").get("fullName"));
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

        // The toast appears only after the server has answered, so it is awaited with eventually.
        eventually(() -> assertEquals("Password changed", ShadowToast.getTextOfLatestToast()));
        assertEquals("App settings", activity.getTitle());
        // Asking the token endpoint directly shows that the change reached the server: the old
        // password now gets 400 and the new one 200.
        assertEquals(400, serverStatus("oauth/token", null, "grant_type=password&username=ann.password@example.com&password=secret1"));
        assertEquals(200, serverStatus("oauth/token", null, "grant_type=password&username=ann.password@example.com&password=secret2"));
    }

    @Test
    public void signOutEndsTheSessionAndShowsTheStartScreen() throws Exception {
        account("ann.signout@example.com", "secret1");
        logIn("ann.signout@example.com", "secret1");
        tap(R.id.keychainLogo);
        // Taken before signing out, so the last check can show that this very token stops working.
        String token = Stormpath.accessToken();
        tap(R.id.tvSignOut);
        tap(android.R.id.button1);

        view(R.id.tvLogin);
        assertEquals("Welcome", activity.getTitle());
        // The 401 is awaited because the session ends in the background after the start screen is
        // shown.
        eventually(() -> assertEquals(401, serverStatus("me", token, null)));
    }

    /** First name, last name, then e-mail (which asks for the password), each row waiting for its update. */
    private void editProfile(String email, String password) throws Exception {
        edit(R.id.vgFirstName, "Anna");
        eventually(() -> assertEquals("Anna", text(R.id.tvFirstNameSubtitle)));
        edit(R.id.vgLastName, "Berg");
        eventually(() -> assertEquals("Berg", text(R.id.tvLastNameSubtitle)));
        edit(R.id.vgEmail, email);
        // The password prompt reuses etText, and view looks in the dialog on top first, so this
        // types into the new prompt.
        type(R.id.etText, password);
        tap(android.R.id.button1);
    }

    /**
     * Each row opens a dialog with one text field, confirmed by button1; nothing here waits for
     * the update, so callers check the result themselves.
     */
    private void edit(int row, String value) throws InterruptedException {
        tap(row);
        type(R.id.etText, value);
        tap(android.R.id.button1);
    }
}

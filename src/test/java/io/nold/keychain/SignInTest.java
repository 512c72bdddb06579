/*
 * Drives the sign-in screens end to end through the inherited AppTest helpers: each test types
 * into fields and taps views by id, then checks the text on screen, the message of the dialog that
 * opened, or the record on the shared test server. The server fixture is also where a test seeds
 * accounts, ends sessions, or holds the server's lock so that its answer comes late.
 */
package io.nold.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.google.android.material.textfield.TextInputLayout;
import com.stormpath.sdk.Stormpath;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Register, log in, forgot password and the re-login dialog, through the screens. */
public class SignInTest extends AppTest {

    @Test
    public void registerAsksToConfirmTheEmailThenGoesOnToDeviceSearch() throws Exception {
        launch();
        tap(R.id.tvSetup);
        type(R.id.etFirstName, "Ann");
        type(R.id.etLastName, "Lee");
        type(R.id.etEmail, "ann.register@example.com");
        type(R.id.etPassword, "secret1");
        tap(R.id.tvCreate);

        // The confirmation text must begin with the address just typed, so a change in that
        // sentence's wording breaks this check.
        assertTrue(text(R.id.tvMessage).startsWith("We have sent an email to ann.register@example.com to confirm"));
        Map<String, Object> account = server.account("ann.register@example.com");
        // The server joins the first and last name with one space.
        assertEquals("Ann Lee", account.get("fullName"));
        // customData is a nested map on the account record, and a new account starts unverified.
        assertEquals(false, ((Map<?, ?>) account.get("customData")).get("verified"));
        // Nothing marks the account verified before this tap, so moving on does not wait for the
        // server's flag.
        tap(R.id.tvAlreadyConfirmed);
        assertEquals("Search devices", activity.getTitle());
    }

    @Test
    public void logInAfterAWrongPassword() throws Exception {
        account("ann.login@example.com", "secret1");
        logIn("ann.login@example.com", "wrong");
        // A failed login opens a dialog, so the error is read from the dialog's
        // android.R.id.message view and not from the form.
        assertEquals("Invalid username or password.", text(android.R.id.message));

        // android.R.id.button3 is the dialog's neutral button; dismissing it leaves the login form
        // open with its fields, so only the password is typed again.
        tap(android.R.id.button3);
        type(R.id.etPassword, "secret1");
        tap(R.id.tvContinue);
        // The logo opens the account view, whose title and subtitle show the stored full name and
        // email.
        tap(R.id.keychainLogo);
        assertEquals("Ann Lee", text(R.id.tvTitle));
        assertEquals("ann.login@example.com", text(R.id.tvEmailSubtitle));
    }

    @Test
    public void emptyFieldsGetTheirMessages() throws Exception {
        launch();
        tap(R.id.tvLogin);
        // With nothing typed, each field gets its own error text and not a dialog.
        tap(R.id.tvContinue);
        assertEquals("Email address cannot be empty", error(R.id.tilEmail));
        assertEquals("Password cannot be empty", error(R.id.tilPassword));

        // The login and register forms word their errors differently ("cannot" and "can not",
        // "Email" and "E-mail"), and these exact strings are asserted.
        tap(R.id.ivClose);
        tap(R.id.tvSetup);
        tap(R.id.tvCreate);
        assertEquals("First name can not be empty", error(R.id.tilFirstName));
        assertEquals("Last name can not be empty", error(R.id.tilLastName));
        assertEquals("E-mail address can not be empty", error(R.id.tilEmail));
        assertEquals("Password can not be empty", error(R.id.tilPassword));
    }

    @Test
    public void forgotPasswordSendsTheInstructions() throws Exception {
        toForgotPassword("ann.forgot@example.com");
        type(R.id.etEmail, "nobody@example.com");
        tap(R.id.tvContinue);
        // Only the seeded address has an account, so an unknown one gets the generic
        // somethings_wrong text.
        assertEquals(activity.getString(R.string.somethings_wrong), text(android.R.id.message));

        tap(android.R.id.button3);
        tap(R.id.tvForgot);
        type(R.id.etEmail, "ann.forgot@example.com");
        tap(R.id.tvContinue);
        assertEquals("We have sent instructions to reset your password to ann.forgot@example.com.",
                text(android.R.id.message));
        tap(android.R.id.button3);
        assertEquals("Sign in", activity.getTitle());
    }

    @Test
    public void anEndedSessionAsksToLogInAgain() throws Exception {
        account("ann.relogin@example.com", "secret1");
        logIn("ann.relogin@example.com", "secret1");
        view(R.id.keychainLogo);
        // Ending every session on the server makes the app's current access token fail on its next
        // call.
        server.endSessions();

        tap(R.id.ivRefresh);
        // The re-login dialog opens with the signed-in email already filled in.
        assertEquals("ann.relogin@example.com", text(R.id.etEmail));
        type(R.id.etPassword, "secret1");
        tap(android.R.id.button1);
        // eventually retries until the new access token is accepted, here by a 200 from the "me"
        // endpoint.
        eventually(() -> assertEquals(200, serverStatus("me", Stormpath.accessToken(), null)));
        tap(R.id.ivRefresh);
        // A refresh with a valid session opens no new dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Ann has an account; from the welcome screen to the forgot-password form. */
    private void toForgotPassword(String email) throws Exception {
        account(email, "secret1");
        launch();
        tap(R.id.tvLogin);
        tap(R.id.tvForgot);
    }

    /**
     * getError may be null; String.valueOf turns that into the text "null", so an assertion fails
     * with a message instead of a NullPointerException.
     */
    private String error(int layout) throws InterruptedException {
        return String.valueOf(((TextInputLayout) view(layout)).getError());
    }

    @Test
    public void closingTheFormBeforeTheResetAnswerKeepsTheApp() throws Exception {
        toForgotPassword("ann.closed@example.com");
        type(R.id.etEmail, "ann.closed@example.com");
        // Holding the server's lock delays its answer until the form is closed.
        synchronized (server) {
            // a slow server: the answer comes once the form is closed
            view(R.id.tvContinue).performClick();
            tap(R.id.ivClose);
        }
        CountDownLatch answered = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in the order they were queued, so this
        // countdown runs only after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        assertTrue(answered.await(30, TimeUnit.SECONDS));
        // Lets callbacks posted to the main thread run before the screen is checked.
        settle(1000);
        // The app is still on the sign-in screen after the late answer.
        assertEquals("Sign in", activity.getTitle());
    }
}

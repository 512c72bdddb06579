package io.nold.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** A guest receives a shared key through the invitation link the owner's invite made. */
public class LinkTest extends AppTest {

    @Test
    public void aGuestOpensTheInvitationLinkAndGetsTheKey() throws Exception {
        String token = owner("olga.link@example.com", "secret1", "A1B2C3D4E501", "Front door");
        openLink(invite(token, "A1B2C3D4E501").getString("link"));

        view(R.id.tvKeyDownloadDone);
        assertEquals("A brand new key", text(R.id.tvKeyDownloadTitle));
        assertEquals("Ann Lee(olga.link@example.com) shared access to Front door with you.",
                text(R.id.tvKeyDownloadDetail));
        assertEquals("Front door", text(R.id.tvKeyDownloadName));
        tap(R.id.tvKeyDownloadDone);

        assertFalse(activity.findViewById(R.id.vgKeyDownload).isShown());
        assertTrue(textOf(activity.findViewById(R.id.vgContainer)).contains("Front door"));
        assertEquals(true, key("A1B2C3D4E501").get("loaded"));
    }

    @Test
    public void aUsedInvitationShowsTheErrorState() throws Exception {
        String token = owner("olga.used@example.com", "secret1", "A1B2C3D4E502", "Back door");
        JSONObject invitation = invite(token, "A1B2C3D4E502");
        // the guest redeemed it on another phone
        serverCall("POST", "key", null, new JSONObject().put("guestID", invitation.getString("guestID"))
                .put("keyID", invitation.getString("keyID")).put("code", invitation.getString("invitationCode")));
        openLink(invitation.getString("link"));

        assertEquals("I'm close, try again", text(R.id.tvKeyDownloadError));
        assertEquals("Something went wrong", text(R.id.tvKeyDownloadTitle));
        assertEquals("This key is already loaded.", text(R.id.tvKeyDownloadDetail));
        assertFalse(activity.findViewById(R.id.tvKeyDownloadDone).isShown());
    }

    @Test
    public void theLinkOfAReSentInvitationShowsTheErrorState() throws Exception {
        String token = owner("olga.resent@example.com", "secret1", "A1B2C3D4E503", "Side door");
        JSONObject invitation = invite(token, "A1B2C3D4E503");
        // the owner re-sent the access: a new code, the old link keeps the old one
        serverCall("POST", "key/renew/" + invitation.getString("guestID") + "/" + invitation.getString("keyID"),
                token, new JSONObject());
        openLink(invitation.getString("link"));

        assertEquals("I'm close, try again", text(R.id.tvKeyDownloadError));
        assertEquals("Something went wrong", text(R.id.tvKeyDownloadTitle));
        assertEquals(false, key("A1B2C3D4E503").get("loaded"));
    }

    /** The owner invites a guest to relay 1 of the device on another phone; the invitation with its link. */
    private static JSONObject invite(String token, String sn) throws Exception {
        JSONObject guest = new JSONObject().put("name", "Gus").put("email", "gus@example.com");
        return serverCall("POST", "guests/invite/" + server.device(sn).get("_id") + "/1", token,
                new JSONObject().put("guests", new JSONArray().put(guest))).getJSONArray("data").getJSONObject(0);
    }

    /** The guest's key on the device, as the server holds it. */
    private static Map<?, ?> key(String sn) {
        return (Map<?, ?>) ((List<?>) server.guests(sn).get(0).get("keys")).get(0);
    }

    /** The guest taps the link in the invitation e-mail: Android resolves it to the app and starts it with it. */
    private void openLink(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo app = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(MainActivity.class.getName(), app.activityInfo.name);
        launch(intent.setClassName(app.activityInfo.packageName, app.activityInfo.name));
    }
}

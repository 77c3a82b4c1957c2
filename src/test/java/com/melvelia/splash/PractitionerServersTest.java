/*
 * Runs the started app against the servers from StubServers and checks practitioner login, the
 * practitioner card and the low-fidelity card. Before each test the servers start and the system
 * property splash.api.base is set to their address; after it the servers stop and the property is
 * cleared. Splashes come either from a saved session that names a practitioner id or from a signed
 * import link. The tests then wait on the fragment's views until the replies show: nextDialog
 * waits for and reads the alert that each failing call raises, and servers.forms keeps each JSON
 * body the app sent.
 */
package com.melvelia.splash;

import static com.melvelia.splash.AppDriver.menu;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melvelia.splash.model.Session;
import com.melvelia.splash.model.Splash;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServers;

/** Login, practitioner details and conversations in the started app, against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PractitionerServersTest {
    /**
     * Application context used to store splashes and look up product keys.
     */
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Started before and stopped after each test; some tests also stop it part-way to cut the app
     * off.
     */
    StubServers servers;

    @Before
    public void startServers() throws Exception {
        // Port 0 is passed to start, and baseUrl() then gives the address actually in use.
        servers = StubServers.start(0);
        // Set before any activity starts, so every request the app makes in the test goes to these
        // servers.
        System.setProperty("splash.api.base", servers.baseUrl());
    }

    @After
    public void stopServers() {
        // Some tests have already stopped the servers before this runs.
        servers.stop();
        // Cleared so the address does not carry over to other test classes.
        System.clearProperty("splash.api.base");
    }

    /** Stores a "Speed Reading" splash whose session names this practitioner, as the app saves one. */
    void storeIssuedBy(Integer practitioner) {
        // Project id 3 and the given practitioner id go on one session, and the splash is saved
        // under the Speed Reading product.
        Splash splash = Splash.createDefault(ctx, -1);
        splash.getLearner().setNames("Kim");
        Session session = new Session();
        session.setProjectId(3);
        session.setPractitionerId(practitioner);
        splash.addProject(session);
        Splash.save(splash, ctx, "Speed Reading", true);
    }

    /** Starts the app as the launcher does and returns the viewer it shows first. */
    static SplashViewerFragment viewer(MainActivity activity) {
        // The cast fails if start-up shows anything but a viewer, for example when nothing is
        // stored.
        return (SplashViewerFragment) AppDriver.started(activity);
    }

    static <T extends View> T view(MainActivity activity, int id) {
        // Looks only inside the fragment shown now, so an id is found in the current screen and
        // not in a hidden one.
        return AppDriver.shown(activity).getView().findViewById(id);
    }

    /** The message (or the title, for a title-only alert) of a dialog shown after this call. */
    static String nextDialog(Runnable action) {
        // The count is taken before the action so an earlier dialog cannot satisfy the wait.
        int count = ShadowDialog.getShownDialogs().size();
        action.run();
        AppDriver.idleUntil(() -> ShadowDialog.getShownDialogs().size() > count);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence message = shadowOf(dialog).getMessage();
        // Dismissed before returning so the next call starts with no dialog open.
        dialog.dismiss();
        // Falls back to the title when the message is null or empty.
        return String.valueOf(message != null && message.length() > 0 ? message : shadowOf(dialog).getTitle());
    }

    /** Logs in with the prefilled email and this password; returns the dialog text, checking the form is usable again. */
    static String login(MainActivity activity, String password) {
        EditText passwordField = view(activity, R.id.practitionerlogin_password);
        Button button = view(activity, R.id.practitionerlogin_loginbutton);
        // The email field keeps whatever the preferences filled in; only the password changes
        // between calls.
        passwordField.setText(password);
        String text = nextDialog(() -> {
            button.performClick();
            // While the request is running, both the button and the password field must be
            // disabled.
            assertFalse(button.isEnabled() || passwordField.isEnabled());
        });
        // After the reply both are enabled again, with the button back at full alpha.
        assertTrue(button.isEnabled() && passwordField.isEnabled() && button.getAlpha() == 1f);
        return text;
    }

    @Test
    public void loginScreenRefusesTheLicenceAndReportsEachError() {
        AppDriver.store(ctx, "Kim", "Speed Reading");
        MainActivity activity = AppDriver.start();
        viewer(activity);
        // A saved email with no login time is not a login, so the gallery menu item below opens
        // the login form instead.
        activity.getPrefsEditor().putString("PREF_LOGIN_EMAIL", "ada@practice.example").commit();
        menu(activity, R.id.action_splash_gallery);
        assertTrue(AppDriver.shown(activity) instanceof PractitionerLoginFragment);
        // The email field is filled from the saved preference.
        assertEquals("ada@practice.example", ((EditText) view(activity, R.id.practitionerlogin_email)).getText().toString());

        ((android.widget.CheckBox) view(activity, R.id.practitionerlogin_rememberme)).setChecked(true);
        // Each step runs on the same form: the right password gets the licence error, then a wrong
        // one the login error.
        assertEquals(activity.getString(R.string.STATIC_API_LICENCE_ERROR), login(activity, "letmein7"));
        assertEquals(activity.getString(R.string.STATIC_API_LOGIN_ERROR), login(activity, "wrong"));
        servers.stop();
        // With the servers stopped, the same password gets the local error instead.
        assertEquals(activity.getString(R.string.STATIC_API_LOCAL_ERROR), login(activity, "letmein7"));
        assertTrue(AppDriver.shown(activity) instanceof PractitionerLoginFragment);
        // Even with remember-me ticked, none of these failures leaves a login behind.
        assertFalse(activity.isLoggedIn());

        menu(activity, R.id.action_learner_mode_menu_button);
        // Learner mode goes back to the viewer of the stored splash.
        AppDriver.idleUntil(() -> AppDriver.shown(activity) instanceof SplashViewerFragment);
    }

    /** Waits until the practitioner card shows the details and both images of the listed practitioner. */
    static void assertPractitionerShown(MainActivity activity, String name) {
        TextView intro = view(activity, R.id.practitioner_card_intro);
        ImageView avatar = view(activity, R.id.practitioner_left_image), logo = view(activity, R.id.practitioner_right_image);
        // Waits until the name is in the intro and both images are visible before checking the
        // details.
        AppDriver.idleUntil(() -> intro.getText().toString().contains(name)
            && avatar.getVisibility() == View.VISIBLE && logo.getVisibility() == View.VISIBLE);
        // The intro is the string resource with its placeholder replaced by the practitioner's
        // name.
        assertEquals(activity.getString(R.string.STATIC_LOW_FIDELITY_SPLASH_INTRO_2_PRACTITIONER).replace("{{PRACTITIONER_NAME}}", name), intro.getText().toString());
        // The prefilled message starts with a greeting line naming the practitioner.
        assertTrue(((EditText) view(activity, R.id.practitioner_card_message)).getText().toString().startsWith("Hello " + name + ",\n"));
        // Both images must hold bitmaps of nonzero width, not just be visible.
        assertTrue(((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() > 0);
        assertTrue(((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() > 0);
        // With practitioner images loaded, the card shows its logo and hides the header image.
        assertEquals(View.VISIBLE, view(activity, R.id.practitioner_card_logo).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.practitioner_card_header_image).getVisibility());
    }

    @Test
    public void viewerOfASavedSplashNamesItsPractitioner() {
        // Practitioner id 7 is saved on the session; the name shown must come from the servers'
        // reply for that id.
        storeIssuedBy(7);
        MainActivity activity = AppDriver.start();
        viewer(activity);
        assertPractitionerShown(activity, "Ada Lane");
    }

    @Test
    public void viewerOfASignedImportedLinkNamesItsPractitioner() throws Exception {
        // The path names project 2 and practitioner 12, encrypted with the Spark key.
        String link = "splash://" + SplashUriParser.encryptAes("/v/1/l/euo/010050090020030040060070040060080020/n/Lou/p/2/practitioner/12",
            ProductParser.findProduct(ctx, "Spark").get("shared_aes_key"));
        // The signature covers only the encrypted segment after the last slash and is added as one
        // more segment in URL-safe Base64.
        link += "/" + SplashUriParser.toUrlSafeBase64(sign(link.substring(link.lastIndexOf('/') + 1)));
        // The import must succeed before the app starts, so start-up finds the splash already
        // stored.
        assertTrue(SplashUriParser.importFromUri(ctx, Uri.parse(link)));
        MainActivity activity = AppDriver.start();
        // The stored link keeps its signed flag after the import.
        assertTrue(viewer(activity).getSplashes().get(0).getSplashUri().isSigned());
        assertPractitionerShown(activity, "Ben Okafor");
    }

    @Test
    public void practitionerCardStartsAConversationOnlyWithAnEmail() {
        storeIssuedBy(7);
        MainActivity activity = AppDriver.start();
        viewer(activity);
        ((EditText) view(activity, R.id.practitioner_card_name)).setText("Kim");
        ((EditText) view(activity, R.id.practitioner_card_message)).setText("Can we talk?");
        // The name and message are filled, but the email field is left empty.
        Button start = view(activity, R.id.practitioner_card_start_conversation_button);

        // Without an email the click raises the email error instead of sending anything.
        assertEquals(activity.getString(R.string.STATIC_START_CONVERSATION_EMAIL_ERROR), nextDialog(start::performClick));
        // The button stays visible and the forms server has received nothing.
        assertTrue(start.getVisibility() == View.VISIBLE && servers.forms.received().isEmpty());

        ((EditText) view(activity, R.id.practitioner_card_email)).setText("kim@home.example");
        // With an email set, the same click sends the form.
        start.performClick();
        TextView success = view(activity, R.id.practitioner_card_start_conversation_success);
        AppDriver.idleUntil(() -> success.getVisibility() == View.VISIBLE);
        // The first recorded body carries the name, email and message exactly as typed.
        JsonObject sent = servers.forms.received().get(0);
        assertEquals("Kim", sent.get("name").getAsString());
        assertEquals("kim@home.example", sent.get("email").getAsString());
        assertEquals("Can we talk?", sent.get("message").getAsString());
    }

    @Test
    public void lowFidelityHearMoreSendsTheUpgradeRequest() {
        storeIssuedBy(7);
        MainActivity activity = AppDriver.start();
        viewer(activity);
        view(activity, R.id.action_persona_e).performClick();   // a speed-reading splash has no E persona
        // The card only appears after that tap.
        assertEquals(View.VISIBLE, view(activity, R.id.low_fidelity_card_view).getVisibility());
        ((EditText) view(activity, R.id.low_fidelity_card_email)).setText("kim@home.example");
        // Sends the request with the typed email.
        view(activity, R.id.low_fidelity_card_hearing_more).performClick();
        TextView success = view(activity, R.id.low_fidelity_card_success);
        AppDriver.idleUntil(() -> success.getVisibility() == View.VISIBLE);
        JsonObject sent = servers.forms.received().get(0);
        assertEquals("kim@home.example", sent.get("email").getAsString());
        // The message sent is the upgrade request string, not text the user typed.
        assertEquals(activity.getString(R.string.STATIC_REQUEST_LOW_FIDELITY_UPGRADE), sent.get("message").getAsString());
    }

    @Test
    public void refusedOrUnreachableFormsServerShowsItsError() {
        storeIssuedBy(7);
        MainActivity activity = AppDriver.start();
        viewer(activity);
        ((EditText) view(activity, R.id.practitioner_card_email)).setText("kim at home");   // the stand-in wants an "@"
        // An email the forms server refuses gives the local error string.
        assertEquals(activity.getString(R.string.STATIC_API_LOCAL_ERROR),
            nextDialog(view(activity, R.id.practitioner_card_start_conversation_button)::performClick));
        // Progress and success stay hidden after the failure.
        assertEquals(View.GONE, view(activity, R.id.practitioner_card_start_conversation_progress).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.practitioner_card_start_conversation_success).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.practitioner_card_start_conversation_button).getVisibility()); // to try again
        // The field stays editable, so the user can correct it and send again.
        assertTrue(view(activity, R.id.practitioner_card_email).isEnabled());

        // With the servers stopped, the low-fidelity card is reached through the O persona.
        servers.stop();
        view(activity, R.id.action_persona_o).performClick();
        ((EditText) view(activity, R.id.low_fidelity_card_email)).setText("kim@home.example");
        // An unreachable server gives the server error, not the local one.
        assertEquals(activity.getString(R.string.STATIC_API_SERVER_ERROR),
            nextDialog(view(activity, R.id.low_fidelity_card_hearing_more)::performClick));
        assertEquals(View.GONE, view(activity, R.id.low_fidelity_card_progress).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.low_fidelity_card_success).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.low_fidelity_card_hearing_more).getVisibility());
        // The card is usable again, with its button visible and its email field enabled.
        assertTrue(view(activity, R.id.low_fidelity_card_email).isEnabled());
    }

    String sign(String message) throws Exception {
        // Reads the PKCS#8 private key from the test resources.
        InputStream in = getClass().getResourceAsStream("/spark_private.pem");
        // The \A delimiter reads the whole stream; the pattern strips the armour lines and all
        // whitespace, leaving plain Base64.
        String pem = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("-----[A-Z ]+-----|\\s", "");
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
        // Signs the UTF-8 bytes of exactly the text passed in, here the encrypted segment.
        signer.update(message.getBytes("UTF-8"));
        // Returns standard Base64; callers convert it to URL-safe before adding it to a link.
        return Base64.getEncoder().encodeToString(signer.sign());
    }
}

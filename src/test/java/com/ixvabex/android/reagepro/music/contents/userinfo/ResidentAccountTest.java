/*
 * End-to-end tests of the resident check that runs on start when use_forced_citizen_delivery is
 * on: a user without an account chooses to register or restore, fills a form, and reaches the home
 * screen once the check passes and the verified profile is sent on. Every test begins with
 * splashWithResidentCheck, which runs the first-start splash until a point user exists, rewrites
 * the downloaded configuration and refreshes ConfigurationManager, and only then builds the main
 * activity from the returned intent. Other tests cover answers that arrive while the app is in the
 * background or after the form is left, a low-density screen, and a failing check URL. get reads
 * JSON from the local server to check what the resident service stored.
 */
package com.ixvabex.android.reagepro.music.contents.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.ixvabex.android.reagepro.music.AppTestBase;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.contents.point.PointAPIClient;
import com.ixvabex.android.reagepro.music.contents.point.PointJsonBean;

import jp.co.garvebex.SPA000414.R;

/**
 * The resident check of use_forced_citizen_delivery, from the start against the point and
 * resident stand-ins. The served configuration leaves it off; each test turns it on in the
 * downloaded configuration before the main screen starts, as a configuration serving it would.
 */
public class ResidentAccountTest extends AppTestBase {

    /**
     * The toast shown when the registration form is sent with a required field empty.
     */
    private static final String INPUT_ERROR = "Please fill in the required fields.";

    @Test
    public void anUnknownUserRegistersThroughTheForm() throws Exception {
        // setup runs create, start and resume, so the resident check is already running before the
        // first wait.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, splashWithResidentCheck(null)).setup().get();
        idleUntil("the account choice", () -> isShown(activity, HasAccountSelectFragment.class));

        activity.findViewById(R.id.first_account).performClick();
        // A set adapter on the age spinner shows that the form's master data has been applied, so
        // the selections below are not made in an empty spinner.
        idleUntil("the registration form", () -> isShown(activity, NewAccountRegistFragment.class)
                && ((Spinner) activity.findViewById(R.id.third_input)).getAdapter() != null);
        Spinner address = activity.findViewById(R.id.second_input);
        Spinner age = activity.findViewById(R.id.third_input);
        idle();

        // The form refuses both with nothing filled in and with only the name filled in, showing
        // the same toast; reset clears the last toast so the second check cannot pass on the first
        // toast.
        activity.findViewById(R.id.regist_button).performClick();
        assertEquals(INPUT_ERROR, ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.first_input)).setText("Kei");
        ShadowToast.reset();
        activity.findViewById(R.id.regist_button).performClick();
        assertEquals(INPUT_ERROR, ShadowToast.getTextOfLatestToast());

        // Positions 3 and 2 are what the server later reports as kanto and 20; each idle lets the
        // spinner's selection listener run before the next step.
        address.setSelection(3);
        idle();
        age.setSelection(2);
        idle();
        ShadowToast.reset();
        activity.findViewById(R.id.regist_button).performClick();
        idleUntil("the home screen", () -> isHome(activity));
        // No toast at all after the valid send shows that the form raised no error on its way
        // home.
        assertEquals(0, ShadowToast.shownToastCount());
        idleUntil("the verified profile sent on", () -> profileSent(activity));

        // The resident record is looked up on the server by the point user id that the app saved.
        JSONObject resident = get("resident/verify?product_id=app1&user_id="
                + ApplicationStateManager.getInstance(activity).getPointUserId());
        assertEquals("kanto", resident.getString("address"));
        assertEquals("20", resident.getString("age"));
    }

    @Test
    public void theRegistrationFormOpensWhenItsMasterArrivesInTheBackground() throws Exception {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, splashWithResidentCheck(null)).setup();
        BaseActivity activity = controller.get();
        idleUntil("the account choice", () -> isShown(activity, HasAccountSelectFragment.class));
        activity.findViewById(R.id.first_account).performClick();
        // The app goes to the background before the master's answer comes in.
        controller.pause().saveInstanceState(new Bundle()).stop();
        idleUntilBackgroundTasksEnd();
        idle();

        controller.start().resume();
        idleUntil("the registration form", () -> isShown(activity, NewAccountRegistFragment.class));
    }

    @Test
    public void aMasterArrivingAfterTheRegistrationFormIsLeftIsDropped() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, splashWithResidentCheck(null)).setup().get();
        idleUntil("the account choice", () -> isShown(activity, HasAccountSelectFragment.class));
        // The app's requests wait here until the test runs them.
        List<Runnable> held = new ArrayList<>();
        // From here on every AsyncTask the app runs is added to held instead of executing, so the
        // test chooses when each request gets its answer.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity.findViewById(R.id.first_account).performClick();
        // Running the held tasks answers the account choice's request, so the form opens.
        runAll(held);
        idleUntil("the registration form", () -> isShown(activity, NewAccountRegistFragment.class));
        activity.onBackPressed();
        // The form leaves at the end of its exit animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // These answers now reach a form that is gone; they must be dropped, with the account
        // choice still on screen.
        runAll(held);
        idle();
        assertTrue(isShown(activity, HasAccountSelectFragment.class));
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void theAccountChoiceOpensOnALowDensityScreen() throws Exception {
        // The ldpi qualifier runs the same start on a low-density configuration, so reaching the
        // account choice shows that its layout inflates at that density.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, splashWithResidentCheck(null)).setup().get();
        idleUntil("the account choice", () -> isShown(activity, HasAccountSelectFragment.class));
    }

    @Test
    public void anAccountOfAnotherDeviceIsRestoredByIdAndPin() throws Exception {
        Intent main = splashWithResidentCheck(null);
        // A resident registered on another device.
        PointAPIClient client = new PointAPIClient(RuntimeEnvironment.getApplication());
        // A second point user is registered directly through the client with no request body,
        // playing an account made on another device, and then given a resident profile on the
        // server.
        PointJsonBean other = client.methodPost(client.getUserInformationRegistrationURL(), (String) null);
        get("resident/register?product_id=app1&nickname=Kei&address=kanto&age=20&user_id=" + other.getUserId());

        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, main).setup().get();
        idleUntil("the account choice", () -> isShown(activity, HasAccountSelectFragment.class));
        activity.findViewById(R.id.has_account).performClick();
        idleUntil("the restore form", () -> isShown(activity, UserRestoreFragment.class));
        ((EditText) activity.findViewById(R.id.id_input)).setText(other.getUserId());
        ((EditText) activity.findViewById(R.id.pin_input)).setText(other.getPinCode());
        activity.findViewById(R.id.restore_button).performClick();
        // The restore asks for confirmation first, and the positive button sends it; success
        // switches the saved point user id to the other account.
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        idleUntil("the home screen", () -> isHome(activity));
        idleUntil("the verified profile sent on", () -> profileSent(activity));
        assertEquals(other.getUserId(), ApplicationStateManager.getInstance(activity).getPointUserId());
    }

    @Test
    public void leavingTheRestoreFormBeforeItsAnswerKeepsTheAccountChoice() throws Exception {
        Intent main = splashWithResidentCheck(null);
        PointAPIClient client = new PointAPIClient(RuntimeEnvironment.getApplication());
        PointJsonBean other = client.methodPost(client.getUserInformationRegistrationURL(), (String) null);

        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, main).setup().get();
        idleUntil("the account choice", () -> isShown(activity, HasAccountSelectFragment.class));
        activity.findViewById(R.id.has_account).performClick();
        idleUntil("the restore form", () -> isShown(activity, UserRestoreFragment.class));
        ((EditText) activity.findViewById(R.id.id_input)).setText(other.getUserId());
        ((EditText) activity.findViewById(R.id.pin_input)).setText(other.getPinCode() + "0");
        activity.findViewById(R.id.restore_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back before the answer comes in.
        activity.onBackPressed();
        idleUntilBackgroundTasksEnd();
        idle();
        assertTrue(isShown(activity, HasAccountSelectFragment.class));
    }

    @Test
    public void aFailedCheckShowsTheNetworkErrorAndClosesTheApp() throws Exception {
        // The check URL is replaced by a path on the local server that fails the check; confirming
        // the network error must finish the activity.
        Intent main = splashWithResidentCheck("http://127.0.0.1:18080/resident/closed");
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, main).setup().get();
        // The push server's first-run question may come up before or after it.
        idleUntil("the error", () -> networkError() != null);
        networkError().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Gives the first dialog that is still showing and whose message view reads the network error
     * text, or null; dialogs without a message view are skipped.
     */
    private static AlertDialog networkError() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && "A network error occurred.".equals(message.getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static void runAll(List<Runnable> tasks) {
        while (!tasks.isEmpty()) {
            // Each task is removed from the front before it runs, so tasks queued while one is
            // running are also run, in order.
            tasks.remove(0).run();
        }
    }

    private static boolean isShown(BaseActivity activity, Class<?> screen) {
        // True only when the main content is an instance of that class and is resumed;
        // Object.class accepts any resumed content.
        return screen.isInstance(content(activity)) && content(activity).isResumed();
    }

    /** The day's check is done once the verified profile has reached the push server. */
    private static boolean profileSent(BaseActivity activity) {
        // Zero means no day has been recorded yet, and any other value counts as sent.
        return ApplicationStateManager.getInstance(activity).getProfileLastSentDay() != 0;
    }

    private static boolean isHome(BaseActivity activity) {
        // Home is recognised by the action name in the content fragment's arguments, not by its
        // class.
        return isShown(activity, Object.class) && "home".equals(content(activity).getArguments().getString("__action_name"));
    }

    /**
     * The splash of a first start, then use_forced_citizen_delivery turned on (and the check's URL
     * replaced, if given) in the downloaded configuration once the start has a point user. Gives
     * the intent for the main screen.
     */
    private static Intent splashWithResidentCheck(String verificationUrl) throws Exception {
        // Reads configuration_en.json as UTF-8 JSON, sets the flag and the optional URL, and
        // writes the whole object back; refresh makes ConfigurationManager read it again, so the
        // main activity built from the returned intent sees the change.
        Intent main = launchSplash();
        Context context = RuntimeEnvironment.getApplication();
        idleUntil("the point user", () -> ApplicationStateManager.getInstance(context).getPointUserId() != null);
        File file = new File(context.getFilesDir(), "configuration_en.json");
        JSONObject configuration = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        configuration.put("use_forced_citizen_delivery", true);
        if (verificationUrl != null) {
            configuration.put("verification_api_url", verificationUrl);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(configuration.toString().getBytes(StandardCharsets.UTF_8));
        }
        ConfigurationManager.refresh();
        return main;
    }

    private static JSONObject get(String path) throws Exception {
        // Makes a plain GET on the local server and parses the whole body as one JSON object, so
        // an answer that is not JSON throws.
        try (InputStream in = new URL("http://127.0.0.1:18080/" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void idle() {
        // The always-true condition only lets pending main-looper work run.
        idleUntil("the main looper", () -> true);
    }
}

/*
 * Robolectric tests of the point features: launch points, points for a menu item, and the point,
 * ID/PIN, profile and restore screens reached from the settings. Each test starts the app and,
 * where needed, waits for the point user to be registered. It opens a screen through openSetting,
 * then drives its views and dialogs, checking shown text, toast counts and ApplicationStateManager
 * values. Once-a-day points are checked by repeating the start or the action and seeing neither a
 * new toast nor a higher balance. Some tests call PointAPIClient directly to set up a profile or a
 * second account before the screen reads it.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ixvabex.android.reagepro.music.AppTestBase;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigVariantTestBase;
import com.ixvabex.android.reagepro.music.contents.ManualFragment;
import com.ixvabex.android.reagepro.music.setting.SettingsMenuFragment;

import jp.co.garvebex.SPA000414.R;

/**
 * Point jobs from the start, against the point stand-in: launch points, menu points and the
 * point screens of the settings (setting2).
 */
public class PointJobsTest extends AppTestBase {

    private static final String GOT_POINTS = "You got points!";

    @Test
    public void firstStartRegistersAndAddsTheLaunchPointsOnceADay() {
        startApp();
        // Registration and the launch points are added in the background, and one toast marks
        // their end.
        idleUntil("the launch points' toast", () -> ShadowToast.shownToastCount() == 1);
        assertEquals(GOT_POINTS, ShadowToast.getTextOfLatestToast());

        // A second start on the same day leaves the balance at 10 and the toast count at 1.
        assertEquals("10 points", balance(startApp()));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aMenuItemWithPointsAddsThemOnceADay() {
        BaseActivity activity = startApp();
        idleUntil("the launch points' toast", () -> ShadowToast.shownToastCount() == 1);
        activity.fireAction("web", true);
        idleUntil("the menu points' toast", () -> ShadowToast.shownToastCount() == 2);
        activity.fireAction("web", true);
        // 10 launch points plus 5 for the "web" item make 15, and the repeated action adds
        // nothing.
        assertEquals("15 points", balance(activity));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void pointScreenShowsTheBalanceAndResendsUnsentPoints() {
        BaseActivity activity = startApp();
        ApplicationStateManager state = ApplicationStateManager.getInstance(activity);
        // The toast comes after the launch task has cleared the unsent count.
        idleUntil("the launch points' toast", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("10", state.getPointPoint());
        // What a start without a connection leaves behind.
        state.savePointUnsentCountAdd(5);
        openSetting(activity, "pointConfirmation", PointCheckFragment.class);
        // 10 stored plus the 5 unsent make 15 once the screen has sent them.
        idleUntil("the resent points", () -> "15 points".equals(text(activity, R.id.point)));
        // The unsent count returns to zero after a successful resend.
        assertEquals(0L, state.getPointUnsentCount());
    }

    @Test
    public void pointScreenOpensTheManualWhenTheConfigurationHasOne() throws Exception {
        // One description image in the configuration gives the app a manual, which shows on the
        // first run.
        BaseActivity activity = ConfigVariantTestBase.startAppWith(configuration -> configuration.put("description_images",
                new JSONArray().put(new JSONArray().put("slide1"))));
        idleUntil("the first-run manual", () -> manual(activity) != null && manual(activity).isResumed());
        manual(activity).getView().findViewById(R.id.manual_start_button).performClick();
        // The first-run manual must be closed before the settings can be opened; the fragment is
        // gone once it is removed.
        idleUntil("the manual's end", () -> manual(activity) == null);

        openSetting(activity, "pointConfirmation", PointCheckFragment.class);
        View howToUse = activity.findViewById(R.id.how_to_use);
        // With a manual configured, the "how to use" button is expected to be visible.
        assertEquals(View.VISIBLE, howToUse.getVisibility());
        howToUse.performClick();
        idleUntil("the manual", () -> manual(activity) != null && manual(activity).isResumed());
    }

    private static ManualFragment manual(BaseActivity activity) {
        // Null when no manual fragment is added.
        return (ManualFragment) activity.getSupportFragmentManager().findFragmentByTag("manual_fragment");
    }

    @Test
    public void idPinScreenShowsThemAndMailsACopy() {
        BaseActivity activity = startApp();
        ApplicationStateManager state = ApplicationStateManager.getInstance(activity);
        // The ID and PIN exist only after the background registration.
        idleUntil("the point user", () -> state.getPointUserId() != null);
        openSetting(activity, "idConfirmation", IDPINCheckFragment.class);
        assertEquals(state.getPointUserId(), text(activity, R.id.id_code));
        assertEquals(state.getPointPinCode(), text(activity, R.id.pin_code));

        activity.findViewById(R.id.mail_copy).performClick();
        // The mail copy goes through a chooser that wraps a SENDTO intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("User ID:" + state.getPointUserId() + "\nPIN code:" + state.getPointPinCode(),
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void profileScreenLoadsValidatesAndSavesTheProfile() {
        BaseActivity activity = startApp();
        ApplicationStateManager state = ApplicationStateManager.getInstance(activity);
        idleUntil("the point user", () -> state.getPointUserId() != null);
        openSetting(activity, "profileSetting", ProfileSettingFragment.class);
        // The button reads "Update" once the profile has loaded.
        idleUntil("the loaded profile", () -> "Update".equals(text(activity, R.id.button1)));

        Spinner year = activity.findViewById(R.id.spinner1);
        Spinner month = activity.findViewById(R.id.spinner2);
        Spinner day = activity.findViewById(R.id.spinner3);
        // A month after this one is taken back to today, by the device's clock.
        Time today = new Time("Asia/Tokyo");
        today.setToNow();
        // Month positions are zero-based like Time.month, so 11 is the last month. The screen
        // moves a month after the current one back to today, e.g. in March (month 2) the spinner
        // returns to position 2.
        month.setSelection(11);
        idle();
        if (today.month < 11) {
            assertEquals(today.month, month.getSelectedItemPosition());
            // Day positions start at day 1, hence monthDay - 1.
            assertEquals(today.monthDay - 1, day.getSelectedItemPosition());
        }

        // Each change is left to settle before the next because the screen moves the other
        // spinners in answer to it.
        year.setSelection(30);
        idle();
        month.setSelection(4);
        idle();
        day.setSelection(6);
        idle();
        ((RadioButton) activity.findViewById(R.id.radiobutton1)).performClick();
        ((Spinner) activity.findViewById(R.id.spinner4)).setSelection(13);
        idle();
        activity.findViewById(R.id.button1).performClick();
        // Saving asks first, and the positive button confirms.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the saved toast", () -> "Saved.".equals(ShadowToast.getTextOfLatestToast()));

        // The year's label is read here because the list of years, not a fixed value, decides
        // which label position 30 holds.
        String birthYear = (String) year.getSelectedItem();
        activity.onBackPressed();
        openSetting(activity, "profileSetting", ProfileSettingFragment.class);
        // The checked radio button is the sign that the saved profile was read back.
        idleUntil("the loaded profile", () -> ((RadioButton) activity.findViewById(R.id.radiobutton1)).isChecked());
        assertEquals(birthYear, ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItem());
        assertEquals("5", ((Spinner) activity.findViewById(R.id.spinner2)).getSelectedItem());
        assertEquals("7", ((Spinner) activity.findViewById(R.id.spinner3)).getSelectedItem());
        assertEquals("Tokyo", ((Spinner) activity.findViewById(R.id.spinner4)).getSelectedItem());
    }

    @Test
    public void profileScreenLoadsABirthdayOnTheThirtyFirst() {
        BaseActivity activity = startApp();
        ApplicationStateManager state = ApplicationStateManager.getInstance(activity);
        idleUntil("the point user", () -> state.getPointUserId() != null);
        // A profile saved on another device.
        PointAPIClient client = new PointAPIClient(activity);
        Map<String, String> profile = new HashMap<>();
        profile.put("access_token", state.getPointAccessToken());
        // The birthday is sent as year, month and day digits: 1960, 5, 31.
        profile.put("attribute1", "19600531");
        profile.put("attribute2", "女性");
        profile.put("attribute3", "未設定");
        // Writing the profile straight to the server stands for a save made on another device.
        client.methodPut(client.getUserInformationUpdateURL(state.getPointUserId()), profile);

        openSetting(activity, "profileSetting", ProfileSettingFragment.class);
        idleUntil("the loaded profile", () -> ((RadioButton) activity.findViewById(R.id.radiobutton1)).isChecked());
        // An extra idle lets the day spinner, whose range follows the month, settle on 31.
        idle();
        assertEquals("1960", ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItem());
        assertEquals("5", ((Spinner) activity.findViewById(R.id.spinner2)).getSelectedItem());
        assertEquals("31", ((Spinner) activity.findViewById(R.id.spinner3)).getSelectedItem());
    }

    @Test
    public void restoreScreenMovesAnAccountByIdAndPin() {
        BaseActivity activity = startApp();
        ApplicationStateManager state = ApplicationStateManager.getInstance(activity);
        idleUntil("the point user", () -> state.getPointUserId() != null);
        // The account of another device.
        PointAPIClient client = new PointAPIClient(activity);
        // Posting with no body registers a second account whose ID and PIN are used below.
        PointJsonBean other = client.methodPost(client.getUserInformationRegistrationURL(), (String) null);

        openSetting(activity, "restorationUserInfo", UserInfoRestoreFragment.class);
        // Appending "0" to the PIN makes it wrong, so the restore fails with an error dialog.
        restore(activity, other.getUserId(), other.getPinCode() + "0");
        idleUntil("the restore error", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Could not restore. Check the ID and PIN.", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        restore(activity, other.getUserId(), other.getPinCode());
        idleUntil("the ID/PIN screen", () -> content(activity) instanceof IDPINCheckFragment
                && content(activity).isResumed());
        assertEquals(other.getUserId(), text(activity, R.id.id_code));
        assertEquals(other.getUserId(), state.getPointUserId());
        // The account is taken over but the device keeps its own UUID.
        assertNotEquals(other.getUuid(), state.getPointUuid());
    }

    @Test
    public void leavingTheRestoreScreenBeforeItsAnswerKeepsTheSettings() {
        BaseActivity activity = startApp();
        ApplicationStateManager state = ApplicationStateManager.getInstance(activity);
        idleUntil("the point user", () -> state.getPointUserId() != null);

        openSetting(activity, "restorationUserInfo", UserInfoRestoreFragment.class);
        ((EditText) activity.findViewById(R.id.id_input)).setText(state.getPointUserId());
        ((EditText) activity.findViewById(R.id.pin_input)).setText("0");
        activity.findViewById(R.id.restore_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back before the answer comes in.
        activity.onBackPressed();
        idleUntilBackgroundTasksEnd();
        idle();
        assertTrue(content(activity) instanceof SettingsMenuFragment && content(activity).isResumed());
    }

    private static void restore(BaseActivity activity, String id, String pin) {
        ((EditText) activity.findViewById(R.id.id_input)).setText(id);
        ((EditText) activity.findViewById(R.id.pin_input)).setText(pin);
        activity.findViewById(R.id.restore_button).performClick();
        // Idle lets the confirmation dialog show before its positive button is clicked.
        idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** The balance the point screen shows. */
    private static String balance(BaseActivity activity) {
        openSetting(activity, "pointConfirmation", PointCheckFragment.class);
        // The balance loads later, and text returns an empty string until the view exists.
        idleUntil("the balance", () -> !text(activity, R.id.point).isEmpty());
        return text(activity, R.id.point);
    }

    /** Opens the settings (setting2) and taps the row with the given id. */
    static void openSetting(BaseActivity activity, String id, Class<? extends Fragment> screen) {
        activity.fireAction("setting2", true);
        idleUntil("the settings list", () -> content(activity) instanceof SettingsMenuFragment
                && content(activity).isResumed());
        ListView list = activity.findViewById(R.id.settings_menu_item_list);
        // Every row whose config id matches is clicked. If none matches, nothing is clicked and
        // the final wait fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (id.equals(((SettingsMenuFragment.SettingsMenuConfig) list.getAdapter().getItem(i)).getId())) {
                list.performItemClick(null, i, 0);
            }
        }
        idleUntil(id, () -> screen.isInstance(content(activity)) && content(activity).isResumed());
    }

    /**
     * Returns an empty string when the view is absent, so polls on it fail quietly instead of
     * throwing.
     */
    static String text(BaseActivity activity, int id) {
        View view = activity.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void idle() {
        // The condition is always true, so this only lets queued main-thread work run once.
        idleUntil("the main looper", () -> true);
    }
}

package com.ixvabex.android.reagepro.music;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app from its start with a changed copy of the served configuration: after the splash
 * has downloaded it, the test edits the app's downloaded file, so only that test sees the change.
 */
public abstract class ConfigVariantTestBase extends AppTestBase {

    public interface Change {
        void apply(JSONObject configuration) throws Exception;
    }

    public static BaseActivity startAppWith(Change change) throws Exception {
        Intent main = launchSplash();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "configuration_en.json");
        JSONObject configuration = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        change.apply(configuration);
        Files.write(file.toPath(), configuration.toString().getBytes(StandardCharsets.UTF_8));
        ConfigurationManager.refresh();
        ActionManager.refresh();
        DataSourceManager.refresh();
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, main).setup().get();
        idleUntil("the root content", () -> content(activity) != null && content(activity).isResumed());
        return activity;
    }

    /** The action_arg of the named action. */
    public static JSONObject actionArg(JSONObject configuration, String actionName) throws Exception {
        for (int i = 0; i < configuration.getJSONArray("action").length(); i++) {
            JSONObject action = configuration.getJSONArray("action").getJSONObject(i);
            if (action.getString("action_name").equals(actionName)) {
                return action.getJSONObject("action_arg");
            }
        }
        throw new AssertionError("no action " + actionName);
    }
}

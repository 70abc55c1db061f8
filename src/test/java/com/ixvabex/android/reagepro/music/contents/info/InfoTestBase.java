package com.ixvabex.android.reagepro.music.contents.info;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Config;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ServedContentTestBase;
import com.ixvabex.android.reagepro.music.widget.TabIndicatorView;

import jp.co.garvebex.SPA000414.R;

/**
 * Drives the information, link and SNS screens as their user does: what the screen shows, and
 * taps on the rows of its lists.
 */
@Config(qualifiers = "w400dp-h1200dp")
public abstract class InfoTestBase extends ServedContentTestBase {

    /** The URL that a started WebActivity (the app's browser) was asked to open. */
    protected static String openedUrl(BaseActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing was opened", started);
        return started.getData() != null ? started.getData().toString() : started.getStringExtra("url");
    }

    /** Taps the menu bar's submenu button and then the entry with the text. */
    protected static void pickSubmenu(BaseActivity activity, String entry) {
        activity.findViewById(R.id.sub).performClick();
        runUntil("the submenu", () -> list(activity.findViewById(R.id.menu_content)) != null
                && texts(activity.findViewById(R.id.menu_content)).contains(entry));
        ListView entries = list(activity.findViewById(R.id.menu_content));
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (texts(entries.getChildAt(i)).contains(entry)) {
                entries.getChildAt(i).performClick();
                runUntil("the pick", () -> true);
                return;
            }
        }
    }

    /** Fires an action as the app's own menu and links do and waits for its screen. */
    protected static Fragment open(BaseActivity activity, String action) {
        Fragment before = content(activity);
        activity.fireAction(action, false);
        runUntil("the screen of " + action, () -> content(activity) != before && content(activity).isResumed());
        return content(activity);
    }

    /**
     * As AppTestBase.idleUntil, but lets the main looper's clock run on, so that delayed work
     * (layout frames, page scrolls) happens too.
     */
    protected static void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until the content shows the text. */
    protected static void waitForText(BaseActivity activity, String text) {
        try {
            runUntil("\"" + text + "\" on screen", () -> texts(content(activity).getView()).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + texts(content(activity).getView()));
        }
    }

    /** The first list view under a view. */
    protected static ListView list(View view) {
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list under a view that shows the text (one of a tab screen's pages). */
    protected static ListView listShowing(View view, String text) {
        if (view instanceof ListView && texts(view).contains(text)) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listShowing(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of the list that shows the text, by the list's own position. */
    protected static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                runUntil("the tap", () -> true);
                return;
            }
        }
        fail("no row shows \"" + text + "\": " + texts(list));
    }

    /** Clicks the row that shows the text where the row itself listens for clicks (link rows). */
    protected static void clickRow(ListView list, String text) {
        View clickable = clickable(list, text);
        if (clickable == null) {
            fail("no clickable row shows \"" + text + "\": " + texts(list));
        }
        clickable.performClick();
        runUntil("the click", () -> true);
    }

    private static View clickable(View view, String text) {
        if (!texts(view).contains(text)) {
            return null;
        }
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The labels of the tab indicators, in order. */
    protected static List<String> tabLabels(Fragment tabs) {
        List<String> labels = new ArrayList<>();
        collectLabels(tabs.getView(), labels);
        return labels;
    }

    private static void collectLabels(View view, List<String> labels) {
        if (view instanceof TabIndicatorView) {
            labels.add(((TextView) view.findViewById(R.id.tab_indicator_text)).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLabels(((ViewGroup) view).getChildAt(i), labels);
            }
        }
    }

    /** Selects the tab with the label, as a tap on its indicator does. */
    protected static void showTab(Fragment tabs, String label) {
        ((TabHost) tabs.getView().findViewById(android.R.id.tabhost)).setCurrentTab(tabLabels(tabs).indexOf(label));
        runUntil("the tab", () -> true);
    }
}

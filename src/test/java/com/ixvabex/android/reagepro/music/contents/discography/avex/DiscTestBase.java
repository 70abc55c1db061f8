package com.ixvabex.android.reagepro.music.contents.discography.avex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ServedContentTestBase;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicDatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.data.ranking.avex.AvexRankingData;

/**
 * The music database helper, its data class, the ranking caches and the sample player keep the
 * first test's context; they have no reset of their own, so their statics are dropped after each
 * test.
 */
public abstract class DiscTestBase extends ServedContentTestBase {

    @After
    public void resetMusicData() throws Exception {
        MusicDatabaseOpenHelper helper = (MusicDatabaseOpenHelper) staticField(MusicDatabaseOpenHelper.class, "_instance").get(null);
        if (helper != null) {
            helper.close();
        }
        staticField(MusicDatabaseOpenHelper.class, "_instance").set(null, null);
        staticField(AvexMusicData.class, "_instance").set(null, null);
        ((Map<?, ?>) staticField(AvexRankingData.class, "sInstances").get(null)).clear();
        staticField(AvexDiscographyListPackageDetailFragment.class, "_mediaPlayer").set(null, null);
        staticField(AvexDiscographyListPackageDetailFragment.class, "_isPaused").set(null, false);
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The view the list shows at the position (header rows counted). */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The pull-to-refresh indicator, which the list's first header row holds. */
    public static View refreshIndicator(ListView list) {
        return ((android.view.ViewGroup) row(list, 0)).getChildAt(0);
    }

    /** Taps the row at the list position (header rows counted) as the user does. */
    public static void tapRow(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(position, null, list);
        list.performItemClick(row, position, adapter.getItemId(position));
    }

    public static Intent nextStarted(BaseActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}

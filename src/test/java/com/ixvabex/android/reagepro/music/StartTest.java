package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void firstLaunchDownloadsTheContentAndShowsTheMainScreen() {
        BaseActivity activity = startApp();
        assertNotNull(content(activity));
    }
}

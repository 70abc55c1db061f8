/*
 * Robolectric tests of the SNS screens. The tests go from the service list to the account list and
 * then to a TwitterFragment of tweets. A service with one account, or an account without a data
 * source, opens an outside page instead of a list. The header's follow button opens the profile of
 * the account the tweets belong to. tweetsOf chains the account tap and the waits, and it is
 * called again after back, so the account list passed in must become the content once more. open,
 * runUntil, waitForText, tapRow and openedUrl are inherited from InfoTestBase.
 */
package com.ixvabex.android.reagepro.music.contents.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;

import org.junit.Test;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.contents.info.InfoTestBase;

import jp.co.garvebex.SPA000414.R;

public class SnsTest extends InfoTestBase {

    /** From the account list, opens an account's tweets and waits for a tweet. */
    private static Fragment tweetsOf(BaseActivity activity, Fragment accounts, String account, String tweet) {
        // Compares against the given accounts fragment so that, after back, the same list is on
        // screen again before a row is tapped.
        runUntil("the accounts", () -> content(activity) == accounts && accounts.isResumed()
                && texts(accounts.getView()).contains(account));
        tapRow(list(accounts.getView()), account);
        runUntil("the tweets of " + account, () -> content(activity) instanceof TwitterFragment
                && content(activity).isResumed());
        // The tweets arrive after the fragment resumes, so the wait lasts until the given tweet's
        // text shows.
        waitForText(activity, tweet);
        return content(activity);
    }

    @Test
    public void servicesLeadToAccountsWhoseTweetsShowWithTheFollowAction() {
        BaseActivity activity = startApp();
        Fragment services = open(activity, "sns");
        assertTrue(services instanceof SnsServiceListFragment);
        waitForText(activity, "Facebook");

        // a service with one account opens its page
        tapRow(list(services.getView()), "Facebook");
        // An outside page is started straight from the tap, so it is read with no wait.
        assertEquals("https://www.facebook.com/artist.official", openedUrl(activity));

        tapRow(list(services.getView()), "Twitter");
        runUntil("the accounts", () -> content(activity) instanceof SnsAccountListFragment && content(activity).isResumed());
        Fragment accounts = content(activity);
        waitForText(activity, "@artist_staff");
        // The account list also shows the service's name.
        assertTrue(texts(accounts.getView()).contains("Twitter"));

        // an account without a data source opens its page
        tapRow(list(accounts.getView()), "@artist_staff");
        assertEquals("https://twitter.com/artist_staff", openedUrl(activity));

        // a user timeline, with the header's follow button
        Fragment timeline = tweetsOf(activity, accounts, "@artist_official", "The #newsingle is out now!");
        assertTrue(texts(timeline.getView()).contains("Thank you for comingto the fan meeting"));
        assertTrue(texts(timeline.getView()).contains("The Artist"));
        activity.findViewById(R.id.header_follow_button).performClick();
        // The follow button starts a view of the account's profile URL.
        assertEquals("https://twitter.com/artist_official", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void favoritesListsAndHashtagsShowTheirTweets() {
        BaseActivity activity = startApp();
        open(activity, "sns");
        waitForText(activity, "Twitter");
        tapRow(list(content(activity).getView()), "Twitter");
        runUntil("the accounts", () -> content(activity) instanceof SnsAccountListFragment && content(activity).isResumed());
        Fragment accounts = content(activity);
        waitForText(activity, "Favorites");

        Fragment favorites = tweetsOf(activity, accounts, "Favorites", "Tour goods are ready");
        assertTrue(texts(favorites.getView()).contains("Can't stop listening to the #NewSingle"));
        // Favorites hold other people's tweets, not the account's own "#newsingle" post.
        assertTrue(!texts(favorites.getView()).contains("The #newsingle is out now!"));
        // the follow action follows the account whose favorites these are
        activity.findViewById(R.id.header_follow_button).performClick();
        assertEquals("https://twitter.com/artist_official", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.onBackPressed();
        Fragment list = tweetsOf(activity, accounts, "Band members", "Rehearsal with the band tonight");
        assertTrue(texts(list.getView()).contains("Spring tour dates are coming soon"));
        // A list's tweets are its members' and leave out the favorites' tweets.
        assertTrue(!texts(list.getView()).contains("Tour goods are ready"));

        activity.onBackPressed();
        Fragment hashtag = tweetsOf(activity, accounts, "#newsingle", "The #newsingle is out now!");
        // The hashtag search matches without regard to case: "#NewSingle" shows under
        // "#newsingle".
        assertTrue(texts(hashtag.getView()).contains("Can't stop listening to the #NewSingle"));
        assertTrue(!texts(hashtag.getView()).contains("Tour goods are ready"));
    }
}

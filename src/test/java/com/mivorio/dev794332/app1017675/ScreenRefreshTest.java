/*
 * Checks, for each of the two feed screens, that the refresh menu entry fetches the feed again and
 * rebuilds the list's expanded episode. Each test launches the screen and notes the list's last
 * position. It then swaps the server's /feed/ handler for one whose feed names a different
 * episode, clicks refresh and compares the list before and after.
 */
package com.mivorio.dev794332.app1017675;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import com.sun.net.httpserver.HttpServer;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;

/** The refresh entry of the expandable screens expands the list again from the feed (Audio578659's: Audio578659PlaylistTest). */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class ScreenRefreshTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio579103.class}, {Audio582071.class}});
    }

    private final Class<? extends AppCompatActivity> cls;
    private HttpServer server;

    public ScreenRefreshTest(Class<? extends AppCompatActivity> cls) {
        this.cls = cls;
    }

    @Before
    public void setUp() throws Exception {
        server = Host.serve();
        Host.startAudioService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        AppCompatActivity screen = ScreensTest.launch(cls).get();
        // The feed's episode is the list's last row, so this is its position; with three rows,
        // last is 2.
        int last = ScreensTest.list(screen).getAdapter().getItemCount() - 1;
        // Drops the handler the first load used, so the next fetch of /feed/ gets the edited feed.
        server.removeContext("/feed/");
        Host.serveFeed(server, Host.FEED.replace("Episode One", "Episode Two"));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Host.runStartedServices();
        // The count stays the same because the refreshed episode replaces the old one instead of
        // being appended: with three rows the list still holds three, and row 2 reads Episode Two.
        assertEquals(last + 1, ScreensTest.list(screen).getAdapter().getItemCount());
        assertEquals("Episode Two", ScreensTest.rowTitle(screen, last));
    }
}

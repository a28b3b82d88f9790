/*
 * Drives the app's entry screens under Robolectric: where the splash screen leads, the guide
 * pager, and the home screen's order list, drawer and back-key exit. Before each test, host()
 * starts the backend server process once per run and points the app at it. After each test,
 * settle() idles the main looper until in-flight HTTP requests have delivered, so no callback
 * reaches the next test. Each splashLeadsTo call builds a fresh splash, so the flag written to the
 * "guideState" preferences between calls changes its target.
 */
package net.bririvan.logistics;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import net.bririvan.logistics.activity.homepage.GuidePageActivity;
import net.bririvan.logistics.activity.homepage.HomePageActivity;
import net.bririvan.logistics.activity.homepage.StartPageActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash, first-run guide, home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void settle() {
        TestServer.settle();
    }

    @Before
    public void setUp() {
        TestServer.host();
    }

    private Intent splashLeadsTo() {
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        // The splash finishes only after a delay; waitFor keeps idling the main looper for up to
        // 10 s until it does.
        TestServer.waitFor(() -> start.isFinishing());
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void splashShowsGuideOnFirstRunThenHome() throws Exception {
        assertEquals(GuidePageActivity.class.getName(), splashLeadsTo().getComponent().getClassName());
        // commit writes before returning, so the next splash reads isFirst as false and leads to
        // the home screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("guideState", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirst", false).commit();
        assertEquals(HomePageActivity.class.getName(), splashLeadsTo().getComponent().getClassName());

        StartPageActivity closed = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        closed.onBackPressed(); // back during the 3 s: the app stays closed
        // Real time passes here without idling the looper; the null check then shows that no
        // activity was started after back.
        Thread.sleep(3500);
        assertNull(shadowOf(closed).getNextStartedActivity());
    }

    @Test
    public void guideMarksSeenAndEntersHomeFromLastPage() {
        GuidePageActivity guide = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        // The read defaults to true, so false here proves that opening the guide alone recorded it
        // as seen.
        assertFalse(guide.getSharedPreferences("guideState", Context.MODE_PRIVATE).getBoolean("isFirst", true));
        ViewPager pager = guide.findViewById(R.id.guidePage_vp);
        View enter = guide.findViewById(R.id.guidePage_btn);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, enter.getVisibility());
        // Index 2 is the last of the 3 pages; the enter button shows only there.
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, enter.getVisibility());
        enter.performClick();
        assertEquals(HomePageActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void homeShowsOrdersAndDrawerAndFirstBackOnlyWarns() {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        ListView list = home.findViewById(R.id.homePageContent_lv);
        // The order list fills from the server on another thread, so the test waits until the
        // adapter has at least one row.
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertNotNull(home.getSupportFragmentManager().findFragmentById(R.id.homepage_drawer_fragment));
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        home.findViewById(R.id.homepage_title_left_iv).performClick();
        // The drawer opens by animation; up to 20 steps of 50 ms (1 s) advance the looper, and
        // computeScroll moves the drawer's scroller on.
        for (int i = 0; i < 20 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // The drawer is still open here; the first back only shows the exit_tips toast, and a
        // second back right after finishes the screen.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(home.isFinishing());
        assertEquals(home.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }
}

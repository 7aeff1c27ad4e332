/*
 * Drives the notice detail screen end to end against the stub server. Two notices are marked
 * unread, the user logs in, the first row of the home list is tapped, and the intent that tap
 * starts is used to build a NotificationDetailActivity. assertShows compares the title, change
 * date, first group and WebView content with the notice's record on the stub. swipe sends a quick
 * down, move and up gesture to a view, so the test can step to the neighbouring notice and back.
 */
package br.gov.tordetra.govi.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.stub.GoviStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationDetailActivityTest extends GoviTestCase {

    /** Checks the screen against the stand-in's record of the notice. */
    private static void assertShows(Activity activity, int noticeId) {
        // The record is looked up by id in the stub's "informes" table, so the expected values
        // follow whatever the stub holds for that notice.
        Map<String, Object> record = stub.find("informes", "id", noticeId);
        assertEquals(record.get("assunto"), text(activity, R.id.notificationTitle));
        // dataAlteracao is read through GoviStubServer.num and used as epoch milliseconds. The
        // pattern gives day/month/year, the literal " às ", then 24-hour time, all in the default
        // time zone, which must match how the screen formats it.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy' às 'HH:mm").format(new Date(GoviStubServer.num(record.get("dataAlteracao")))),
                text(activity, R.id.notificationChangeDate));
        // Only the first entry of "grupos" is checked, after the "Enviado para: " prefix.
        assertEquals("Enviado para: " + ((List<?>) record.get("grupos")).get(0), text(activity, R.id.notificationGroups));
        WebView message = (WebView) activity.findViewById(R.id.notificationMessage);
        // Given as it is, not as a URL: a "%" or "#" in it (notice 102) is kept.
        assertTrue(shadowOf(message).getLastLoadDataWithBaseURL().data.contains((String) record.get("mensagem")));
    }

    /** A quick horizontal fling across the view: leftwards (dx < 0) or rightwards. */
    private static void swipe(View view, float dx) {
        long start = SystemClock.uptimeMillis();
        // The start point keeps the gesture between x 50 and 300 at a fixed y of 200: for dx =
        // -250 the touch goes 300 → 175 → 50, and for dx = 250 it goes 50 → 175 → 300.
        float x = dx < 0 ? 300 : 50;
        // All three events share one down time and are 20 ms apart, so the 250 px travel takes 40
        // ms.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, x + dx / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, x + dx, 200, 0));
        // Runs queued work so the notice the gesture switches to is on screen before the caller
        // asserts.
        idle();
    }

    @Test
    public void tappingANoticeShowsItAndSwipingGoesToTheNextAndPreviousOne() {
        for (int unread : new int[] {101, 103}) {
            // An empty "lidaPor" list makes a notice unread. Because 103 is read when it opens,
            // 101 is the one the badge still counts.
            stub.find("informes", "id", unread).put("lidaPor", new ArrayList<>());
        }
        showBadges();
        logIn("52998224725");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets the home list fill before its rows are read.
        idle();

        ListView list = (ListView) home.findViewById(R.id.list_notification);
        // Row 0 is built from the adapter and clicked at position 0. The checks below show that
        // this row is notice 103.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Robolectric records the started intent instead of launching it, so the detail screen is
        // built from that intent by hand below.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(NotificationDetailActivity.class.getName(), opened.getComponent().getClassName());

        NotificationDetailActivity detail = Robolectric.buildActivity(NotificationDetailActivity.class, opened).setup().get();
        idle();
        assertShows(detail, 103);
        // It was unread: the badge now counts the one unread notice left.
        assertEquals(1, badge());

        // A leftward swipe on the layout moves to notice 102. A rightward swipe on the WebView
        // itself returns to 103, so the gesture must also work over the message view.
        swipe(detail.findViewById(R.id.main_detail_layout), -250);
        assertShows(detail, 102);
        swipe(detail.findViewById(R.id.notificationMessage), 250);
        assertShows(detail, 103);
    }
}

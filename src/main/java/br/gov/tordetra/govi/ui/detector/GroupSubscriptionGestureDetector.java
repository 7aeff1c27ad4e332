/*
 * Turns horizontal flings over a ListView into a toggle of a group subscription row's option
 * columns. onFling rejects gestures that drift too far vertically or are too short or slow, maps
 * the fling's start point to the row under it, and showOptions either reveals the available and
 * muted columns at 25dp while pulling the name and description left, or collapses them back. Left
 * and right flings run the same toggle, and the detector acts only once the owner routes the
 * list's touch events through a GestureDetector built with it.
 */
package br.gov.tordetra.govi.ui.detector;

import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.gov.tordetra.govi.R;

public class GroupSubscriptionGestureDetector extends GestureDetector.SimpleOnGestureListener {

    /**
     * Distances are in pixels and velocity in pixels per second, as onFling reports them: the
     * fling must cover more than 120 px across, faster than 200 px/s, while drifting no more than
     * 250 px vertically.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private static final int SWIPE_MAX_OFF_PATH = 250;

    private static final String TAG = GroupSubscriptionGestureDetector.class.getCanonicalName();
    private ListView list;

    public GroupSubscriptionGestureDetector(ListView list) {
        this.list = list;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
            return false;
        }
        // Example: starting at x=400 and ending at x=250 gives 150 > 120, and a velocityX of -800
        // has magnitude 800 > 200, so this counts as a left fling.
        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            Log.d(TAG, "Fling left");
            if (showOptions(e1)) {
                return true;
            }
        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            Log.d(TAG, "Fling right");
            if (showOptions(e1)) {
                return true;
            }
            // A right fling reports the event as handled even when showOptions fails, while a
            // failed left fling falls through to return false.
            return true;
        }
        return false;
    }

    private boolean showOptions(MotionEvent e) {
        return showOptions(this.list.pointToPosition((int) e.getX(), (int) e.getY()));
    }

    /**
     * Toggles the row at an adapter position; any failure to find the row or its views, such as
     * pointToPosition returning INVALID_POSITION (-1) so that getChildAt gives null, ends in the
     * catch and returns false.
     */
    private boolean showOptions(int position) {
        // getChildAt works on visible children, so the adapter position is offset by the first visible one
        View v = this.list.getChildAt(position - this.list.getFirstVisiblePosition());

        // Converts 25dp to pixels for the current screen, for example 25 * 2.0 = 50 px at a
        // density of 2.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, this.list.getResources().getDisplayMetrics());
        try {
            TextView name = v.findViewById(R.id.group_subscription_name);

            TextView description = v.findViewById(R.id.group_subscription_description);

            TextView divider1 = v.findViewById(R.id.group_subscription_divider1);

            TextView divider2 = v.findViewById(R.id.group_subscription_divider2);

            TextView available = v.findViewById(R.id.group_subscription_available);
            TextView muted = v.findViewById(R.id.group_subscription_muted);

            LinearLayout.LayoutParams params = null;

            // The options count as hidden only when both columns are INVISIBLE; any other mix,
            // including just one of them visible, takes the collapse branch.
            if ((available.getVisibility() == View.INVISIBLE) && (muted.getVisibility() == View.INVISIBLE)) {


                params = (LinearLayout.LayoutParams) muted.getLayoutParams();
                params.width = px;
                muted.setLayoutParams(params);

                params = (LinearLayout.LayoutParams) available.getLayoutParams();
                params.width = px;
                available.setLayoutParams(params);

                params = (LinearLayout.LayoutParams) name.getLayoutParams();
                // leftMargin is in pixels, so this shift does not scale with screen density the
                // way the 25dp widths do.
                params.leftMargin = -90;
                name.setLayoutParams(params);

                params = (LinearLayout.LayoutParams) description.getLayoutParams();
                params.leftMargin = -90;
                description.setLayoutParams(params);

                divider1.setVisibility(View.VISIBLE);
                divider2.setVisibility(View.INVISIBLE);
                available.setVisibility(View.VISIBLE);
                muted.setVisibility(View.VISIBLE);

            } else {

                // Zero width together with INVISIBLE leaves the columns taking no room, and
                // setMargins clears every margin, not only the left one set when opening.
                params = (LinearLayout.LayoutParams) muted.getLayoutParams();
                params.width = 0;
                muted.setLayoutParams(params);

                params = (LinearLayout.LayoutParams) available.getLayoutParams();
                params.width = 0;
                available.setLayoutParams(params);

                params = (LinearLayout.LayoutParams) name.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                name.setLayoutParams(params);

                params = (LinearLayout.LayoutParams) description.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                description.setLayoutParams(params);

                divider1.setVisibility(View.INVISIBLE);
                divider2.setVisibility(View.VISIBLE);
                available.setVisibility(View.INVISIBLE);
                muted.setVisibility(View.INVISIBLE);

            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());

            return false;
        }

        return true;
    }

}

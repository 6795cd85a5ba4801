/*
 * Tests MyRecycleViewItemTouchListener on a real RecyclerView in a Robolectric activity. There are
 * ten rows, each 100 px tall, so the y of a touch picks the row: a tap at y=250 must reach onClick
 * for row 2 with that row's view, and a press held at y=450 must reach onLongClick for row 4.
 */
package ru.dalnoto.myrecipes_microwave.abstracts;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyRecycleViewItemTouchListenerTest {

    @Test
    public void tapReachesOnClickAndLongPressOnLongClickWithTheRowsPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // With a fixed height of 100 px, row n spans y from n*100 to n*100+99, which is
                // what the touch positions below depend on.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            public int getItemCount() {
                return 10;
            }
        });
        activity.setContentView(rv);
        // Runs the pending layout so the rows exist before any touch; without it
        // findChildViewUnder finds nothing.
        shadowOf(Looper.getMainLooper()).idle();

        // Records each callback as text, so one string compare checks both which callbacks fired
        // and their order.
        final List<String> calls = new ArrayList<>();
        rv.addOnItemTouchListener(new MyRecycleViewItemTouchListener(activity, rv,
                new MyRecycleViewItemTouchListener.RecyclerViewItemClickListener() {
                    public void onClick(View view, int position) {
                        calls.add("click " + position + " " + ((TextView) view).getText());
                    }

                    public void onLongClick(View view, int position) {
                        calls.add("long " + position);
                    }
                }));

        // Both events share the same down time. The up comes 50 ms later, well under the
        // long-press delay, so the detector sees a tap.
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 250, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 250, 0));
        // The row's text is recorded as well, so the passed view is checked to be row 2 itself,
        // not only its position.
        assertEquals("[click 2 row 2]", calls.toString());

        calls.clear();
        t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 450, 0));
        // No up event is sent; moving the looper clock 2 s forward lets the detector's delayed
        // long-press message run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only "long" may appear: a down event by itself returns false from the detector, so
        // onClick stays silent.
        assertEquals("[long 4]", calls.toString());
    }
}

/*
 * Lays out a RecyclerView of 30 rows, each 100 px tall, under EdgeDetectionLinearLayoutManager,
 * then scrolls it. The test checks that reaching the bottom and then the top each calls the
 * listener once, in that order, and that neither the first layout nor a scroll that stops midway
 * reports anything.
 */
package com.elmenia.util.custom_views.lists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EdgeDetectionLinearLayoutManagerTest {

    @Test
    public void scrollingAnEndIntoViewReportsThatEdgeOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> edges = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        // edges::add collects each edge the manager reports, in order.
        list.setLayoutManager(new EdgeDetectionLinearLayoutManager(activity, edges::add));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 30;
            }
        });
        activity.setContentView(list);
        // Idles the main looper so the first layout runs before any scrolling.
        shadowOf(Looper.getMainLooper()).idle();

        // 1000 px into 3000 px of rows reaches neither end, and the first layout reported no TOP
        // either.
        list.scrollBy(0, 1000);
        assertEquals(Arrays.asList(), edges);
        // 5000 px overshoots, so the list stops at the bottom; the extra 100 px there scrolls
        // nothing and adds no second BOTTOM.
        list.scrollBy(0, 5000);
        list.scrollBy(0, 100);
        assertEquals(Arrays.asList(EdgeDetectionListener.BOTTOM), edges);
        // -10000 stops at the top, so TOP is added after BOTTOM.
        list.scrollBy(0, -10000);
        assertEquals(Arrays.asList(EdgeDetectionListener.BOTTOM, EdgeDetectionListener.TOP), edges);
    }
}

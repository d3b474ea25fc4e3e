/*
 * Computes the full content height of a ListView by building and measuring every row its adapter
 * provides.
 */
package com.valrelia.android.utils;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Measures list content for sizing popups.
 */
public class ListViewUtils {

    /** Sum of the measured row heights plus the dividers between them; 0 without an adapter. */
    public static int measureHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        int height = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            // UNSPECIFIED lets each row take its natural height. Each row is a fresh view, since
            // no convertView is passed.
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        if (count > 1) {
            // Dividers sit only between rows: three 40 px rows with a 2 px divider give 120 + 2 *
            // 2 = 124.
            height += listView.getDividerHeight() * (count - 1);
        }
        return height;
    }
}

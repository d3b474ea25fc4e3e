/*
 * Supplies rows for a PopupHelper drop-down from the public list mList, which callers fill and
 * change directly. getView builds each row once, a name text plus a delete mark, and stores its
 * holder in the row's tag. On reuse it only rebinds the text and the delete click. The delete
 * click reports the row position to DelOnClickListener, and the adapter itself removes nothing.
 */
package com.valrelia.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelia.android.utils.PopupHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved usernames for the account drop-down; each row has a delete button that calls the
 * DelOnClickListener. Row views are built in code.
 */
public class UserAutoViewAdapter extends PopupHelper.DataAdapter {

    public interface DelOnClickListener {
        void delOnClick(View v, int position);
    }

    /**
     * Read directly by getCount, getItem and getView. getDataList returns this same list object.
     */
    public List<String> mList = new ArrayList<String>();
    private final Context context;
    private DelOnClickListener delOnClickListener;

    public UserAutoViewAdapter(Context context) {
        this.context = context;
    }

    public void setDelOnClickListener(DelOnClickListener listener) {
        this.delOnClickListener = listener;
    }

    @Override
    protected List<?> getDataList() {
        return mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs shift whenever entries are removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is built only when no recycled view is supplied. A recycled view must be a row
        // made here, since its tag is cast to ViewHolder.
        if (convertView == null) {
            float density = context.getResources().getDisplayMetrics().density;
            // 10 dp padding, which is 20 px at density 2.0.
            int pad = (int) (10 * density);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundColor(Color.WHITE);
            row.setPadding(pad, pad, pad, pad);

            holder = new ViewHolder();
            holder.name = new TextView(context);
            holder.name.setTextColor(Color.DKGRAY);
            holder.name.setTextSize(15);
            holder.name.setSingleLine(true);
            // Width 0 with weight 1 gives the name all the space left of the delete mark. A single
            // line keeps long names from growing the row.
            row.addView(holder.name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            holder.delete = new TextView(context);
            holder.delete.setText("\u00D7");
            holder.delete.setTextColor(Color.GRAY);
            holder.delete.setTextSize(20);
            holder.delete.setPadding(pad, 0, 0, 0);
            // Must not take focus, or the row itself stops being clickable in the ListView.
            holder.delete.setFocusable(false);
            row.addView(holder.delete, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            row.setTag(holder);
            convertView = row;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText(mList.get(position));
        // The listener is replaced on every bind, so a recycled row reports its current position,
        // not the one it was first built for.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delOnClickListener != null) {
                    delOnClickListener.delOnClick(v, position);
                }
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        TextView name;
        TextView delete;
    }
}

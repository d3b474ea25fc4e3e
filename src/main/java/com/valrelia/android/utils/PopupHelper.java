/*
 * Shows a ListView, inflated once in the constructor, inside a PopupWindow anchored below a given
 * view. setAdapterAndCallback must be called before items can appear or be clicked. Each show call
 * then builds a new PopupWindow as wide as the anchor and drops it 5 pixels below. A click passes
 * the adapter's data item and position to the callback and dismisses the window.
 */
package com.valrelia.android.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

public class PopupHelper {
	private Context context;
	private ListView listView;
	private View contentView;
	private PopupWindow popupWindow;
	private ItemCallback callback;
	private DataAdapter adapter;

	public PopupHelper(Context ctx) {
		this.context = ctx;
		initViews();
	}

	public void refresh() {
		if (this.popupWindow != null) {
			// Does nothing before the first show call.
			this.popupWindow.update();
		}
	}

	public void show(View root, View heightView) {
		if (heightView != null) {
			// The height follows heightView when it is given, else AgreementUtils.dip2px(context,
			// 100.0f).
			popupWindow = new PopupWindow(contentView, root.getWidth(),
					heightView.getHeight());
		} else {
			popupWindow = new PopupWindow(contentView, root.getWidth(),
					new AgreementUtils().dip2px(context, 100.0f));
		}
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable, here fully transparent, is set so that, with outside touches
		// enabled, tapping outside dismisses the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.update();
		popupWindow.showAsDropDown(root, 0, 5);
	}

	public void showWithDismissListener(View root, View heightView,
			final DismissCallback dismissCallback) {

		if (heightView != null) {
			// Here the height is half of heightView's, or ListViewUtils.measureHeight of the list
			// when heightView is null.
			popupWindow = new PopupWindow(contentView, root.getWidth(),
					(int) (heightView.getHeight() * 0.5f));
		} else {
			popupWindow = new PopupWindow(contentView, root.getWidth(),
					ListViewUtils.measureHeight(listView));

		}

		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// dismissCallback must not be null, or this throws when the popup closes.
				dismissCallback.onDismiss();
			}
		});

		popupWindow.update();
		popupWindow.showAsDropDown(root, 0, 5);

	}

	public void setAdapterAndCallback(DataAdapter adapter, ItemCallback callback) {
		this.callback = callback;
		this.adapter = adapter;
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the adapter's getDataList, so that list must match the items
				// the adapter shows.
				List<?> data = PopupHelper.this.adapter.getDataList();
				PopupHelper.this.callback.onCallBack(data.get(position),
						position);

				// Dismisses the most recently created window; if that window has a dismiss
				// listener, its callback runs too.
				popupWindow.dismiss();
			}
		});
	}

	private void initViews() {
		contentView = View.inflate(context, ResourceIds.LayoutIds.popupList, null);
		listView = (ListView) contentView
				.findViewById(ResourceIds.IdRes.popupListView);

	}

	public interface ItemCallback {
		public void onCallBack(Object dataItem, int position);
	}

	public interface DismissCallback {

		public void onDismiss();
	}

	public abstract static class DataAdapter extends BaseAdapter {
		protected abstract List<?> getDataList();
	}

}

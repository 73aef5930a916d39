/*
 * List adapter that shows ObdPidItem entries as rows of code and value. getView inflates the row
 * layout only for new views and caches its views in a PidViewHolder stored as the view tag, which
 * recycled views reuse. Rows alternate white and light grey backgrounds by position, and items
 * that are not visible are collapsed rather than removed, so positions stay stable.
 */
package com.syrevel.gtracegoiot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class PidListAdapter extends BaseAdapter {

	/**
	 * This field is static, so every instance shares the inflater from the adapter that was
	 * constructed last.
	 */
	private static LayoutInflater inflater = null;
	private Context context;
	private List items;

	public PidListAdapter(Activity activity, List items) {
		this.context = activity.getApplicationContext();
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
	}

	public void setItems(List items) {
		this.items = items;
	}

	public int getCount() {
		// A null list counts as empty, so the list shows no rows until setItems supplies one.
		return (items != null)?items.size():0;
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		Object o = getItem(position);
		// The id is the index of the first element equal to the item, so duplicate items get the
		// id of the first one.
		int newPos = items.indexOf(o);
		return newPos;
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PidViewHolder holder = null;
		ObdPidItem item = (ObdPidItem) items.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_obd_pid_item, parent, false);
			holder = new PidViewHolder(this);
			holder.layoutParent = (LinearLayout)convertView.findViewById(R.id.m_lnrParent);
			holder.codeView = (TextView)convertView.findViewById(R.id.m_lblPidItemCode);
			holder.valueView = (TextView)convertView.findViewById(R.id.m_lblPidItemValue);
			convertView.setTag(holder);
		} else {
			holder = (PidViewHolder)convertView.getTag();
		}
		if (holder != null) {
			holder.codeView.setText(item.getCode());
			holder.valueView.setText(item.getValue());
			if(item.isVisible()) {
				// Alternate row background colors
				if((position % 2) != 1)
					holder.layoutParent.setBackgroundColor(Color.parseColor("#FFFFFF"));
				else
					holder.layoutParent.setBackgroundColor(Color.parseColor("#F8F8F8"));
				holder.layoutParent.setVisibility(View.VISIBLE);
				// Visible rows get a fixed height of 100 dp, converted to pixels.
				holder.layoutParent.getLayoutParams().height = (int)HexCodec.dpToPx(100);
			} else {
				holder.layoutParent.setVisibility(View.GONE);
				// Hidden rows are set GONE and given a 1 dp height, because a recycled view may
				// still carry the 100 dp height of a visible row.
				holder.layoutParent.getLayoutParams().height = (int)HexCodec.dpToPx(1);
			}
		}
		return convertView;
	}
}

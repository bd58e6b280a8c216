/*
 * Lists plain name strings using the whitelist row layout with the UUID line hidden. The adapter
 * never deletes anything itself: a tap on a row's delete icon posts a Message whose arg1 is that
 * row's position to the Handler given by the owner. The owner then removes the item and refreshes
 * the list. The list is kept by reference, so the owner's changes to it are what get shown.
 */
package com.bradanix.beacon.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanix.beacon.R;

import java.util.List;

public class NameListAdapter extends BaseAdapter {

	private List<String> nameInfos;
	private Context mContext;
	private Handler handler;

	public NameListAdapter(List<String> nameInfos, Handler handler, Context context) {
		super();
		this.nameInfos = nameInfos;
		this.handler = handler;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return nameInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return nameInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, since plain strings have no id of their own.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.white_list_item, null);

			viewHolder = new ViewHolder();
			viewHolder.itemUUID = (TextView) convertView
					.findViewById(R.id.tv_whitelist_item_uuid);
			// Hidden once, at inflation; recycled rows come from this same adapter and keep the
			// hidden state.
			viewHolder.itemUUID.setVisibility(View.GONE);
			viewHolder.itemDelete = (ImageView) convertView
					.findViewById(R.id.iv_whitelist_item_delete);
			viewHolder.itemName = (TextView) convertView
					.findViewById(R.id.tv_whitelist_item_name);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		String name = nameInfos.get(position);
		viewHolder.itemName.setText(name);

		viewHolder.itemDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// arg1 holds the position from the moment this row was bound; the handler must
				// read that field to know which name was chosen.
				Message msg = new Message();

				msg.arg1 = position;
				handler.sendMessage(msg);
			}
		});

		return convertView;
	}

	class ViewHolder {
		ImageView itemDelete;
		TextView itemName;
		TextView itemUUID;

	}

}

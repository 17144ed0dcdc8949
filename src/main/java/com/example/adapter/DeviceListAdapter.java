/*
 * Feeds a list view with device rows, each showing its 1-based index, status, a display name and
 * the address. setData swaps in the backing list and triggers a redraw, and getView reuses row
 * views through a holder kept in the view's tag. The display name comes from the "luftrum"
 * preferences, keyed by the address's last 17 characters, and falls back to the entity's own name.
 */
package com.example.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.entity.DevicesListEntity;
import com.example.luftrum.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
	private ArrayList<DevicesListEntity> devices = new ArrayList<DevicesListEntity>();
	private Context mContext;
	private SharedPreferences sp;

	public DeviceListAdapter(Context context) {
		this.mContext = context;
		sp = mContext.getSharedPreferences("luftrum", Context.MODE_PRIVATE);

	}

	@Override
	public int getCount() {
		return devices.size();
	}

	public void setData(ArrayList<DevicesListEntity> devices) {
		// The caller's list is kept by reference, so later changes to it appear on the next
		// redraw.
		this.devices = devices;
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(mContext)
					.inflate(R.layout.device_name, null);
			holder = new ViewHolder();
			holder.tv_num = (TextView) view.findViewById(R.id.tv_num);
			holder.tv_status = (TextView) view.findViewById(R.id.tv_status);
			holder.tv_devicename = (TextView) view
					.findViewById(R.id.tv_devicename);
			holder.tv_model = (TextView) view.findViewById(R.id.tv_model);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.tv_num.setText(position + 1 + "");
		holder.tv_status.setText((devices.get(position).getStatus()));
		// Keeps the last 17 characters of the address, e.g. a 20-character address yields
		// characters 3 through 19. An address shorter than 17 throws
		// StringIndexOutOfBoundsException.
		String macAddress = devices.get(position).getAddress()
				.substring(devices.get(position).getAddress().length() - 17);
		String strname = sp.getString(macAddress, "");
		// An empty stored value counts as no saved name.
		if(strname.equals("")){
			holder.tv_devicename.setText(devices.get(position).getName());
		}else{
			holder.tv_devicename.setText(strname);
		}
		holder.tv_model.setText(mContext.getString(R.string.model1)
				+ devices.get(position).getAddress());
		// Stores the entry's isNew flag as the model view's tag.
		holder.tv_model.setTag(devices.get(position).getIsNew());
		return view;
	}

	class ViewHolder {
		TextView tv_num;
		TextView tv_status;
		TextView tv_devicename;
		TextView tv_model;
	}
}

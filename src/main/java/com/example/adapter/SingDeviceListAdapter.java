/*
 * Lists devices with a radio button per row for choosing one device. states maps row positions,
 * written as strings, to checked flags. A click clears every flag, saves that row's address under
 * "mac" in the "luftrum" preferences, records the button's state and redraws. getView rebuilds
 * each button from states, then forces it checked when the saved "mac" equals the row's address
 * and "auto_connect" is true.
 */
package com.example.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.entity.DevicesListEntity;
import com.example.luftrum.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SingDeviceListAdapter extends BaseAdapter {
	private ArrayList<DevicesListEntity> devices = new ArrayList<DevicesListEntity>();
	private Context mContext;
	private SharedPreferences sp;

	/**
	 * Keys are positions from String.valueOf; a missing key is treated as unchecked.
	 */
	HashMap<String, Boolean> states = new HashMap<String, Boolean>();

	public SingDeviceListAdapter(Context context) {
		this.mContext = context;
		sp = mContext.getSharedPreferences("luftrum", Context.MODE_PRIVATE);

	}

	@Override
	public int getCount() {
		return devices.size();
	}

	public void setData(ArrayList<DevicesListEntity> devices) {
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
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.item_single_layout, null);
			holder = new ViewHolder();
			holder.tv_num = (TextView) view.findViewById(R.id.tv_num);
			holder.tv_status = (TextView) view.findViewById(R.id.tv_status);
			holder.tv_devicename = (TextView) view
					.findViewById(R.id.tv_devicename);
			holder.tv_model = (TextView) view.findViewById(R.id.tv_model);
			holder.rb_state = (RadioButton) view.findViewById(R.id.rb_light);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Final copy so the anonymous listener can reach this row's button.
		final ViewHolder holder1 = holder;
		// A new listener is set on every bind, replacing the old one, so a reused view acts for
		// its current position.
		holder.rb_state.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Resets every recorded flag first, so the clicked row's entry is the only true
				// one right after the click.
				for (String key : states.keySet()) { 
					states.put(key, false);
				} 
				sp.edit().putString("mac", devices.get(position).getAddress()).commit();
				states.put(String.valueOf(position),holder1.rb_state.isChecked());
				notifyDataSetChanged();
				
			}
		});
		boolean res;
		// Unseen or false positions are stored as false, which puts them in the key set that the
		// click handler resets.
		if (states.get(String.valueOf(position)) == null
				|| states.get(String.valueOf(position)) == false) {
			res = false;
			states.put(String.valueOf(position), false);
		} else
			res = true;
		holder.rb_state.setChecked(res);
		holder.tv_num.setText(position + 1 + "");
		holder.tv_status.setText((devices.get(position).getStatus()));
		String macAddress = devices.get(position).getAddress()
				.substring(devices.get(position).getAddress().length() - 17);
		String strname = sp.getString(macAddress, "");
		if (strname.equals("")) {
			holder.tv_devicename.setText(devices.get(position).getName());
		} else {
			holder.tv_devicename.setText(strname);
		}
		// No label prefix here, so the text is the raw address, which the saved "mac" is compared
		// with below.
		holder.tv_model.setText(devices.get(position).getAddress());
		holder.tv_model.setTag(devices.get(position).getIsNew());
		String str=sp.getString("mac", "");
		boolean bool = sp.getBoolean("auto_connect", false);
		// The saved choice overrides states only when auto-connect is on, and it is written back
		// so later binds keep it checked.
		if(str.equals(holder.tv_model.getText().toString())&&bool == true){
			holder.rb_state.setChecked(true);
			states.put(String.valueOf(position),holder.rb_state.isChecked());
		}
		return view;
	}

	class ViewHolder {
		TextView tv_num;
		TextView tv_status;
		TextView tv_devicename;
		TextView tv_model;
		RadioButton rb_state;
	}
	
}

/*
 * Builds device rows from the values of a map and keeps its own list, which it refills on each
 * setData call before redrawing. getView reuses row views through a holder stored in the view's
 * tag. Each row shows its 1-based number, status, a name and the address with a label. The name
 * saved in the "luftrum" preferences under the address's last 17 characters wins over the entity's
 * own name.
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
import java.util.Map;

public class NewDeviceListAdapter extends BaseAdapter {
private ArrayList<DevicesListEntity> devices = new ArrayList<DevicesListEntity>();
private Context mContext;
private SharedPreferences sp;
private ArrayList<DevicesListEntity> mPaireddevices=new ArrayList<DevicesListEntity>();

public NewDeviceListAdapter(Context context) {
	this.mContext = context;
	sp=mContext.getSharedPreferences("luftrum", Context.MODE_PRIVATE);
	
}
@Override
public int getCount() {
	return devices.size();
}

public void setData(Map<String, DevicesListEntity>map, ArrayList<DevicesListEntity> mPaireddevices) {
	// Clearing then refilling means the adapter holds its own list rather than the map, and row
	// order follows the map's iteration order.
	devices.clear();
	for(DevicesListEntity v:map.values()){
		devices.add(v);
	}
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
		view = LayoutInflater.from(mContext).inflate(R.layout.device_name, null);
		holder=new ViewHolder();
		holder.tv_num=(TextView) view.findViewById(R.id.tv_num);
		holder.tv_status=(TextView) view.findViewById(R.id.tv_status);
		holder.tv_devicename=(TextView) view.findViewById(R.id.tv_devicename);
		holder.tv_model=(TextView) view.findViewById(R.id.tv_model);
		view.setTag(holder);
	}
	else {
		holder=(ViewHolder) view.getTag();
	}
		holder.tv_num.setText(position+1+"");
		holder.tv_status.setText((devices.get(position).getStatus()));
		// Takes the last 17 characters of the address as the preferences key; an address shorter
		// than 17 throws StringIndexOutOfBoundsException.
		String macAddress=devices.get(position).getAddress().substring(devices.get(position).getAddress().length()-17);
		String strname=sp.getString(macAddress, "");
		// An empty result means no saved name, so the entity's name is shown.
		if(strname.equals("")){
			holder.tv_devicename.setText(devices.get(position).getName());
		}else{
			holder.tv_devicename.setText(strname);
		}
		holder.tv_model.setText(mContext.getString(R.string.model1)+devices.get(position).getAddress());
		// Attaches the entry's isNew flag to the model view as its tag.
		holder.tv_model.setTag(devices.get(position).getIsNew());
		return view;
}
class ViewHolder{
	TextView tv_num;
	TextView tv_status;
	TextView tv_devicename;
	TextView tv_model;
}
}

/*
 * Settings page that shows and saves a device name and opens the help, about and device-search
 * screens. The name lives in the private "luftrum" preferences under the key held in
 * StartActivity.macAddress. It is loaded whenever the page becomes visible or resumes, and is
 * written back, if non-empty, when the page becomes hidden.
 */
package com.example.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.luftrum.ABoutUsActivity;
import com.example.luftrum.BluetoothSearch;
import com.example.luftrum.HelpExplainActivity;
import com.example.luftrum.R;
import com.example.luftrum.StartActivity;

public class SettingFragment extends Fragment implements View.OnClickListener {
	protected View mMainView;
	protected Context mContext;
	/**
	 * Public and static, so it is reachable without an instance; whatever text it holds when the
	 * page hides is what gets saved.
	 */
	public static TextView tv_name;
	private TextView tv_change_purifier;
	private SharedPreferences sp;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.fragment_setting, container,
				false);
		initView();
		return mMainView;
	}

	private void initView() {
		// sp is assigned only here, so it stays null until the view has been created.
		sp=mContext.getSharedPreferences("luftrum", Context.MODE_PRIVATE);
		mMainView.findViewById(R.id.ll_help).setOnClickListener(this);
		mMainView.findViewById(R.id.ll_about).setOnClickListener(this);
		tv_name = (TextView) mMainView.findViewById(R.id.mtv_name);
		tv_change_purifier = (TextView) mMainView
				.findViewById(R.id.tv_change_purifier);
		tv_change_purifier.setOnClickListener(this);
	}

	// 将SettingFragment作为当前的Fragment会来就执行下面代吗
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			tv_name.setText(sp.getString(StartActivity.macAddress, ""));// 设置new name
		} else {
			// 不可见时保存当前名称
			if (sp!=null&&!tv_name.getText().toString().isEmpty()) {
				sp.edit().putString(StartActivity.macAddress, tv_name.getText().toString()).commit();
			}
		}
	}

	public void onResume() {
		super.onResume();
		tv_name.setText(sp.getString(StartActivity.macAddress, ""));// 设置new name
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_change_purifier:
			// The search screen is started first, and StartActivity.itonSpp is stopped afterwards.
			mContext.startActivity(new Intent(mContext, BluetoothSearch.class));
			StartActivity.itonSpp.stop();
			break;
		case R.id.ll_help:
			mContext.startActivity(new Intent(mContext, HelpExplainActivity.class));
			break;
		case R.id.ll_about:
			mContext.startActivity(new Intent(mContext, ABoutUsActivity.class));
			break;
		default:
			break;
		}
	}
}

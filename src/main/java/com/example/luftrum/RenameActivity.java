/*
 * Lets the user rename a device: the name and MAC address from the launching Intent are saved to
 * the "luftrum" preferences keyed by MAC and shown, then replaced by the typed name on
 * confirmation, after which MainActivity opens.
 */
package com.example.luftrum;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class RenameActivity extends Activity {
	private EditText et_newname;
	private TextView tv_name;
	private String devicesname;
	private String macAddress;
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rename_layout);
		sp=getSharedPreferences("luftrum", MODE_PRIVATE);
		if(getIntent()!=null){
			devicesname=getIntent().getStringExtra("devicesname");
			macAddress=getIntent().getStringExtra("macAddress");
			System.out.println("====RenameActivity收到的信息=====>"+devicesname+"<>"+macAddress);
			// Stores the incoming name under its MAC, so an entry exists even if the user leaves
			// without renaming.
			sp.edit().putString(macAddress, devicesname).commit();
		}
		initView();
	}

	private void initView() {
		et_newname=(EditText)this.findViewById(R.id.et_newname);
		tv_name=(TextView)this.findViewById(R.id.tv_name);
		tv_name.setText(devicesname);
		this.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field only shows a prompt and leaves the stored name unchanged.
				if(et_newname.getText().toString().isEmpty()){
					Toast.makeText(getApplicationContext(), getString(R.string.putnewname), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), getString(R.string.reok), Toast.LENGTH_SHORT).show();
					// Uses the same MAC key, so the new name overwrites the one saved in onCreate.
					sp.edit().putString(macAddress, et_newname.getText().toString()).commit();
					startActivity(new Intent(RenameActivity.this, MainActivity.class));
					finish();
				}
			}
		});
	}

}

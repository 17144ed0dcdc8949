/*
 * Splash screen that creates the serial-link helper, asks for Bluetooth to be switched on when it
 * is off, and otherwise tries to reconnect at once to the address saved under the "mac"
 * preference. The first data packet that arrives through the link callback opens MainActivity,
 * closes this screen and stores the device's name under its address. Meanwhile a chain of
 * animations plays: a translate on iv_sf, then a scale on iv_suofang, then tv_op and tv_pass are
 * shown and iv_suofang1 pulses. The helper and the address are kept in public static fields.
 */
package com.example.luftrum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmenex.sdk.SPPuart.ItonSpp;
import com.lanmenex.sdk.Uart.ItonUartCallBack;

public class StartActivity extends Activity {

    private BluetoothAdapter mBtAdapter;
    private SharedPreferences sp;

    private ProgressDialog dialog;// 进度条对话框
    public static String macAddress = "";
    private ImageView iv_sf,iv_suofang,iv_suofang1;
    private TextView tv_op,tv_pass;
    private LinearLayout text;
    private RelativeLayout rl_click;
    private Animation animation;
    private boolean firstRead=true;
    // onCreate reaches openBluetooth twice while the adapter is still off; the request goes once.
    private boolean enableAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // 设置布局界面
        setContentView(R.layout.start_page);

        // 初始化蓝牙
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // This one preference file holds the last address under "mac" and also device names keyed
        // by their address.
        sp = getSharedPreferences("luftrum", Context.MODE_PRIVATE);
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.conning)); // 设置显示内容
        // 开启蓝牙串口连接spp
        inititonSpp();
        // 检查设备上是否支持蓝牙
        if (mBtAdapter == null) {
            Toast.makeText(StartActivity.this,getString(R.string.nobluetooth), Toast.LENGTH_SHORT).show();
            // Returning here keeps the rest of onCreate from using the null adapter.
            finish();
            return;
        }
        // 如果蓝牙没开，开启蓝牙
        if (!mBtAdapter.isEnabled()) {
            // This is the first of two calls while Bluetooth is off; enableAsked makes the second
            // call at the branch below return early.
            openBluetooth();
        }

        iv_sf = (ImageView) findViewById(R.id.iv_sf);
        iv_suofang = (ImageView) findViewById(R.id.iv_suofang);
        iv_suofang1 = (ImageView) findViewById(R.id.iv_suofang1);

        tv_op = (TextView) findViewById(R.id.tv_op);
        tv_pass = (TextView) findViewById(R.id.tv_pass);
        text = (LinearLayout) findViewById(R.id.text);
        rl_click = (RelativeLayout) findViewById(R.id.rl_click);
        rl_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing removes this screen, so Back from the search screen does not return
                // here.
                startActivity(new Intent(StartActivity.this,BluetoothSearch.class).putExtra("check", false));
                finish();
                Toast.makeText(StartActivity.this,"未搜索到设备！",Toast.LENGTH_LONG).show();
            }
        });

        if (!mBtAdapter.isEnabled()) {
            openBluetooth();
        } else {
            // onCreate already runs on the UI thread, so the runnable runs immediately rather than
            // later.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(StartActivity.this, "自动连接中...",
                            Toast.LENGTH_LONG).show();
                    System.out.println("====自动连接===");
                    // The address is also stored in the static field, which the read callback uses
                    // later as the key for the device name.
                    macAddress = sp.getString("mac", "");
                    // Any exception from an unusable stored address or from the connect attempt is
                    // discarded; the user can then still use the two buttons.
                    try {
                        BluetoothDevice device = mBtAdapter
                                .getRemoteDevice(macAddress);
                        // The outcome arrives later through itonDeviceStatue and itonRead in the
                        // callback built by inititonSpp.
                        itonSpp.itonConnectDevice(device);
                    } catch (Exception e) {
                    }
                }
            });
        }

        tv_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartActivity.this, MainActivity.class));
                finish();
            }
        });

//********************************************    Animation设置    *******************************************************
        animation = AnimationUtils.loadAnimation(this, R.anim.translate1);
        //	图片最终停在当前位置
        animation.setFillAfter(true);
        // The listener is attached after the start call, but it still receives the end event
        // because the animation only starts on a later frame.
        iv_sf.startAnimation(animation);

        // Shrinks to 20% around its centre and back; with 999 repeats in reverse mode it plays
        // 1000 legs of 1.3 s, about 1300 s of pulsing.
        final ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.2f, 1, 0.2f,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        scaleAnimation.setDuration(1300);//1.3秒
        scaleAnimation.setRepeatCount(999);
        scaleAnimation.setRepeatMode(Animation.REVERSE);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                Animation animation1 = AnimationUtils.loadAnimation(
                        StartActivity.this, R.anim.scale_anim1);
                iv_suofang.startAnimation(animation1);
                iv_suofang.setVisibility(View.VISIBLE);

                animation1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // Only after both animations have ended are the skip text and tv_op shown
                        // in place of the intro text.
                        text.setVisibility(View.GONE);
                        tv_op.setVisibility(View.VISIBLE);
                        tv_pass.setVisibility(View.VISIBLE);

                        iv_suofang1.startAnimation(scaleAnimation);
                        iv_suofang1.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    // 处理开启蓝牙请求的返回结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the request code passed by openBluetooth; other codes are ignored.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // 用户同意开启蓝牙
                    Toast.makeText(StartActivity.this, getString(R.string.bluetoothopen),
                            Toast.LENGTH_SHORT).show();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // 用户拒绝开启蓝牙，给出提示
                    Toast.makeText(StartActivity.this, getString(R.string.bluetoothnoopen),
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    // ---------------------------------------- 自定义方法--------------------------------------
    // 开启蓝牙
    private void openBluetooth() {
        if (enableAsked) {
            return;
        }
        enableAsked = true;
        // The system enable prompt and a direct enable call are both issued; the prompt's answer
        // comes back through onActivityResult with code 1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
                mBtAdapter.enable();
            }
        }).start();
    }

    // 蓝牙串口spp连接及其回调
    public static ItonSpp itonSpp;

    private void inititonSpp() {
        itonSpp = new ItonSpp(StartActivity.this, new ItonUartCallBack() {
            // 连接状态返回
            @Override
            public void itonDeviceStatue(int isConnect) {

                // Maps 0 to disconnected and 1 to connecting; any other value, such as the 2 the
                // BLE class reports, counts as connected.
                String str = isConnect == 0 ? "断开"
                        : (isConnect == 1 ? "正在连接" : "连接");
                System.out.println("-------状态------>" + str);

            }

            // 串口数据回调，将收到的字节数组和长度发出
            @Override
            public void itonRead(byte[] itonRead, int Length) {
                super.itonRead(itonRead, Length);
                //第一次读取到数据，开始读取数据操作
                if(firstRead){
                    System.out.println("======读取成功！======");
                    Intent intent = new Intent(StartActivity.this,MainActivity.class);
                    startActivity(intent);
                    finish();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    firstRead=false;

                    // The name is saved only when nothing is stored yet for this address, so the
                    // first name seen for a device is kept.
                    String devicename = sp.getString(macAddress, "");
                    // 如果没有该设备名，则保存进去
                    String name = mBtAdapter.getRemoteDevice(macAddress).getName();
                    if(devicename.isEmpty() ){
                        sp.edit().putString(macAddress, name).commit();
                        System.out.println("====当前设备名称===="+name);
                    }

                }
            }

        });
        itonSpp.itonInit();
    }
}

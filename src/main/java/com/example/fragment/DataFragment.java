/*
 * Shows the current weather and air quality for the device's located city, and charts incoming PM
 * readings. Creating the view starts a location client. The first usable city fix stops that
 * client and calls getCityCode, whose success callback calls getData, which fills the weather,
 * temperature, humidity, wind and AQI views. Tapping the refresh icon repeats that chain with the
 * last city. A background ticker posts a message each second to the static handler, which writes
 * the clock; any other message carries a pm value, which the handler converts to an AQI and
 * appends to a static buffer before rebuilding the chart. The handler, chart, context and several
 * views are static, so they are shared with the newest instance that set them.
 */
package com.example.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.example.achartengine.AverageTemperatureChart;
import com.example.luftrum.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataFragment extends Fragment {
	protected View mMainView;
	public static LinearLayout layout;
	private TextView textonclick;
	private RelativeLayout rl_pm_back;
	private TextView tv_realweather;
	private TextView tv_realtemperature;
	public static TextView tv_airQuality;
	public static TextView tv_airQuality1;
	public static TextView tvPm;
	/**
	 * Written both by the one-second clock messages and by getData with the report's time, so the
	 * report time shows for about a second at most before the clock overwrites it.
	 */
	private static TextView tvFlush;
	private TextView tvCity;
	private TextView tvHumidity;
	private TextView tvWind;
	private TextView tv_aqi;
	private TextView tv_level;
	/**
	 * Static so the static handler can reach it; each onCreateView replaces it with a new chart
	 * object.
	 */
	private static AverageTemperatureChart atc;
	private HttpUtils utils;
	private String cityCode;
	private ImageView iv_weatherImage;
	public static TextView tv_sytime;
	private TextView tv_temperature_range;
	private ImageView iv_flush;
	/**
	 * Static so the static handler can use it; it is set in onAttach and replaced by each later
	 * attach.
	 */
	protected static Context mContext;

	// 百度定位
	private LocationClient mLocationClient = null;
	private BDLocationListener myListener = new MyLocationListener();
	private String city = "";
	/**
	 * Counts failed location callbacks. Starting at 1, the fifth failure pushes it to 6, which
	 * stops the client and resets it to 1; a successful fix does not reset it.
	 */
	private int getcitycount = 1;
	/**
	 * Next write index into mArray, kept within 0..179 and shared by all instances.
	 */
	private static int num = 0;
	/**
	 * The what value for the clock tick; every other what value is handled as a pm reading.
	 */
	private static final int msgKey1 = 1;
	private Thread ticker;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}


	private Animation operatingAnim;
	/**
	 * Capped pm readings in arrival order, at most 180 before being cleared.
	 */
	private static ArrayList<Double> mArray = new ArrayList<Double>();

	/**
	 * Array copy of mArray, rebuilt on every pm message just before the chart view is created.
	 */
	public static double[] values;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 动画效果
		operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tip);
		// 百度定位
		mLocationClient = new LocationClient(mContext);
		// The listener and the options from InitLocation are both set before start, so the first
		// requests already use them.
		mLocationClient.registerLocationListener(myListener);
		// 百度定位相关
		InitLocation();
		mLocationClient.start();
		// 绑定布局
		mMainView = inflater.inflate(R.layout.fragment_data, container, false);
		atc = new AverageTemperatureChart();
		layout = (LinearLayout) mMainView.findViewById(R.id.llyout);
		textonclick = (TextView) mMainView.findViewById(R.id.text);
		// 空气质量显示背景改变
		rl_pm_back = (RelativeLayout) mMainView.findViewById(R.id.rl_pm_back);
		iv_weatherImage = (ImageView) mMainView
				.findViewById(R.id.iv_weatherImage);
		// pm 2.5
		tv_airQuality = (TextView) mMainView.findViewById(R.id.tv_airQuality);
		tv_airQuality1 = (TextView) mMainView
				.findViewById(R.id.tv_airquality1);
		tvPm = (TextView) mMainView.findViewById(R.id.tv_pm2_5);
		// 定位城市
		tvCity = (TextView) mMainView.findViewById(R.id.tv_city);
		tvFlush = (TextView) mMainView.findViewById(R.id.tv_flush);
		iv_flush = (ImageView) mMainView.findViewById(R.id.iv_flush);
		//湿度
		tvHumidity = (TextView) mMainView.findViewById(R.id.tv_humidity);
		//风力
		tvWind = (TextView) mMainView.findViewById(R.id.tv_wind);
		
		tv_aqi = (TextView) mMainView.findViewById(R.id.tv_pm);
		tv_level = (TextView) mMainView.findViewById(R.id.tv_level);
		//实时温度
		tv_realtemperature = (TextView) mMainView
				.findViewById(R.id.tv_realtemperature);
		//实时天气
		tv_realweather = (TextView) mMainView.findViewById(R.id.tv_realweather);
		//更新时间
		tv_sytime = (TextView) mMainView.findViewById(R.id.tv_sytime);
		tv_temperature_range = (TextView) mMainView
				.findViewById(R.id.tv_temperature_range);
		// Must follow the findViewById calls, because the click listener is attached to iv_flush.
		initView();
		Canvas canvas = new Canvas();
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		canvas.drawLine(80, 290, 80, 100, paint);
		// 每秒发送一次时间刷新消息
		ticker = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs until onDestroyView interrupts it; each onCreateView starts a new one.
				while (true) {
					try {
						Thread.sleep(1000);
						Message msg = new Message();
						msg.what = msgKey1;
						handler.sendMessage(msg);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		ticker.start();
		return mMainView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Interrupting wakes the sleeping ticker, whose catch returns and ends the thread;
		// stopping the client ends location callbacks for this view.
		ticker.interrupt();
		mLocationClient.stop();
	}

	private void initView() {
		// Each tap restarts the rotation and re-runs the lookup with the city from the last
		// successful fix; before any fix, city is still the empty string it starts as.
		iv_flush.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//开启旋转动画
				iv_flush.startAnimation(operatingAnim);
				getCityCode();
			}
		});

	}

	/**
	 * 实时接收数据，更新到Fragment界面上
	 */
	public static Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case msgKey1:
				// 获取当前的系统时间
				long sysTime = System.currentTimeMillis();
				CharSequence sysTimeStr = DateFormat.format("HH:mm", sysTime);
				tvFlush.setText(sysTimeStr);
				break;
			default:// 处理传送过来的pm值
				// Bundle.getInt yields 0 when there is no pm key, so such a message is shown and
				// charted as 0.
				Bundle b= msg.getData();
				int pm= b.getInt("pm");
				int AQI;
				// Each band runs linearly, with integer division, from the AQI at its lower edge to
				// the one at its upper edge, e.g. pm 50 gives 50+50*15/40 = 68 and pm 35 gives 50.
				// Above 500 the AQI equals pm, and negative pm falls into the first band.
				if (pm<=35) {
					AQI=(50*pm/35);
				}else if (pm<=75&&pm>35) {
					AQI=50+50*(pm-35)/40;
				}else if (pm<=115&&pm>75) {
					AQI=100+50*(pm-75)/40;
				}else if (pm<=150&&pm>115) {
					AQI=150+50*(pm-115)/35;
				}else if (pm<=250&&pm>150) {
					AQI=200+100*(pm-150)/100;
				}else if (pm<=350&&pm>250) {
					AQI=300+100*(pm-250)/100;
				}else if (pm<=500&&pm>350) {
					AQI=400+100*(pm-350)/150;
				}else{
					AQI=pm;
				}
				// The raw pm goes to tv_airQuality1 and the computed AQI to tvPm.
				tv_airQuality1.setText(pm+"");
				tvPm.setText(AQI + "");
				Log.d("aa", "-----aqi-------"+AQI);
				// Readings above 160 are stored as 160 for the chart only; the text views already
				// show the real value.
				if (pm>160) {
					pm=160;
				}
				// num starts at 0 and rises by one per reading, so each add appends at the end.
				// When the 180th reading lands at index 179, the buffer is cleared and num reset,
				// so that pass builds an empty values array and the chart starts over.
				mArray.add(num, (double) pm);
				if (num < 179) {
					num++;
				} else {
					num = 0;
					mArray.clear();
				}
				values = new double[mArray.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = mArray.get(i);
				}
				View view = atc.execute(mContext);
				// Removing the old view before adding the new one keeps exactly one chart in
				// layout.
				layout.removeAllViews();
				layout.addView(view);
				break;
			}
		};
	};
	// 将字节转换成十六进制
	public static String byte2hex(byte[] b, int length) {
		// Emits two uppercase hex digits per byte for the first length bytes, padding single
		// digits with a zero; for example {0x0A, 0xFF} gives "0AFF". A length above b.length
		// throws.
		String hs = "";
		for (int n = 0; n < length; n++) {
			String tmp = Integer.toHexString(b[n] & 0xFF);
			if (tmp.length() == 1) {
				hs = hs + "0" + tmp;
			} else {
				hs = hs + tmp;
			}
		}
		return hs.toUpperCase();
	}

	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * 获取cityCode
	 */
	private void getCityCode() {
		// 实例化utils
		utils = new HttpUtils();
		// If encoding fails, utf stays empty and the request is sent with an empty city.
		String utf = "";
		try {
			utf = URLEncoder.encode(city, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String string = "http://someapi.sinaapp.com/citycode/?city=" + utf
				+ "&encode=utf-8";
		utils.send(HttpRequest.HttpMethod.GET, string, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				try {
					// The response must be a JSON array whose first element is the city code. On a
					// parse error, cityCode keeps its previous value, possibly null, and getData
					// still runs.
					JSONArray array = new JSONArray(arg0.result);
					cityCode = array.get(0).toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Log.i("tag", "---------->" + cityCode + "");
				getData();
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// A network failure only shows a toast; getData is not called and the views keep
				// their old values.
				Toast.makeText(mContext, mContext.getString(R.string.no_network),
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	
	  
	/**
	 * 获取天气
	 */
	private void getData() {
		 
		// A fresh HttpUtils replaces the one created in getCityCode.
		utils = new HttpUtils();
		utils.send(
				HttpRequest.HttpMethod.GET,
				"http://weatherapi.market.xiaomi.com/wtr-v2/weather?cityId="
						+ cityCode, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(mContext, mContext.getString(R.string.no_network),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						try {
							JSONObject jobj = new JSONObject(arg0.result);
							// getJSONObject throws when realtime, today or aqi is absent; the
							// catch below then skips every view update after that point, while
							// earlier updates stay applied.
							JSONObject robj = jobj.getJSONObject("realtime");
							//湿度
							tvHumidity.setText(mContext.getString(R.string.humidity)+robj.optString("SD", "")+"");	
							//更新时间
							tvFlush.setText(robj.optString("time", "")+"");
							//风力
							tvWind.setText(robj.optString("WS", "")+robj.optString("WD", "")+"");
							//实时温度
							tv_realtemperature.setText(robj.optString("temp", "")+"℃");							
							//实时天气
							tv_realweather.setText(robj.optString("weather",""));
							// The weather text is matched against weather1 to weather33 in order,
							// with weatherN selecting drawable wd of N minus one; for example
							// weather1 gives wd00 and weather33 gives wd32. An unmatched text
							// leaves the previous image.
							if (robj.optString("weather", "").equals(mContext.getString(R.string.weather1))) {
								iv_weatherImage.setImageResource(R.drawable.wd00);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather2))) {
								iv_weatherImage.setImageResource(R.drawable.wd01);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather3))) {
								iv_weatherImage.setImageResource(R.drawable.wd02);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather4))) {
								iv_weatherImage.setImageResource(R.drawable.wd03);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather5))) {
								iv_weatherImage.setImageResource(R.drawable.wd04);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather6))) {
								iv_weatherImage.setImageResource(R.drawable.wd05);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather7))) {
								iv_weatherImage.setImageResource(R.drawable.wd06);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather8))) {
								iv_weatherImage.setImageResource(R.drawable.wd07);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather9))) {
								iv_weatherImage.setImageResource(R.drawable.wd08);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather10))) {
								iv_weatherImage.setImageResource(R.drawable.wd09);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather11))) {
								iv_weatherImage.setImageResource(R.drawable.wd10);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather12))) {
								iv_weatherImage.setImageResource(R.drawable.wd11);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather13))) {
								iv_weatherImage.setImageResource(R.drawable.wd12);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather14))) {
								iv_weatherImage.setImageResource(R.drawable.wd13);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather15))) {
								iv_weatherImage.setImageResource(R.drawable.wd14);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather16))) {
								iv_weatherImage.setImageResource(R.drawable.wd15);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather17))) {
								iv_weatherImage.setImageResource(R.drawable.wd16);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather18))) {
								iv_weatherImage.setImageResource(R.drawable.wd17);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather19))) {
								iv_weatherImage.setImageResource(R.drawable.wd18);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather20))) {
								iv_weatherImage.setImageResource(R.drawable.wd19);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather21))) {
								iv_weatherImage.setImageResource(R.drawable.wd20);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather22))) {
								iv_weatherImage.setImageResource(R.drawable.wd21);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather23))) {
								iv_weatherImage.setImageResource(R.drawable.wd22);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather24))) {
								iv_weatherImage.setImageResource(R.drawable.wd23);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather25))) {
								iv_weatherImage.setImageResource(R.drawable.wd24);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather26))) {
								iv_weatherImage.setImageResource(R.drawable.wd25);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather27))) {
								iv_weatherImage.setImageResource(R.drawable.wd26);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather28))) {
								iv_weatherImage.setImageResource(R.drawable.wd27);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather29))) {
								iv_weatherImage.setImageResource(R.drawable.wd28);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather30))) {
								iv_weatherImage.setImageResource(R.drawable.wd29);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather31))) {
								iv_weatherImage.setImageResource(R.drawable.wd30);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather32))) {
								iv_weatherImage.setImageResource(R.drawable.wd31);
							}else if (robj.optString("weather", "").equals(mContext.getString(R.string.weather33))) {
								iv_weatherImage.setImageResource(R.drawable.wd32);
							}
							
							
							JSONObject tobj = jobj.getJSONObject("today");
							//气温范围
							tv_temperature_range.setText(tobj.optString("tempMin", "")+"°/"+tobj.optString("tempMax", "")+"°");
							JSONObject aobj = jobj.getJSONObject("aqi");
							tv_aqi.setText(aobj.optString("aqi", ""));
							//数值范围
							if( (aobj.optInt("aqi") >0 )&&(aobj.optInt("aqi") <=50 ))
							{
								//空气质量级别
								tv_level.setText(mContext.getString(R.string.optimal));
								//rl_pm_back改变背景颜色
								rl_pm_back.setBackgroundColor(Color.parseColor("#afebd7"));
							}
							else if( (aobj.optInt("aqi") >50 )&&(aobj.optInt("aqi") <=100 ))
							{
								tv_level.setText(mContext.getString(R.string.good));
								rl_pm_back.setBackgroundColor(Color.parseColor("#ffc49c"));
							}
							else if( aobj.optInt("aqi") >100)
							{
								tv_level.setText(mContext.getString(R.string.poor));
								rl_pm_back.setBackgroundColor(Color.parseColor("#ff7f7f"));
							}
							Log.i("tag", "---------->" + jobj + "");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	// 百度定位
	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		option.setScanSpan(10 * 1000);// 设置发起定位请求的间隔时间为10s
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		mLocationClient.setLocOption(option);
	}

	// dp转px
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel; for example 10.3 dp at density
		// 2 gives 20.6 + 0.5 = 21.1, which truncates to 21.
		return (int) (dpValue * scale + 0.5f);
	}

	// 百度定位监听
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Null fixes are ignored and do not count as failures.
			if (location != null) {
				String cityStr = location.getCity();
				try {
					// Drops the last character of the reported city name. A null name or an empty
					// one throws here, which lands in the catch as a failed fix.
					city = cityStr.substring(0, cityStr.length() - 1);
					// Stopping here means one successful fix triggers one lookup; later lookups
					// come from the refresh icon or from a new view.
					mLocationClient.stop();
					getCityCode();
					tvCity.setText(city);
					Log.i("tag12", "---------->" + cityStr + "");
				} catch (Exception e) {
					Toast.makeText(mContext,
							mContext.getString(R.string.no_location), Toast.LENGTH_LONG)
							.show();
					getcitycount++;
					if (getcitycount > 5) {
						mLocationClient.stop();
						getcitycount = 1;
					}
				}
			}
		}
	}
}

/*
 * Helpers for showing and dismissing the soft keyboard. getViewLocation turns a view into a left,
 * top, right, bottom box, and isShouldHideInput tests a touch against such a box. The hide and
 * show methods go through InputMethodManager using the view's window token.
 */
package com.lanmenex.sdk.Util;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ItonInputEvent {
/**
 * 判断是否隐藏键盘
 * **/
	public static boolean isShouldHideInput(Activity context,
			MotionEvent event, int[] location) {
		// Expects the {left, top, right, bottom} array from getViewLocation. It returns true only
		// when the touch lies strictly inside the box, so a touch exactly on an edge gives false.
		if (event.getX() > location[0] && event.getX() < location[2]
				&& event.getY() > location[1] && event.getY() < location[3]) {
			return true;
		} else {
			return false;
		}
	}

	public static Boolean hideInputMethod(Activity context, View v) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The result says whether the keyboard was actually hidden; false is also returned
			// when no input service is available.
			return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		return false;
	}

	/**
	 *  判断是否点击软键盘的前往键
	 * **/
	@SuppressWarnings("static-access")
	public static Boolean onKeyHideInputMethod(View v,int keyCode, KeyEvent event)
	{
		// The result is true for every Enter press, even when no keyboard was active to hide;
		// every other key gives false.
		Boolean isGo = false;
		//判断是否点击软键盘的前往键
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			//隐藏键盘
			InputMethodManager imm = ( InputMethodManager )v.getContext().getSystemService(v.getContext().INPUT_METHOD_SERVICE);
            if ( imm.isActive() ) {
                imm.hideSoftInputFromWindow( v.getApplicationWindowToken() , 0);
            }
            isGo = true;
		}
		return isGo;
	}
	/**
	 *  获取View的左、上、右、下坐标
	 * **/
	public static int[] getViewLocation(View v) {
		int[] location = { 0, 0 ,0 ,0 };
		// 获取输入框当前的location位置
		v.getLocationInWindow(location);
		// getLocationInWindow fills only the first two slots, so right and bottom come from the
		// view's size. For example, a view at (10, 20) that is 100 by 40 gives {10, 20, 110, 60}.
		location[2] = location[0] + v.getWidth();
		location[3] = location[1] + v.getHeight();
		return location;
	}

	/**
	 * 显示软键盘
	 * **/
	@SuppressWarnings("static-access")
	public static void showSoftInput(View v) {
		InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(v.getContext().INPUT_METHOD_SERVICE);
        imm.showSoftInput(v,0);
	}

}

/*
 * Holds a single static flag, shared across the process, that stays false until some code sets it.
 */
package com.lanmenex.sdk.Util;

public class ItonBTgloal {
	public static boolean isDliplay = false;//是否显示
}

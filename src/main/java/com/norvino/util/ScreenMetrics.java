/*
 * Scales sizes from a 1080 by 1920 design to the current screen. The first constructor call
 * measures the display into static fields, taking the shorter side as the width and the longer
 * side minus the status bar height as the height, whatever the orientation. scaleX and scaleY map
 * design values by those ratios. The status bar height is read through reflection on the
 * platform's internal dimension resources, falling back to 48.
 */
package com.norvino.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenMetrics {

    public static ScreenMetrics instance;
    public static float screenWidth;//屏幕宽度
    public static float screenHeight;//屏幕高度
    public static final float DESIGN_WIDTH = 1080f;//设计时的宽度
    public static final float DESIGN_HEIGHT = 1920f;//设计时的高度
    public static float statusBarHeight;//状态栏高度，有些情况下全屏应用状态栏高度为零

	public static ScreenMetrics getInstance(Context context) {
		if (instance == null) {
			instance = new ScreenMetrics(context);
		}
		return instance;
    }
	
	public ScreenMetrics(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		
		// The statics are filled only while either one is still zero, so later instances reuse the
		// first measurement, even after a rotation.
		if(screenWidth==0 || screenHeight==0){
			wm.getDefaultDisplay().getMetrics(dm);
			statusBarHeight = getStatusBarHeight(context);
			// Landscape swaps the axes: a 2340 by 1080 display with a 66 px bar gives width 1080
			// and height 2274.
			if(dm.widthPixels>dm.heightPixels){
				screenWidth = dm.heightPixels;
				screenHeight = dm.widthPixels-statusBarHeight;
			}else{
				screenWidth = dm.widthPixels;
				screenHeight = dm.heightPixels-statusBarHeight;
			}
		}
	}
	
	/**
	 * 按比例缩放，实现适配
	 * @param value 设计图的值
	 * @return
	 */
	public int scaleX(int value){
		// On a 720 px wide screen, scaleX(540) = round(540 * 720 / 1080) = 360.
		return Math.round(value * screenWidth / DESIGN_WIDTH);
	}
	
	/**
	 * 按比例缩放，实现适配<br>
	 * @param value
	 * @return
	 */
	public int scaleY(int value){
		// The divisor also subtracts the status bar from the design height: with height 2274 and
		// bar 66, scaleY(100) = round(100 * 2274 / 1854) = 123.
		return Math.round(value * screenHeight / (DESIGN_HEIGHT - statusBarHeight));
	}
	
	/**
	 * 获取状态栏高度
	 * @param context
	 * @return
	 */
	public final int getStatusBarHeight(Context context) {  
        String class_name = "com.android.internal.R$dimen";  
        String field_name = "status_bar_height";
        // The fallback is used directly as pixels, without density scaling.
        int default_value = 48;// 默认为48,有些手机获取不到状态栏高度  
        return getInternalDimen(context, class_name, field_name, default_value);  
    }
	
	/**
	 * 通过反射获取系统内部尺寸
	 * @param context
	 * @param class_name "com.android.internal.R$dimen"
	 * @param field_name 字段名
	 * @param default_value 获取不到时的默认值
	 * @return
	 */
	public final int getInternalDimen(Context context, String class_name,  
            String field_name, int default_value) {  
        int height = default_value;
        try {  
            Class<?> clazz = Class.forName(class_name);  
            // An instance is created only to read the static field, whose value is the resource
            // id; any exception, such as a missing class or field, leaves the default in place.
            Object object = clazz.newInstance();  
            int resourceId = Integer.parseInt(clazz.getField(field_name).get(object).toString());
            height = context.getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e) {  
        	e.printStackTrace();
        }  
        return height;
    }
}

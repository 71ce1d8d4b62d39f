/*
 * Keeps static, screen-derived cell sizes for a week grid and a day grid, together with a shared
 * course list. measure reads the display metrics and recomputes both layouts through measureWeek
 * and measureDay. Each of those splits the width into a left column and equal-width columns.
 */
package com.lornerel.util;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 画图信息
 */
public class DrawInfo {
	

	// 最大显示时间
	public static final int  day_max_time_item = 24;
	
	// 显示的星期格数
	public static final int week_show_grid=5;
	// 一周7天
	public static final int week_x_max_grid = 7;
	// 最大显示小时
	public static final int week_y_max_grid=24;
	
	
	// 日显示小时数
	public static final int day_show_houre_num=24;
	public static final int day_width_grid_num=1;
	
	// 屏幕宽
	public static int sys_width = 0;
	// 屏幕高
	public static int sys_height = 0;

	// 周:横格子宽度
	public static  int week_grid_width = 0;
	// 周:横格子高
	public static int week_grid_height = 0;
	
	// DAY:格子宽度
	public static int day_grid_width=0;
	// DAY:格子高
	public static int day_grid_height=0;
	public static final int day_show_time_item=24;
		
	// 周:格子布局X位置
	public static int week_xoffset = 40;
	public static int week_yoffset=0;
	
	
	// 周:调格子头部标题height
	public static int week_title_height = 80;
	
	
	// DAY:左侧文字栏宽度
	public static int day_left_width=40;
	
	// 课程信息
	public static List<Map<String,Object>> courseList =new ArrayList<Map<String,Object>>();
	
	
	public static void measure(Context con) {
		DisplayMetrics dm=con.getResources().getDisplayMetrics();
		// Recomputes only when both width and height differ from the cached values; because both
		// start at 0, the first call with a real screen recomputes.
		if(dm.widthPixels!=sys_width&& dm.heightPixels!=sys_height){
			sys_width = dm.widthPixels;
			sys_height=dm.heightPixels;
			measureWeek(sys_width,sys_height);
			measureDay(sys_width,sys_height);
		}
	}
	
	/**
	 * Multiplying by 100 and dividing back is integer division of tw by 5. Example, 1000x1600:
	 * offset 83, tw 917, column 183, offset becomes 1000-915=85, cell height 160, title 80.
	 */
	public static void measureWeek(int swidth,int sheight) {
		
		week_xoffset = swidth / 12;
		int tw = swidth - week_xoffset;
		week_grid_width = (int) Math.floor((tw * 100) / week_show_grid);
		week_grid_width=week_grid_width/100;
		week_grid_height = sheight / 10;
		// 格子宽度取整后剩余的宽度全部留给左侧偏移
		week_xoffset = swidth - week_grid_width * week_show_grid;
		week_yoffset=0;
		// 标题高度为格子高度的一半
		week_title_height = week_grid_height / 2;

	}
	
	/**
	 * With one column, the grid takes the width left after the text column. Example, 1000x1200:
	 * left 83, grid 917, left stays 83, cell height 200.
	 */
	public static void measureDay(int swidth,int sheight){
		// 文字格子的宽度
		day_left_width = swidth / 12;
		int tw = swidth - day_left_width;
		day_grid_width = (int) Math.floor((tw * 100) / day_width_grid_num);
		day_grid_width=day_grid_width/100;
		day_left_width = swidth - day_grid_width * day_width_grid_num;
		day_grid_height = sheight / 6;
	}

}

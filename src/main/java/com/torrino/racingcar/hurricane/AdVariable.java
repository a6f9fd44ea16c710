/*
 * Holds shared static state for the pop-up and quit ads: preference keys, encoded endpoint
 * strings, the broadcast action, and the fields DownloadImage fills from server XML for other code
 * to read.
 */
package com.torrino.racingcar.hurricane;

public class AdVariable 
{
	public static final String POPTIMEDIFF="popTimeDiff";//插屏广告时间差
	public static final String OPENAPPCOUNT="opennum";
	/**
	 * DownloadImage decodes this with Base64 and removes an inserted marker before using it as a
	 * URL.
	 */
	public static final String POPADURL="aHR0cDovL3d3dy5zbWFydGluZmluaXRlXiUmKiolJCYuY29tL2ludGVyZmFjZXMvcG9wYWQvcG9wZGF0YS5hc3B4";
	public static final String QUITADURL="aHR0cDovL3d3dy5zbWFydGluZmluaXRlKCkqXiReIyYuY29tL2ludGVyZmFjZXMvcXVpdGFkL3F1aXRkYXRhLmFzcHg=";
	public static String POPADB="PopBroadcast";//弹出广告广播
	
	/**
	 * An empty value stops popAdImageDownload from sending the pop-up broadcast.
	 */
	public static String PopPackage="";      //弹出广告的包名
	public static String adimgurl="";          //弹出广告的图路径 
	public static String adimgName="";
	
	public static String QdPackage="";       //退出广告的包名
	public static String QdImgurl="";          //退出广告的图路径
	public static String QdImgName="";
	
	public static String downinfo="";
	public static String closeinfo="";
	public static String popUrl="";

	public static boolean popAdisShow=false;   //插屏广告是否显示
	public 	String  applist="";
	
}

package com.talmevan.bean;

import android.graphics.RectF;

/**
 * Public fields with no constructor: x starts at 0 and rectF at null until assigned.
 */
public class PointBean {
	public float x;
	public String dushu;
	public RectF rectF;// 保存 y点坐标的范围 ---> 根据 y点坐标的范围 判断出 手指触摸的是哪一个点
}

/*
 * Keyboard input policy; GetAmtFirst is hardwired to always return true.
 */
package com.sydetia.pos.utils;

/**
 * 键盘输入的逻辑控制类
 */
public class InputOperate {

	/**
	 * 是否需要先输入金额
	 */
	public static boolean GetAmtFirst() {
		return true;
	}

}

/*
 * Builds the save directory under CommonUtil's root path; only the SD-card branch ends with a
 * slash.
 */
package com.ralvelix.shop.utils;

public class FileManager {
	public static String getSaveFilePath() {
		if (CommonUtil.hasSDCard()) {
			return CommonUtil.getRootFilePath() + "com.ralvelix.consumer/files/";
		} else {
			return CommonUtil.getRootFilePath() + "com.ralvelix.consumer/files";
		}
	}
}

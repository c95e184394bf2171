/*
 * Holds the language codes "zh" and "en" as static strings.
 */
package com.lorlalio.framework.core.util;

public class LocaleConstant {
	
	//中文
	public static String ZH = "zh";
	//英文
	public static String EN = "en";
}

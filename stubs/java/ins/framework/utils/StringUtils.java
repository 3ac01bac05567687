/*
 * Delegates to String.repeat.
 */
package ins.framework.utils;

/**
 * 外部框架ins.framework中StringUtils的替身（stubs/），只有本项目调用的方法。
 */
public class StringUtils {

	/**
	 * 把字符串重复count次
	 */
	public static String newString(String str, int count) {
		return str.repeat(count);
	}
}

/*
 * Maps codes to URLs from dict.properties, which is read once at class load.
 */
package com.sylarix.dmsdriver.service.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * 外部字典服务DictAPIService的替身（stubs/）：从类路径上的dict.properties（stubs/dict.properties）读取“代码=URL”。
 */
public class DictAPIService {

	private static final Properties URLS = new Properties();

	static {
		try (InputStream in = DictAPIService.class.getResourceAsStream("/dict.properties")) {
			URLS.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 按代码取URL，未知代码返回null
	 */
	public static String getUrlByCode(String code) {
		return URLS.getProperty(code);
	}
}

/*
 * Checks the two password encoders against fixed outputs: SAAFGL with a short and a long password,
 * and Sylarix with one digest.
 */
package cn.com.sylarix.cas.authentication.handler;

import static org.junit.Assert.assertEquals;

import org.jasig.cas.authentication.handler.PasswordEncoder;
import org.junit.Test;

public class PasswordEncodersTest {

	/**
	 * 短密码补成"8"+密码+空格，取前8位按KEY1换位，再按KEY2到KEY3替换
	 */
	@Test
	public void saafglShufflesAndSubstitutesTheFirstEightCharacters() {
		PasswordEncoder encoder = new SAAFGLPasswordEncoder();
		assertEquals("kcjkkbka", encoder.encode("abc"));
		assertEquals("2cprocea", encoder.encode("password99"));
	}

	@Test
	public void sylarixGivesTheHexMd5Digest() {
		PasswordEncoder encoder = new SylarixPasswordEncoder();
		// This is the standard MD5 test vector for "abc", in lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", encoder.encode("abc"));
	}
}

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
		assertEquals("l a1gijd", encoder.encode("12345678"));
		assertEquals("2cprocea", encoder.encode("password99"));
	}

	@Test
	public void sylarixGivesTheHexMd5Digest() {
		PasswordEncoder encoder = new SylarixPasswordEncoder();
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", encoder.encode(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", encoder.encode("abc"));
		assertEquals("f96b697d7cb7938d525a2f31aaf161d0", encoder.encode("message digest"));
	}
}

/*
 * Round-trips two strings each way with Partner. The second is 400 Chinese characters, or 1200
 * UTF-8 bytes.
 */
package cn.com.sylarix.cas.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stub.Partner;

public class SecurityRsaTest {

	/**
	 * 与持有私钥的合作方双向交换，包括超过一个RSA块的文本
	 */
	@Test
	public void exchangesTextWithThePrivateKeyHolderBothWays() throws Exception {
		for (String text : new String[] { "E1001", "员工代码".repeat(100) }) {
			assertEquals(text, SecurityRsa.decipheringPubRsa(Partner.encrypt(text)));
			assertEquals(text, Partner.decrypt(SecurityRsa.encryptPubRsa(text)));
		}
	}
}

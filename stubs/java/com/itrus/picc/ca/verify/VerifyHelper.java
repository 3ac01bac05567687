/*
 * Verifies a SHA1withRSA signature over toSign with the public.key resource. appid is unused, and
 * errors give an empty array.
 */
package com.itrus.picc.ca.verify;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * CA签名登录服务VerifyHelper的替身（stubs/）：用public.key验证SHA1withRSA签名，
 * 签名有效时以签名原文为账号。
 */
public class VerifyHelper {

	/**
	 * 验证签名
	 * @param appid 应用标识
	 * @param toSign 签名原文
	 * @param signature Base64签名
	 * @return 签名有效时为{toSign}，否则为空数组
	 */
	public String[] loginVerify(String appid, String toSign, String signature) {
		try (InputStream in = getClass().getResourceAsStream("/cn/com/sylarix/cas/filter/public.key")) {
			byte[] encoded = Base64.getMimeDecoder().decode(in.readAllBytes());
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded)));
			verifier.update(toSign.getBytes(StandardCharsets.UTF_8));
			if (verifier.verify(Base64.getDecoder().decode(signature))) {
				return new String[] { toSign };
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String[0];
	}
}

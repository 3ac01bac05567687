/*
 * Converts text to and from Base64 RSA ciphertext using one public key loaded at class
 * initialization, and both public methods go through crypt. A missing or bad key file makes class
 * loading fail with ExceptionInInitializerError.
 */
package cn.com.sylarix.cas.filter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * 与合作方交换数据的RSA加解密。密文是按RSA块(PKCS#1)分段加密后的Base64文本，明文为UTF-8。
 * 公钥为同目录下的public.key(X.509编码的Base64文本)，对应的私钥由合作方持有。
 */
public class SecurityRsa {

	/** 合作方的公钥，类加载时读出一次 */
	private static final RSAPublicKey PUBLIC_KEY;

	static {
		try (InputStream in = SecurityRsa.class.getResourceAsStream("public.key")) {
			// The MIME decoder skips line breaks in the key file.
			byte[] encoded = Base64.getMimeDecoder().decode(in.readAllBytes());
			PUBLIC_KEY = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * 用公钥解密合作方用私钥加密的文本
	 * @param text Base64密文
	 * @return 明文
	 */
	public static String decipheringPubRsa(String text) throws Exception {
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	/**
	 * 用公钥加密文本，由合作方用私钥解密
	 * @param text 明文
	 * @return Base64密文
	 */
	public static String encryptPubRsa(String text) throws Exception {
		return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * 用公钥逐块加密或解密
	 */
	private static byte[] crypt(int mode, byte[] data) throws Exception {
		// A new Cipher is made on each call because Cipher instances are not thread-safe; only the
		// key is shared.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, PUBLIC_KEY);
		// For example, a 2048-bit key gives 256-byte blocks. Encryption takes 245 input bytes per
		// block because PKCS#1 v1.5 padding needs 11 bytes, while decryption consumes whole
		// 256-byte blocks.
		int block = PUBLIC_KEY.getModulus().bitLength() / 8;
		if (mode == Cipher.ENCRYPT_MODE) {
			block -= 11;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty input skips the loop and yields an empty result.
		for (int i = 0; i < data.length; i += block) {
			out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
		}
		return out.toByteArray();
	}
}

/*
 * Mirrors SecurityRsa with the private key: crypt splits the data into blocks the same way, and
 * the key file is reread on every call. execute decrypts the identity field and returns an
 * encrypted reply. main prints an encrypted identity, or otherwise a signature.
 */
package stub;

import cn.com.sylarix.cas.filter.XmlUtility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;

/**
 * 合作方一侧的替身（stubs/）：持有与public.key配对的私钥stubs/private.key。
 * execute是交叉销售SSO Web服务的替身，由AxisServlet按WEB-INF/server-config.wsdd发布；
 * main为手工试用打印identity或Signature参数的值。
 */
public class Partner {

	/**
	 * 交叉销售SSO服务：用私钥解出SYSNET报文中的IDENTITY作为员工代码，返回用私钥加密的含EMPLOYEECODE的报文
	 */
	public String execute(int type, String xml) throws Exception {
		HashMap map = new HashMap();
		map.put("employeecode", decrypt((String) XmlUtility.getXmlMap(xml).get("identity")));
		return encrypt(XmlUtility.createXml(map));
	}

	/**
	 * 用私钥加密，得到identity参数或服务的应答
	 */
	public static String encrypt(String text) throws Exception {
		return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * 用私钥解密用公钥加密的文本
	 */
	public static String decrypt(String text) throws Exception {
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	/**
	 * 用私钥对文本做SHA1withRSA签名，得到Signature参数
	 */
	public static String sign(String text) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(privateKey());
		signature.update(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	private static RSAPrivateKey privateKey() throws Exception {
		try (InputStream in = Partner.class.getResourceAsStream("/private.key")) {
			byte[] encoded = Base64.getMimeDecoder().decode(in.readAllBytes());
			return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
		}
	}

	private static byte[] crypt(int mode, byte[] data) throws Exception {
		RSAPrivateKey key = privateKey();
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		int block = key.getModulus().bitLength() / 8 - (mode == Cipher.ENCRYPT_MODE ? 11 : 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i += block) {
			out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
		}
		return out.toByteArray();
	}

	/**
	 * 用法：Partner identity 员工代码 | Partner sign 文本
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("identity".equals(args[0]) ? encrypt(args[1]) : sign(args[1]));
	}
}

/*
 * The UTF-8 bytes are hashed, giving 32 hex characters.
 */
package ins.framework.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * 外部框架ins.framework中Password的替身（stubs/）：密码取MD5摘要的十六进制小写文本。
 */
public class Password {

	public String encode(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

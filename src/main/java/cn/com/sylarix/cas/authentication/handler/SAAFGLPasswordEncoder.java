/*
 * Turns a password into an eight-character scrambled string: it pads short input, reorders
 * characters by the 1-based positions listed in KEY1, then swaps each character found in KEY2 for
 * the KEY3 character at the same index.
 */
package cn.com.sylarix.cas.authentication.handler;

import ins.framework.utils.StringUtils;

import org.jasig.cas.authentication.handler.PasswordEncoder;

public class SAAFGLPasswordEncoder implements PasswordEncoder{
	
	private final static int PWD_LENGTH = 8;
	
	private final static String KEY1 = "54176382";
	private final static String KEY2 = "1e4s2dj6l38 5097vw.";
	private final static String KEY3 = "ab cdefghijklmn102p";
	
	
	public String encode(String password) {
		return encodePassword(password);
	}
	
	public	static	String encodePassword(String password) {
		String		encpwd = password;
		char[]		encpwds = new char[PWD_LENGTH];
		int j;
		
		// Short input gets the digit 8 prepended and spaces appended, so "abc" becomes "8abc" plus
		// five spaces; only the first eight characters are read after this.
		if(encpwd.length() < PWD_LENGTH){
			encpwd = PWD_LENGTH + encpwd + StringUtils.newString(" ", PWD_LENGTH-encpwd.length());
		}
				
		for(int i=0;i<KEY1.length();i++){
			j = Integer.parseInt(String.valueOf(KEY1.charAt(i)));
			encpwds[i] = encpwd.charAt(j-1);
		}
		encpwd = new String(encpwds);
		
		// Lookups read the reordered string rather than the array being overwritten, so a
		// replacement character is never substituted a second time.
		for(int i=0;i<encpwd.length();i++){
			for(int k=0;k<KEY2.length();k++){
				if(encpwd.charAt(i) == KEY2.charAt(k)){
					encpwds[i] = KEY3.charAt(k);
				}
			}
		}
		encpwd = new String(encpwds);
		
		return	encpwd;
	}

}

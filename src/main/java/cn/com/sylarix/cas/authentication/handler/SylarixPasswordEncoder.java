/*
 * Exposes the inherited Password.encode through the CAS PasswordEncoder interface, so CAS receives
 * the framework's own encoding of each password.
 */
package cn.com.sylarix.cas.authentication.handler;

import ins.framework.security.Password;

import org.jasig.cas.authentication.handler.DefaultPasswordEncoder;
import org.jasig.cas.authentication.handler.PasswordEncoder;

public class SylarixPasswordEncoder extends Password implements PasswordEncoder {
    
    private final PasswordEncoder passwordEncoder;
    
    public SylarixPasswordEncoder() {
        this.passwordEncoder = new DefaultPasswordEncoder("MD5");
    }
    @Override
    public String encode(final String password) {
        return super.encode(password);
    }
}

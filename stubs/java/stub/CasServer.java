/*
 * Issued tickets live in a concurrent map from ticket to service and user. /serviceValidate
 * removes a ticket, so it validates once and only for the identical service string. A wrong
 * password sets 401 but still writes the form.
 */
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.authentication.handler.PasswordEncoder;

/**
 * CAS服务器的替身（stubs/），每个挂载点有自己的票据。
 * /login：带UserCode直接签发票据；带username、password时用init-param passwordEncoder指定的PasswordEncoder
 * （默认SAAFGLPasswordEncoder）编码密码，与init-param users指定的用户文件中保存的密码比较；否则返回登录表单。
 * /serviceValidate：按CAS 2.0协议校验票据，每张票据只能用一次。
 */
public class CasServer extends HttpServlet {

	private final Map<String, String[]> tickets = new ConcurrentHashMap<String, String[]>();

	private final Properties users = new Properties();

	private PasswordEncoder passwordEncoder;

	public void init() throws ServletException {
		String encoder = getInitParameter("passwordEncoder");
		try (InputStream in = getClass().getResourceAsStream("/" + getInitParameter("users"))) {
			users.load(in);
			passwordEncoder = (PasswordEncoder) Class.forName(encoder != null ? encoder
					: "cn.com.sylarix.cas.authentication.handler.SAAFGLPasswordEncoder").getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
		doGet(req, res);
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String service = req.getParameter("service");
		if ("/serviceValidate".equals(req.getPathInfo())) {
			String[] issued = tickets.remove(String.valueOf(req.getParameter("ticket")));
			res.setContentType("text/xml;charset=UTF-8");
			res.getWriter().print("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">"
					+ (issued != null && issued[0].equals(service)
							? "<cas:authenticationSuccess><cas:user>" + issued[1] + "</cas:user></cas:authenticationSuccess>"
							: "<cas:authenticationFailure code=\"INVALID_TICKET\">ticket not recognized</cas:authenticationFailure>")
					+ "</cas:serviceResponse>");
			return;
		}
		String user = req.getParameter("UserCode");
		String username = req.getParameter("username");
		if (username != null) {
			String stored = users.getProperty(username);
			if (stored != null && stored.equals(passwordEncoder.encode(req.getParameter("password")))) {
				user = username;
			} else {
				res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			}
		}
		if (user == null || user.isEmpty()) {
			res.setContentType("text/html;charset=UTF-8");
			res.getWriter().print("<form method=\"post\">username <input name=\"username\"> password <input type=\"password\" name=\"password\">"
					+ "<input type=\"hidden\" name=\"service\" value=\"" + service + "\"><input type=\"submit\"></form>");
			return;
		}
		String ticket = "ST-" + UUID.randomUUID();
		tickets.put(ticket, new String[] { service, user });
		res.sendRedirect(service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
	}
}

/*
 * Drives CustomCASFilter end to end over HTTPS and takes each redirect by hand, so every hop can
 * be checked. A protected page redirects to a CAS login URL, and a POSTed form answers either 401
 * or a redirect carrying a ticket; following that redirect yields a page naming the user.
 * Assigning a new client starts a new cookie jar, and so a new session. The last test calls the
 * filter directly with Mockito requests.
 */
package cn.com.sylarix.cas.filter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import stub.Partner;

/**
 * 在Jetty中运行的演示应用(stubs/webapp)上，经CAS替身走完CustomCASFilter的各种登录方式
 */
public class CustomCASFilterIT {

	private static final String PAGE = "https://localhost:8443/app/index.jsp";

	private static final String CAS_LOGIN = "https://localhost:8443/cas/login?";

	/** 每个客户端有自己的会话，不自动跟随跳转 */
	private HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/**
	 * Uses the current client, so cookies from earlier calls in the same test carry the session.
	 */
	private HttpResponse<String> get(String url) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofString());
	}

	/**
	 * Asserts 302 first, so a test fails at the hop that did not redirect.
	 */
	private HttpResponse<String> follow(HttpResponse<String> res) throws Exception {
		assertEquals(302, res.statusCode());
		return get(res.headers().firstValue("Location").get());
	}

	/** 在CAS替身的登录表单上提交用户名和密码 */
	private HttpResponse<String> login(HttpResponse<String> form, String username, String password) throws Exception {
		String body = "username=" + username + "&password=" + password;
		// Posts back to the form's own URI, so the service parameter in its query reaches the CAS
		// servlet again.
		return client.send(HttpRequest.newBuilder(form.request().uri()).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), BodyHandlers.ofString());
	}

	/**
	 * Only the value is encoded; for example, "a/b:c" becomes "a%2Fb%3Ac", so expected URLs must
	 * match the filter's redirects byte for byte.
	 */
	private static String query(String name, String value) {
		return name + "=" + URLEncoder.encode(value, UTF_8);
	}

	@Test
	public void loginThroughEachCasServerWithItsPasswordEncoder() throws Exception {
		// With no session yet, the page redirects to the default CAS server and names itself as
		// the service.
		HttpResponse<String> form = follow(get(PAGE));
		assertEquals(CAS_LOGIN + query("service", PAGE), form.uri().toString());
		// The default server does not accept secret3 for alice, so the servlet answers 401 with
		// the form again.
		assertEquals(401, login(form, "alice", "secret3").statusCode());
		HttpResponse<String> page = follow(login(form, "alice", "secret1"));
		assertEquals("user: alice, ZBCDComCode: null", page.body().trim());
		// A second visit without a ticket returns the same page, which shows the session keeps the
		// login.
		assertEquals(page.body(), get(PAGE).body());

		// A new cookie jar drops the session; without it, the page would be served with no
		// redirect to CAS.
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		form = follow(get(PAGE + "?ssoRequester=undwrt"));
		assertTrue(form.uri().toString().startsWith("https://localhost:8443/majorcas/login?service="));
		// The majorcas server uses its own user file. It rejects alice/secret1, which the default
		// server accepts, and carol needs secret3.
		assertEquals(401, login(form, "alice", "secret1").statusCode());
		assertEquals(401, login(form, "carol", "secret1").statusCode());
		assertTrue(follow(login(form, "carol", "secret3")).body().startsWith("user: carol"));
	}

	@Test
	public void forgedOrReusedTicketGetsNoPage() throws Exception {
		// A ticket the CAS servlet never issued fails validation, and the app answers 500.
		assertEquals(500, get(PAGE + "?ticket=ST-forged").statusCode());
		// The ticketed Location is taken without following it, so the test controls each use of
		// the ticket.
		String ticketUrl = login(follow(get(PAGE)), "bob", "password99").headers().firstValue("Location").get();
		assertEquals(200, get(ticketUrl).statusCode());

		// A fresh session makes the filter validate the ticket again. The CAS servlet removed the
		// ticket on first validation, so this use fails with 500 and no user name.
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		HttpResponse<String> reused = get(ticketUrl);
		assertEquals(500, reused.statusCode());
		assertFalse(reused.body().contains("user: bob"));
	}

	@Test
	public void ignoredUriNeedsNoLogin() throws Exception {
		assertEquals(200, get("https://localhost:8443/app/open.html").statusCode());
	}

	@Test
	public void salesPortalLogsInItsUserAndKeepsTheComCode() throws Exception {
		String url = PAGE + "?systemCode=jssalesportal&userCode=U7&comCode=C32";
		HttpResponse<String> cas = follow(get(url));
		// UserCode=U7 goes ahead of service, and service keeps the whole original query.
		assertEquals(CAS_LOGIN + "UserCode=U7&" + query("service", url), cas.uri().toString());
		// The CAS servlet issues a ticket straight from UserCode with no form, so one more
		// redirect reaches the page.
		assertEquals("user: U7, ZBCDComCode: C32", follow(cas).body().trim());
	}

	@Test
	public void identityLogsInAsTheEmployeeTheCrossSaleServiceNames() throws Exception {
		// The Base64 ciphertext can contain +, / and =, so it is URL-encoded; the redirect carries
		// the plain employee code E1001.
		String url = PAGE + "?" + query("identity", Partner.encrypt("E1001"));
		HttpResponse<String> cas = follow(get(url));
		assertEquals(CAS_LOGIN + "UserCode=E1001&" + query("service", url), cas.uri().toString());
		assertTrue(follow(cas).body().startsWith("user: E1001"));
	}

	@Test
	public void signatureLogsInItsAccountAndABadOneGoesToThePlainLogin() throws Exception {
		String signed = PAGE + "?toSign=T2002&" + query("Signature", Partner.sign("T2002"));
		assertEquals(CAS_LOGIN + "UserCode=T2002&" + query("service", signed), follow(get(signed)).uri().toString());
		// A signature made over T2003 does not verify against toSign T2002, so the redirect
		// carries only service.
		String forged = PAGE + "?toSign=T2002&" + query("Signature", Partner.sign("T2003"));
		assertEquals(CAS_LOGIN + query("service", forged), follow(get(forged)).uri().toString());
	}

	/** 只带查询参数的请求，来自本机8443端口的index.jsp */
	private static HttpServletRequest request(String query) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		// Each pair is split on =, so values may contain neither = nor &. Parameters not listed
		// return Mockito's default of null.
		for (String pair : query.split("&")) {
			when(request.getParameter(pair.split("=")[0])).thenReturn(pair.split("=")[1]);
		}
		when(request.getQueryString()).thenReturn(query);
		when(request.getRequestURI()).thenReturn("/app/index.jsp");
		when(request.isSecure()).thenReturn(true);
		when(request.getServerName()).thenReturn("localhost");
		when(request.getServerPort()).thenReturn(8443);
		return request;
	}

	/** 一个请求在过滤器中时另一个undwrt请求跑完，前者仍跳转到自己的CAS服务器和用户 */
	@Test
	public void requestsRunningTogetherKeepTheirOwnCasServerAndUser() throws Exception {
		CustomCASFilter filter = new CustomCASFilter();
		filter.init(mock(FilterConfig.class));
		HttpServletRequest undwrt = request("ssoRequester=undwrt");
		HttpServletResponse undwrtRes = mock(HttpServletResponse.class);
		String portalQuery = "systemCode=jssalesportal&userCode=U7";
		HttpServletRequest portal = request(portalQuery);
		// Whenever the filter reads ssoRequester from the portal request, a complete undwrt
		// request runs through the same filter before null is returned. This interleaves the two
		// requests mid-flight.
		when(portal.getParameter("ssoRequester")).thenAnswer(call -> {
			filter.doFilter(undwrt, undwrtRes, mock(FilterChain.class));
			return null;
		});
		// This is a second interleaving point, at the filter's read of the server name.
		when(portal.getServerName()).thenAnswer(call -> {
			filter.doFilter(undwrt, undwrtRes, mock(FilterChain.class));
			return "localhost";
		});
		HttpServletResponse portalRes = mock(HttpServletResponse.class);
		filter.doFilter(portal, portalRes, mock(FilterChain.class));
		// The portal redirect still names the default server, its own UserCode and its own
		// service, so the undwrt runs did not alter it.
		verify(portalRes).sendRedirect(CAS_LOGIN + "UserCode=U7&" + query("service", PAGE + "?" + portalQuery));
		// Two undwrt runs happened in total, and each was redirected to majorcas.
		verify(undwrtRes, times(2)).sendRedirect(startsWith("https://localhost:8443/majorcas/login?service="));
	}
}

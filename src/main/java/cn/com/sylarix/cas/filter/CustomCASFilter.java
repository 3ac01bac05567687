/*
 * Servlet filter that sends unauthenticated users to a CAS login page chosen per request,
 * validates the service ticket they return with, and stores the CAS user name in the session. init
 * reads the ignore list and CAS parameters from the filter config. doFilter resolves the CAS
 * server address from the dictionary service, caching it in static fields shared by every
 * instance. It may derive a UserCode from an identity parameter via a SOAP call, or from a signed
 * login through VerifyHelper, before running the usual CAS checks. getAuthenticatedUser and
 * getService do ticket validation and service-URL building with the per-request values doFilter
 * computes.
 */
package cn.com.sylarix.cas.filter;

import com.itrus.picc.ca.verify.VerifyHelper;
import com.sylarix.dmsdriver.service.server.DictAPIService;

import edu.yale.its.tp.cas.client.ProxyTicketValidator;
import edu.yale.its.tp.cas.client.Util;
import edu.yale.its.tp.cas.client.filter.CASFilter;
import edu.yale.its.tp.cas.client.filter.CASFilterRequestWrapper;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.xml.sax.SAXException;

/**
 * 增加检测是否已经过滤过标识的CASFilter
 * 
 */
public class CustomCASFilter extends CASFilter {
	
	/**
	 * Request attribute set on the first pass, so a forwarded or included request that reaches
	 * this filter again is passed straight through.
	 */
	private static final String FILTER_TAG = "cn.com.sylarix.cas.filter";

	/**
	 * 配置在filter中的不需要进行认证检查的URI。用","分隔多个URI。
	 */
	private String []ignoreKeys;
	
	/**
	 * 不需要进行认证检查的URI的个数
	 */
	private int ignoreKeyCount;
	
	/** CAS登录url */
	private String casLogin;
	/** CAS验证url */
	private String casValidate;
	/**
	 * Whitespace-separated list of accepted top-level proxies; when it is null, every proxied
	 * ticket is rejected in getAuthenticatedUser.
	 */
	private String casAuthorizedProxy;
	private String casServiceUrl;
	/**
	 * Appended as renew to the login redirect when non-empty, and parsed with Boolean.valueOf for
	 * ticket validation.
	 */
	private String casRenew;
	private String casServerName;
	/** 是否包装请求 */
	private boolean wrapRequest;

	/**
	 * 标记是否有请求用过majorCasServer的地址，下一个请求重新读取casserverUrl
	 */
	private static boolean undwrtBeenHere = false;
	
	/**
	 * Shared by all instances and threads; doFilter reloads it from the dictionary service while
	 * it is empty or after an undwrt request has swapped servers.
	 */
	private static String casserverUrl = "";
	
	/**
	 * 进行内部调用的CAS地址
	 */
	private static String casserverIntUrl = "";
	
	/**
	 * Initialize the filter.
	 * 初始化函数，装载配置参数
	 * @param filterConfig The filterConfig object passed by the container
	 */
	public void init ( FilterConfig filterConfig ) {
		String ignoreKey = filterConfig.getInitParameter("ignoreKey");
		if(ignoreKey != null){
			// Entries are not trimmed, so "a, b" yields " b", which equals no request URI.
			ignoreKeys  = ignoreKey.split(",");
		}else{
			ignoreKeys = new String[]{};
		}
		
		ignoreKeyCount = ignoreKeys.length;

		casLogin = filterConfig.getInitParameter("edu.yale.its.tp.cas.client.filter.loginUrl");

		casValidate = filterConfig.getInitParameter("edu.yale.its.tp.cas.client.filter.validateUrl");

		casServiceUrl = filterConfig.getInitParameter("edu.yale.its.tp.cas.client.filter.serviceUrl");

		casAuthorizedProxy = filterConfig.getInitParameter("edu.yale.its.tp.cas.client.filter.authorizedProxy");

		casRenew = filterConfig.getInitParameter("edu.yale.its.tp.cas.client.filter.renew");

		casServerName = filterConfig.getInitParameter("edu.yale.its.tp.cas.client.filter.serverName");

		wrapRequest = Boolean.valueOf(filterConfig.getInitParameter("edu.yale.its.tp.cas.client.filter.wrapRequest"));
	}
	
	/**
	 * Invokes a SOAP operation through Apache Axis: the endpoint URL doubles as the operation's
	 * namespace, par gives the positional arguments, and any failure is printed and then rethrown.
	 */
	public Object webClientCall(String netUrl,String funEnName,Object[] par) throws Exception{
		Object obj = null;
		try{
			Service  service = new Service();
			Call     call    = (Call) service.createCall();
			QName     qn       = new QName(netUrl, funEnName);
			call.setOperationName(qn);
			call.setTargetEndpointAddress( new URL(netUrl) );
			obj = call.invoke(par);
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
			
		return obj;
	}
	
	/**
	 * Returns the text between the first occurrence of tag and its closing form, made by replacing
	 * the leading character with "</", e.g. "<EMPLOYEECODE>" gives "</EMPLOYEECODE>". With no
	 * opening tag the result is "", and a missing closing tag makes substring throw.
	 */
	private String getTagValue(String requestMessage, String tag)
	{
		String tagValue = "";
		int beginIndex = requestMessage.indexOf(tag);
		int endIndex =-1;
		if (beginIndex >= 0)
		{
			String endTag = "</"+tag.substring(1);
			endIndex = requestMessage.indexOf(endTag);
			tagValue = requestMessage.substring(beginIndex+tag.length(),endIndex);
			// CR, LF and tab characters are removed anywhere in the value, not only at the ends.
			tagValue = tagValue.replaceAll("\r","");
			tagValue = tagValue.replaceAll("\n","");
			tagValue = tagValue.replaceAll("\t", "");
			tagValue = tagValue.trim();
		}
		return tagValue;
	}
	
	/**
	 * Filter the request.
	 * 过滤函数，根据ticket自动进行认证检查。未认证的抓回认证页面。认为认证之后在session中加入认证信息
	 * @param req 请求包
	 * @param res 应答包
	 * @param chain 过滤链
	 * @exception IOException
	 * @exception ServletException
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		
		String systemCode = req.getParameter("systemCode");
		String userCode = req.getParameter("userCode");
		
		// UserCode holds the code derived from identity or a signature and is separate from the
		// userCode request parameter.
		String netUrl="",funEnName="",UserCode = "";		
		/* 本次请求的CAS地址、登录和验证url及服务器名，各请求互不影响 */
		String casserverUrl = null, casserverIntUrl = null, casLogin = this.casLogin, casValidate, casServerName;
		
		try{
			// Reloads when the cache is empty or when the previous undwrt request set
			// undwrtBeenHere, so the request after an undwrt one goes back to the casServer entry.
			if("".equals(CustomCASFilter.casserverUrl) || CustomCASFilter.casserverUrl == null || undwrtBeenHere)
            {
                 CustomCASFilter.casserverUrl = DictAPIService.getUrlByCode("casServer");
                 CustomCASFilter.casserverIntUrl = DictAPIService.getUrlByCode("casServer");
               undwrtBeenHere = false;
             }
			// Copies into locals so per-request changes, such as the majorCasServer swap, leave
			// the shared cache alone.
			casserverUrl = CustomCASFilter.casserverUrl;
			casserverIntUrl = CustomCASFilter.casserverIntUrl;
			
			// The default login URL ends with "?" and the branches below end with "&", so
			// "service=" can be appended directly in the redirect.
			casLogin = casserverUrl + "/login?";
			String identity = req.getParameter("identity");
			String appid = req.getParameter("appid");
			// appid, toSign and Signature come from parameters or, when absent, from request
			// attributes.
			if(appid == null){
				appid = (String)req.getAttribute("appid");
			}
			String toSign = req.getParameter("toSign");
			if(toSign == null){
				toSign = (String)req.getAttribute("toSign");
			}
			String Signature = req.getParameter("Signature");
			if(Signature == null){
				Signature = (String)req.getAttribute("Signature");
			}
			// identity takes priority over a signed login. It is passed through
			// SecurityRsa.decipheringPubRsa and encryptPubRsa, wrapped by XmlUtility.createXml as
			// an IDENTITY element under SYSNET, and sent with leading argument 1 to the
			// crossSaleSSO execute operation. After decipheringPubRsa, the reply's EMPLOYEECODE
			// becomes UserCode in the login URL.
			if(identity != null && !"".equals(identity) ){
				netUrl=DictAPIService.getUrlByCode("crossSaleSSO");
				funEnName = "execute";
				HashMap cxmlMap = new HashMap();
				identity = SecurityRsa.decipheringPubRsa(identity);
				identity = SecurityRsa.encryptPubRsa(identity);
				cxmlMap.put("identity", identity);
				String cxml = XmlUtility.createXml(cxmlMap);
				Object[] fpar={1,cxml};
				String userXml = (String)webClientCall(netUrl, funEnName, fpar);
				userXml = SecurityRsa.decipheringPubRsa(userXml);
				UserCode = getTagValue(userXml,"<EMPLOYEECODE>");
				casLogin = casserverUrl + "/login?UserCode="+UserCode+"&";
			}else if(toSign != null && !"".equals(toSign) && Signature != null && !"".equals(Signature) ){
				VerifyHelper verifyHelper = new VerifyHelper();
				String[] appAccount = verifyHelper.loginVerify(appid,toSign,Signature);
				if(appAccount.length>0){
					for(int i=0;i<appAccount.length;i++){
						UserCode = appAccount[0];
						casLogin = casserverUrl + "/login?UserCode="+UserCode+"&";				
					}
					
				}
				
			}else{
				// ssoRequester=undwrt, in any letter case, points this request at majorCasServer
				// and flags the shared cache for reload on the next request.
				String ssoRequester = req.getParameter("ssoRequester");
				if(ssoRequester!=null&&"undwrt".equalsIgnoreCase(ssoRequester)){
				    casserverUrl = DictAPIService.getUrlByCode("majorCasServer");
                    casserverIntUrl = DictAPIService.getUrlByCode("majorCasServer");
				    undwrtBeenHere = true;
				}
				casLogin = casserverUrl + "/login?";
			}

			// jssalesportal overrides every branch above: comCode is saved in the session as
			// ZBCDComCode, and the login URL carries the userCode parameter as given, which
			// becomes the text "null" when absent.
			if( "jssalesportal".equals(systemCode) ){
				//江苏省销售平台跳转的时候，会传入机构号，这边记录进session
				String ZBCDComCode = req.getParameter("comCode");
				if( ZBCDComCode != null && !ZBCDComCode.equals("") ){
					HttpServletRequest request=(HttpServletRequest)req;   		//得到request 
					HttpSession session = request.getSession();
					if(session!=null){
						session.setAttribute("ZBCDComCode", ZBCDComCode)	;
					}
				}
				
				casLogin = casserverUrl + "/login?UserCode="+userCode+"&";
				System.out.println("jssalesportal地址"+casLogin);
			}
		}catch(Exception e){
			// Any failure above, including a missing closing tag in the SOAP reply, is only
			// printed. The request continues with the values assigned so far, and casLogin keeps
			// the configured loginUrl if the failure comes before it is reassigned.
			e.printStackTrace();
		}
		// Validation uses the internal address, while the login redirect uses the external one.
		casValidate = casserverIntUrl + "/serviceValidate";
		// The service host comes from this request rather than the configured serverName, e.g.
		// server name portal and port 8080 give "portal:8080".
		casServerName = req.getServerName() + ":" + req.getServerPort();
		
		// Set on each call, so every request is wrapped in CASFilterRequestWrapper whatever the
		// init parameter says.
		wrapRequest = true;
		if (!(res instanceof HttpServletResponse) || !(req instanceof HttpServletRequest)) {
			chain.doFilter(req, res);
			return;
		} else {
			/* 检测是否已经被过滤过 */
			if(req.getAttribute(FILTER_TAG) != null){
				chain.doFilter(req, res);
				return;
			}
			req.setAttribute(FILTER_TAG, "true");
			HttpServletRequest httpRequest = (HttpServletRequest) req;
			boolean flag = true;
			if(flag){
				//验证是否需要进行认证检查
				String uri = httpRequest.getRequestURI();
				if(uri == null){
					uri = "";
				}
	    		// An ignored URI must equal getRequestURI apart from letter case; prefixes are not
	    		// matched.
	    		for(int i=0;i<ignoreKeyCount;i++){
	    			
	    			if(ignoreKeys[i].equalsIgnoreCase(uri)){
	    				flag = false;
	    				break;
	    			}
	    		}
			}
			
			
			if(!flag){
				chain.doFilter(req, res);
				return;
			}
			//认证检查
			if (wrapRequest) {
				httpRequest = new CASFilterRequestWrapper(httpRequest);
			}

			// A user already stored in the session lets the request through without a ticket.
			HttpSession session = httpRequest.getSession();

			/* first, see if they've been here before and is authenticated */
			if (session != null && session.getAttribute("edu.yale.its.tp.cas.client.filter.user") != null) {
				chain.doFilter(httpRequest, res);
				return;
			}

			// Without a ticket the user is redirected to login, e.g. casLogin
			// "<server>/login?UserCode=E01&" becomes "<server>/login?UserCode=E01&service=<encoded
			// service>", plus "&renew=" and casRenew when it is configured.
			String ticket = httpRequest.getParameter("ticket");

			/* second, if they have no ticket, redirect to login page */
			if (ticket == null || ticket.equals("")) {
				if (casLogin == null) throw new ServletException("When CASFilter protects pages that do " + "not receive a 'ticket' parameter, it needs a " + "edu.yale.its.tp.cas.client.filter.loginUrl " + "filter parameter");

				((HttpServletResponse) res).sendRedirect(casLogin + "service=" + getService(httpRequest, casServerName) + ((casRenew != null && !casRenew.equals("")) ? "&renew=" + casRenew : ""));
				return;
			} else {
				/* otherwise, has a ticket, let's go validate it */
				String user = getAuthenticatedUser(httpRequest, casValidate, casServerName);

				/* if no user back from getAuthenticatedUser(), then error */
				if (user == null) throw new ServletException("Unexpected CAS authentication error");

				/* valid ticket and got a user */
				if (session != null) session.setAttribute("edu.yale.its.tp.cas.client.filter.user", user);
				// The user is stored under the same session key checked above, so later requests
				// skip validation.
				chain.doFilter(httpRequest, res);
				return;
			}
		}
	}

	/**
	 * Filter exit point.
	 * 结束函数
	 */
	public void destroy () {
	}

	/**
	 * 对于加入认证标识的请求，抽取出票据，发送CAS验证服务请求。检查验证结果，并抽取出用户名称信息返回
	 */
	private String getAuthenticatedUser (HttpServletRequest request, String casValidate, String casServerName) throws ServletException {
		// Validates the ticket against casValidate for the same service URL used at login. A
		// failed validation, a proxied ticket whose first proxy is not authorised, or a parse or
		// I/O error each surface as ServletException.
		try {
			/* get a CAS ticket object from this request */
			ProxyTicketValidator pv = new ProxyTicketValidator();
			pv.setCasValidateUrl(casValidate);
			pv.setServiceTicket(request.getParameter("ticket"));
			pv.setService(getService(request, casServerName));
			pv.setRenew(Boolean.valueOf(casRenew).booleanValue());
			pv.validate();

			/* if valid ticket, return user name */
			if (pv.isAuthenticationSuccesful() == false) throw new ServletException("CAS authentication error: " + pv.getErrorCode() + ": " + pv.getErrorMessage());
            

			// Only the first proxy in the list is compared, against each token of
			// casAuthorizedProxy.
			if (pv.getProxyList().size() != 0) {
				if (this.casAuthorizedProxy == null) throw new ServletException("this page does not accept proxied tickets");

				boolean authorized = false;
				String proxy = (String) pv.getProxyList().get(0);
				StringTokenizer casProxies = new StringTokenizer(this.casAuthorizedProxy);
				
				while (casProxies.hasMoreTokens()) {
					if (proxy.equals(casProxies.nextToken())) {
						authorized = true;
						break;
					}
				}

				if (!authorized) throw new ServletException("unauthorized top-level proxy: '" + pv.getProxyList().get(0) + "'");
			}

			return pv.getUser();
		} catch (SAXException ex) {
			throw new ServletException(ex);
		} catch (ParserConfigurationException ex) {
			throw new ServletException(ex);
		} catch (IOException ex) {
			throw new ServletException(ex);
		}
	}

	/**
	 * programmatically compute this service's URL. Prefers the configured
	 * serviceUrl, otherwise uses the configured serverName
	 * 计算出本代理的URL
	 * @param request
	 *            the HTTP request object
	 * @param casServerName 本次请求的服务器名
	 */
	private String getService (HttpServletRequest request, String casServerName) throws ServletException {
		/* one of serviceUrl or serverName must be configured */
		if (casServerName == null && casServiceUrl == null) throw new ServletException("need one of the following configuration parameters: " + "edu.yale.its.tp.cas.client.filter.serviceUrl or " + "edu.yale.its.tp.cas.client.filter.serverName");

		// A configured serviceUrl takes precedence and is URL-encoded with the platform default
		// charset; otherwise Util.getService builds the URL from the request and the server name
		// passed in.
		if (casServiceUrl != null) return URLEncoder.encode(casServiceUrl);

		return Util.getService(request, casServerName);
	}
}

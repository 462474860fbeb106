/*
 * Wraps a standard FacesServlet, passes init, config, info and destroy straight through to it, and
 * adds recovery around request handling. When the wrapped servlet throws, service looks at the
 * HTTP session. A root cause of CannotFindHelpSetException redirects to a help-unavailable page.
 * Other failures clean the session, store the exception and redirect to the context root, and a
 * counter in the session stops this after three tries with a 500 error. Requests without a session
 * only get a 500, and only while the response is still open.
 */
package com.sun.tta.confmgr.faces;

import com.sun.tta.confmgr.DebugHelper;
import com.sun.web.ui.util.CannotFindHelpSetException;

import java.io.IOException;

import javax.faces.webapp.FacesServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomFacesServlet implements Servlet {

	private static Log log = LogFactory.getLog(CustomFacesServlet.class);

	/**
	 * Every servlet call goes to this one delegate instance, so init must reach it before service
	 * is used.
	 */
	private final Servlet SERVLET = new FacesServlet();
 
	public CustomFacesServlet() {
	}

	public void service(ServletRequest request, ServletResponse response)
			throws ServletException, IOException {
		
		HttpSession session = null;
		try {
			// Any exception from the faces lifecycle, checked or runtime, is caught below instead
			// of reaching the container.
			SERVLET.service(request, response);
		} catch (Exception e) {
			// getSession(false) means no new session is made; with no session, the error is
			// logged and an error status is sent if the response is not yet committed.
			session = ((HttpServletRequest) request).getSession(false);
			// Failures that DebugHelper reports as a lost backend session are not logged here; all
			// other failures are logged with their stack trace.
			if(!DebugHelper.isBackendSessionLost(e)) {
				if (log.isErrorEnabled()) {
	                log.error("Backend session not lost:  Exception: ", e);
	            }
			}
			if (session != null) {
				// find the root cause
				Throwable cause = e;
				// Follows getCause down to the innermost throwable, so a
				// CannotFindHelpSetException wrapped in a FacesException inside a ServletException
				// is still found.
				while (cause.getCause() != null) {
					cause = cause.getCause();
				}
				// redirect on help exception
				if (cause instanceof CannotFindHelpSetException) {
					StringBuffer redirectedUrl = new StringBuffer();
					redirectedUrl.append(request.getScheme());
					redirectedUrl.append("://");
					redirectedUrl.append(request.getServerName());
					redirectedUrl.append(":");
					redirectedUrl.append(request.getServerPort());
					redirectedUrl.append(((HttpServletRequest) request).getContextPath());
					redirectedUrl.append("/");
					redirectedUrl.append("faces/com_sun_web_ui/help/help_unavailable.jsp");
					log.error("new request uri == " + redirectedUrl);
					((HttpServletResponse) response).sendRedirect(
							((HttpServletResponse) response).encodeRedirectURL(
									redirectedUrl.toString()));						
				}
				// count repeated exceptions to avoid a redirect loop
				else {
					// The counter lives in the session, so it counts failures across requests of
					// the same user. A missing counter counts as 0. Failures seeing 0, 1 and 2
					// redirect and store 1, 2 and 3, and the fourth failure sees 3 and gets the
					// error status.
					Integer exceptionCount = (Integer) session.getAttribute("ExceptionCounter");
					if (exceptionCount == null) {
						exceptionCount = new Integer(0);
					}
					if (exceptionCount.intValue() < 3) {
						Context.cleanSession(session);
						session.setAttribute("ExceptionCounter",
								new Integer(exceptionCount.intValue() + 1));
						// The exception is kept under the Exception class name, which is the same
						// key Authentication.isSessionActive removes when the remote session is
						// gone.
						session.setAttribute(Exception.class.getName(), e);
						StringBuffer redirectedUrl = new StringBuffer();
						redirectedUrl.append(request.getScheme());
						redirectedUrl.append("://");
						redirectedUrl.append(request.getServerName());
						redirectedUrl.append(":");
						redirectedUrl.append(request.getServerPort());
						// This URL has no path after the context, so the browser lands on the
						// application's root page.
						redirectedUrl.append(((HttpServletRequest) request).getContextPath());
						((HttpServletResponse) response).sendRedirect(
								((HttpServletResponse) response).encodeRedirectURL(
										redirectedUrl.toString()));
					} else {
						Context.cleanSession(session);
						log.error("Possible Exception Loop - Bailing Out Hard", e);
						((HttpServletResponse) response).sendError(
								HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
								"Possible Exception Loop - Bailing Out Hard");
					} 
				}
			} else {
				log.error("Request failed without a session", e);
				if (!response.isCommitted()) {
					((HttpServletResponse) response).sendError(
							HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
		}
	}

	public void init(ServletConfig config) throws ServletException {
		SERVLET.init(config);
	}

	public ServletConfig getServletConfig() {
		return SERVLET.getServletConfig();
	}

	public String getServletInfo() {
		return SERVLET.getServletInfo();
	}

	public void destroy() {
		SERVLET.destroy();
	}
}

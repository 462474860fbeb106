/*
 * Servlet filter that lets a request through when its path inside the context matches an
 * accept-always pattern, or when the session holds an active Authentication object. Any other
 * request is redirected to the configured reject page. init reads the patterns and the reject page
 * from filter init parameters into mAcceptSet and msRejectPage, which doFilter reads on every
 * request, and destroy drops the pattern set and the config. Patterns are a lone *, a prefix
 * ending in *, or an exact path, all compared ignoring case.
 */
package com.sun.tta.confmgr;

import com.sun.tta.confmgr.model.Authentication;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionFilter implements Filter {
    
    private static Log log = LogFactory.getLog(SessionFilter.class);

    public static final String REJECT_PAGE = "reject-page";
    public static final String ACCEPT_ALWAYS = "accept-always";

    public static final String WILD_CARD = "*";
    
    private FilterConfig mFilterConfig = null;

    /** URLs which are accepted without authentication */
    private HashSet mAcceptSet = null;
    
    /** Redirection location, taken from the reject-page init parameter */
    private String msRejectPage = null;
    
    /** Current context name. */
    private String msContextName = null;

    protected void setFilterConfig(FilterConfig config) {
        mFilterConfig = config;
    }

    protected FilterConfig getFilterConfig() {
        return mFilterConfig;
    }

    public void destroy() {
        setFilterConfig(null);
        if (mAcceptSet != null) {
            mAcceptSet.clear();
            mAcceptSet = null;
        }
    }

    /**
     * The accept-always value holds one pattern per line, each trimmed. The reject page is added
     * to the same set, so a request for it passes without a session instead of being redirected
     * again.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        String acceptPattern = null;

        setFilterConfig(filterConfig);

        acceptPattern = filterConfig.getInitParameter(ACCEPT_ALWAYS);
        mAcceptSet = new HashSet();
        if ((acceptPattern != null) && (acceptPattern.length() != 0)) {
            StringTokenizer strtok = new StringTokenizer(acceptPattern, "\n");
            while (strtok.hasMoreTokens()) {
                acceptPattern = strtok.nextToken().trim();
                mAcceptSet.add(acceptPattern);
            }
        }
        
        msRejectPage = filterConfig.getInitParameter(REJECT_PAGE).trim();
        mAcceptSet.add(msRejectPage);
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpReq = (HttpServletRequest) request;
        HttpServletResponse httpResp = (HttpServletResponse) response;

        try {
            if (log.isTraceEnabled()) {
                log.trace("Request: " + request.getScheme()+"://"+request.getServerName()+":"+request.getServerPort()+httpReq.getRequestURI());
            }
            
            // Accepted patterns pass first, with no session check. Otherwise the session decides,
            // except that a request for the context root itself is always redirected, even when
            // logged in. For example, /app and /app/ under context /app both strip to app.
            if (isMatch(httpReq, mAcceptSet)) {
                chain.doFilter(httpReq, httpResp);
            } else if (!httpReq.getContextPath().replace("/", "").equals(httpReq.getRequestURI().replace("/", ""))
                    && isAuthenticated(httpReq)) {
                chain.doFilter(httpReq, httpResp);
            } else {
                StringBuilder strURL = new StringBuilder();
                // The reject page is relative to the context, so with context /app and reject page
                // /login.jsp, a request with query a=1 is sent to /app/login.jsp?a=1.
                // encodeRedirectURL may add the session id when cookies are off.
                strURL.append(httpReq.getContextPath()).append(msRejectPage);

                String query = httpReq.getQueryString();
                if (query != null) {
                    strURL.append("?").append(query);
                }

                String encodedURL = httpResp.encodeRedirectURL(strURL.toString());
                httpResp.sendRedirect(encodedURL);
            }
        } catch (Exception e) {
            // Every failure is logged. IOException and ServletException are then rethrown
            // unchanged, and any other exception is wrapped in a ServletException, since these are
            // the only checked types doFilter may throw.
            if (log.isErrorEnabled()) {
                log.error("Exception:", e);
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof ServletException) {
                throw (ServletException) e;
            }
            throw new ServletException(e);
        }
    }

    /**
     * Requires an existing session, since getSession(false) creates none, holding an
     * Authentication under its class name. The final answer comes from that object's
     * isSessionActive.
     */
    private boolean isAuthenticated(HttpServletRequest httpReq) {
        HttpSession session = httpReq.getSession(false);
        if (session == null) {
            return false;
        }
        
        Authentication objSession = (Authentication)session.getAttribute(Authentication.class.getName());
        if (objSession == null) {
            return false;
        }
        
        return objSession.isSessionActive(httpReq);
    }
    
    /**
     * Matches the request path relative to the context against each pattern and returns at the
     * first hit, scanning in the HashSet's order.
     */
    private boolean isMatch(HttpServletRequest httpReq, HashSet pattern) {
        String requestUri = httpReq.getRequestURI();
        String contextPath = httpReq.getContextPath();
        String mapping = null;

        // An empty context path, meaning the root webapp, maps the whole request URI.
        if (contextPath != null) {
            if (requestUri.startsWith(contextPath)) {
                mapping = requestUri.substring(contextPath.length());
            }
            // process the URI w.r.t the URIs listed in the Accept Set.
            Iterator iter = pattern.iterator();
            while (iter.hasNext()) {
                String patternStr = (String) iter.next();
                boolean matchfound = false;

                if (patternStr.equals(WILD_CARD)) {
                    // wild-card
                    return true;
                } else if (mapping.equals("/")) {
                    // if the current resource is context root '/'
                    return false;
                } else if (patternStr.endsWith(WILD_CARD)) {
                    // partial or complete pattern matching with wildcard (*) extensions
                    matchfound = patternStr.regionMatches(true, 0, mapping, 0, patternStr.length() - 1);
                } else {
                    // pattern and mapping are exact matches
                    matchfound = patternStr.equalsIgnoreCase(mapping);
                }
                if (matchfound) {
                    return true;
                }
            }
    
            // Access to this resource is not permitted
            return false;
        } else {
            return false;
        }
    }
}

package com.jalnotor.tta.soap.client.servlets;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards /appLaunch/<target>?<query> to appLaunch.jsp, passing the target in the parameter named
 * by the "action" init parameter.
 */
public class AppLaunch extends HttpServlet {
	public String action;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// name of the request parameter that carries the launch target
		action = getInitParameter("action");
	}

	public void service(HttpServletRequest req, 
                        HttpServletResponse res)
		throws IOException, ServletException {
		StringBuilder buffer = new StringBuilder();
			 
		// Build the application launch url 
		buffer.append("/applicationLaunch/appLaunch.jsp");	
		String pathInfo = req.getPathInfo();
		// With no path info the target becomes the empty string.
		if (pathInfo == null) { pathInfo = "/"; }
		// STRIP OF THE LEADING SLASH FROM THE PATH INFO...
		String launchURL = URLEncoder.encode(pathInfo.substring(1));
		buffer.append("?");
		buffer.append(action);
		buffer.append("=");
		buffer.append(launchURL);

		// append the query String
		String queryString = req.getQueryString();
		if (queryString != null) {
			// The original query is appended after the action parameter without being re-encoded.
			buffer.append("&");
			buffer.append(queryString);
		}
		getServletContext().getRequestDispatcher(
			res.encodeURL(buffer.toString())).forward(req,res);
	}
}

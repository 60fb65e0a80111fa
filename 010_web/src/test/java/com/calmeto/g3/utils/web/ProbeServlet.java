package com.calmeto.g3.utils.web;

import com.calmeto.g3.utils.common.ThreadContextUtils;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers with the parameters q and b and the thread context id of the request thread ("none").
 */
public class ProbeServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("text/plain; charset=UTF-8");
		String tc = ThreadContextUtils.contextInitialized() ? ThreadContextUtils.getContext().getThreadUID() : "none";
		resp.getWriter().write("q=" + req.getParameter("q") + ";b=" + req.getParameter("b") + ";tc=" + tc);
	}
}

/*
 * Servlet filter that records the application as touched by perf-test traffic before passing each
 * request on. The marker is field-injected, so the filter must be created as a Spring bean for it
 * to be set.
 */
package cn.com.belrezo.perftest.autoconfigure.filter;

import cn.com.belrezo.perftest.autoconfigure.core.NewPerfTestFootMarker;
import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

import java.io.IOException;

import javax.annotation.Resource;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class PerfTestFootFilter implements Filter {

	@Resource
	private NewPerfTestFootMarker newPerfTestFootMarker;

	@Override
	public void init(FilterConfig filterConfig) {
		//NOTHING TODO
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (PerfTestUtils.isPerfTestEnv()) {
			newPerfTestFootMarker.markApp();
		}
		// The chain always continues, whether or not the app was marked.
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
		//NOTHING TODO
	}

}

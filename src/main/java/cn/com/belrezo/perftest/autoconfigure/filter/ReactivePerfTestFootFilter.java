/*
 * On each request, calls markApp on the injected marker when PerfTestUtils reports a perf-test
 * environment, then always passes the exchange to the rest of the chain, whatever the check
 * returned.
 */
package cn.com.belrezo.perftest.autoconfigure.filter;

import cn.com.belrezo.perftest.autoconfigure.core.NewPerfTestFootMarker;
import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

import javax.annotation.Resource;

import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

public class ReactivePerfTestFootFilter implements WebFilter {

	@Resource
	private NewPerfTestFootMarker newPerfTestFootMarker;

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
		if (PerfTestUtils.isPerfTestEnv()) {
			newPerfTestFootMarker.markApp();
		}
		return chain.filter(exchange);
	}

}

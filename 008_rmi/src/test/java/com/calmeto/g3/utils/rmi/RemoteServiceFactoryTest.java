/*
 * Runs an embedded Tomcat that exports DemoService, points the mock config repository at it, and
 * calls the service through RemoteServiceFactory over both protocols. The class setup writes
 * configmock.properties and sets mockconfig before init, so the factory reads the test server's
 * URL. The two proxies are then shared by every test.
 */
package com.calmeto.g3.utils.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.common.exception.YeepayBizException;
import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;
import com.calmeto.g3.utils.common.quota.QuotaIsFullException;
import com.calmeto.g3.utils.common.quota.QuotaManager;
import com.calmeto.g3.utils.common.threadcontext.ThreadContextType;
import com.calmeto.g3.utils.rmi.demo.DemoBizException;
import com.calmeto.g3.utils.rmi.demo.DemoService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Remote calls with the mock config repository: the package exporters in an embedded Tomcat, called
 * through RemoteServiceFactory over Hessian and HttpInvoker.
 */
public class RemoteServiceFactoryTest {

	private static RmiTestServer server;

	private static DemoService hessian;

	private static DemoService httpInvoker;

	@BeforeClass
	public static void start() throws Exception {
		server = new RmiTestServer("/app");
		// Maps the demo package to the server's /app base URL under config_remoteservice.
		RmiTestServer.writeResource("devcfg/configmock.properties",
				"$config_remoteservice\ncom.calmeto.g3.utils.rmi.demo=" + server.baseUrl("/app") + "\n");
		System.setProperty("mockconfig", "true");
		RemoteServiceFactory.init();
		hessian = RemoteServiceFactory.getService(DemoService.class);
		// getService without a protocol gives the Hessian proxy, as the /hessian/ paths asserted
		// below show.
		httpInvoker = RemoteServiceFactory.getService(RemotingProtocol.HTTPINVOKER, DemoService.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void callsExportedServiceWithCallersThreadUid() {
		ThreadContextUtils.initContext("uid-1", ThreadContextType.WEB);
		try {
			// Each URI is /app, then the servlet mapping, then the interface's simple name, which
			// ServicePackageExporter uses as the service name.
			assertEquals("a@/app/hessian/DemoService#uid-1", hessian.hello("a"));
			assertEquals("b@/app/httpinvoke/DemoService#uid-1", httpInvoker.hello("b"));
		} finally {
			ThreadContextUtils.clearContext();
		}
	}

	@Test
	public void exceptionsAreMapped() {
		try {
			hessian.fail("E01");
			fail();
		} catch (DemoBizException e) {
			assertEquals("E01", e.getDefineCode());
			assertEquals("failed E01", e.getMessage());
		}
		try {
			// Over HttpInvoker the exception is caught as YeepayBizException, while
			// getRealClassName still names DemoBizException.
			httpInvoker.fail("E02");
			fail();
		} catch (YeepayBizException e) {
			assertEquals("E02", e.getDefineCode());
			assertEquals(DemoBizException.class.getName(), e.getRealClassName());
		}
		// any other exception arrives as a YeepayRuntimeException naming the real class
		for (DemoService service : new DemoService[] { hessian, httpInvoker }) {
			try {
				service.fail(null);
				fail();
			} catch (YeepayRuntimeException e) {
				assertEquals(YeepayRuntimeException.class, e.getClass());
				assertEquals(IllegalStateException.class.getName(), e.getRealClassName());
			}
		}
	}

	@Test
	public void quotaLimitsConcurrentCalls() throws Exception {
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			Future<String> first = pool.submit(() -> hessian.slow(1500));
			// This must equal the key the client uses for slow, or the loop below never ends.
			String key = DemoService.class.getName() + "_slow_long_[null]";
			// Waits until the first call holds the single permit, so the next call is certain to
			// find the quota full.
			while (QuotaManager.instance().getQuotaBean(key, 1).getSemaphore().availablePermits() > 0) {
				Thread.sleep(10);
			}
			try {
				// The 1500 ms call still holds the only permit, so this call is refused.
				hessian.slow(0);
				fail();
			} catch (QuotaIsFullException e) {
			}
			assertEquals("done", first.get());
			assertEquals("released after the call", "done", hessian.slow(0));
		} finally {
			pool.shutdown();
		}
	}

	@Test
	public void cachedMethodAnswersFromCacheUntilEvicted() {
		// Trace: the first count("k") runs on the server and the counter becomes 1. The second
		// call is answered from the cache, still 1. "other" has its own key. reset evicts k and
		// sets the server counter to 10, so the next call runs again and merges to 11.
		assertEquals(1, hessian.count("k"));
		assertEquals(1, hessian.count("k"));
		assertEquals(1, hessian.count("other"));
		hessian.reset("k", 10);
		assertEquals(11, hessian.count("k"));
	}
}

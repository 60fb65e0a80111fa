/*
 * Tests the ZooKeeper-backed configuration repository against an in-process Curator TestingServer.
 * setUp starts the server and writes seed entries under a "default" and a "myapp" namespace. It
 * then takes the repository singleton and calls init, so the first load sees every seeded entry.
 * All tests share that one server and repository, and changes made by one test stay visible to the
 * tests that run after it. The tests check that myapp entries win over default ones, that
 * published changes reach watchers and listeners, that refreshConfig reloads, and that changes for
 * unloaded types are delivered.
 */
package com.calmeto.g3.utils.config;

import static com.calmeto.g3.utils.config.ZkTestSupport.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calmeto.g3.utils.config.aspect.ConfigHandler;
import com.calmeto.g3.utils.config.callback.ConfigCallback;
import com.calmeto.g3.utils.config.impl.ZookeeperConfigRepository;
import com.calmeto.g3.utils.config.zookeeper.ZkUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ZooKeeper repository (namespace "myapp" in runtimecfg/yeepay-config.properties).
 */
public class ZookeeperConfigRepositoryTest {

	/**
	 * Started once for the class and closed in tearDown; every test talks to this same server.
	 */
	private static TestingServer server;

	/**
	 * Shared singleton; no test removes the listeners or watches it adds.
	 */
	private static ZookeeperConfigRepository repository;

	@BeforeClass
	public static void setUp() throws Exception {
		// The server must be running before any entry is written.
		server = ZkTestSupport.startServer();
		// timeout exists only in the default namespace and carries the int type, so the tests
		// expect the number 30 back rather than a string.
		ZkTestSupport.write(config("default", "config_type_sys", "timeout", null, "int", "30"));
		ZkTestSupport.write(config("default", "config_type_sys", "name", null, null, "default-app"));
		// name and owner are written in both namespaces so the tests can check which value wins.
		ZkTestSupport.write(config("myapp", "config_type_sys", "name", null, null, "my-app"));
		ZkTestSupport.write(config("default", "config_type_sys", "owner", null, null, "default-owner"));
		ZkTestSupport.write(config("myapp", "config_type_sys", "owner", null, null, "my-owner"));
		// A map-typed entry whose XML value is expected back as a one-entry map keyed by the
		// entry's key attribute.
		ZkTestSupport.write(config("myapp", "config_remoteservice", "com.calmeto.g3.demo", "map", null,
				"<map><entry key=\"001\">http://127.0.0.1:8080/demo</entry></map>"));
		// init comes after every write so the initial load includes all seeds; entries written
		// later need a published change or refreshConfig.
		repository = ZookeeperConfigRepository.getInstance();
		repository.init();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Closed only after all tests, since they all share this server.
		server.close();
	}

	@Test
	public void loadsOwnNamespaceOverDefault() {
		ConfigParamGroup group = repository.getConfigGroup("config_type_sys");
		// The group holds the union of both namespaces: timeout comes from default only, while
		// name and owner exist in both.
		assertTrue(group.keys().containsAll(Arrays.asList("timeout", "name", "owner")));
		assertEquals(30, group.getConfig("timeout").getValue());
		// name is set in both namespaces, and the myapp value is expected, not default-app.
		assertEquals("my-app", repository.getConfig("config_type_sys", "name").getValue());
		// An unknown key yields null rather than an exception.
		assertNull(group.getConfig("absent"));
		assertEquals(Collections.singletonMap("001", "http://127.0.0.1:8080/demo"),
				repository.getConfig("config_remoteservice", "com.calmeto.g3.demo").getValue());
	}

	@Test
	public void changeThroughRootHandlerReachesWatcherAndListener() throws Exception {
		// Callbacks append to these lists while await polls them, and a copy-on-write list lets
		// both happen without locking.
		final List<Object> owners = new CopyOnWriteArrayList<Object>();
		final List<Object> notified = new CopyOnWriteArrayList<Object>();
		repository.addListener(new ConfigNotifyListener() {
			public void notifyConfig(Map<String, Map<String, Object>> updatedConfigs) {
				// Records the owner entry of config_type_sys from each update map.
				notified.add(updatedConfigs.get("config_type_sys").get("owner"));
			}
		});
		repository.watch("config_type_sys", "owner", new ConfigCallback<Object>() {
			public void run(Object data) {
				owners.add(data);
			}
		});
		// Waits until the watch has delivered the current value my-owner, so the change below is
		// published only once the watch is in place.
		ZkTestSupport.await(() -> owners.contains("my-owner"));

		// a default-namespace change does not replace the own namespace's value
		ZkTestSupport.publish(config("default", "config_type_sys", "owner", null, null, "ignored"));
		// The pause lets the ignored default-namespace change be delivered before the real one, so
		// assertFalse below would catch it if it leaked through.
		Thread.sleep(1000);
		ZkTestSupport.publish(config("myapp", "config_type_sys", "owner", null, null, "my-owner-2"));

		// Both paths must report the new value: the listener through its update map and the
		// watcher through its callback.
		ZkTestSupport.await(() -> notified.contains("my-owner-2") && owners.contains("my-owner-2"));
		assertEquals("my-owner-2", repository.getConfig("config_type_sys", "owner").getValue());
		// The default-namespace publish must never reach listeners as a value, because myapp also
		// defines owner.
		assertFalse(notified.contains("ignored"));
		// watching one key keeps the other keys of its type
		assertEquals(30, repository.getConfig("config_type_sys", "timeout").getValue());
	}

	@Test
	public void refreshReloadsWhenTheRootVersionMoved() throws Exception {
		// Written without a publish, so the loaded repository does not see extra until it reloads.
		ZkTestSupport.write(config("myapp", "config_type_sys", "extra", null, null, "x"));
		// an ignored change still moves the root version past the loaded one
		ZkTestSupport.publish(config("default", "config_type_sys", "name", null, null, "ignored"));
		// Confirms extra is still unseen before the explicit refresh.
		assertNull(repository.getConfigGroup("config_type_sys").getConfig("extra"));

		// The reload is expected because the root version moved past the loaded one, even though
		// the publish that moved it was for an ignored entry.
		repository.refreshConfig();
		assertEquals("x", repository.getConfig("config_type_sys", "extra").getValue());
		// After the reload, name still resolves to the myapp value, so the default-namespace
		// publish did not override it.
		assertEquals("my-app", repository.getConfig("config_type_sys", "name").getValue());
	}

	@Test
	public void rootChangesForATypeNotLoaded() throws Exception {
		final List<Object> notified = new CopyOnWriteArrayList<Object>();
		// This listener only records the config_type_new entry of each update, which may be null
		// for other updates.
		repository.addListener(updatedConfigs -> notified.add(updatedConfigs.get("config_type_new")));
		// an add for a type loaded nowhere yet
		ZkTestSupport.publish(config("myapp", "config_type_new", "k", null, null, "v"));
		// An add for a never-loaded type becomes readable through getConfig once it is delivered.
		ZkTestSupport.await(() -> "v".equals(repository.getConfig("config_type_new", "k").getValue()));

		// a delete for a type not loaded still reaches the listeners
		int before = notified.size();
		// The delete is sent through ZkUtils.setData with a handler rather than publish. The await
		// needs the notified count to grow past the count taken just before, even though
		// config_type_absent was never loaded.
		ConfigHandler handler = new ConfigHandler();
		handler.setConfig(config("myapp", "config_type_absent", "k", null, null, "v"));
		handler.setOperationType(ZkUtils.Watcher.EventType.DELETE);
		ZkUtils.setData(handler);
		ZkTestSupport.await(() -> notified.size() > before);
	}
}

/*
 * Checks the schema cache built by SchemaCacheFactory. A manager answers repeat loads from memory,
 * a new manager reads the disk copy, clear empties both layers, and unreadable disk files force a
 * refetch. fetches counts the server's requests for one path, which tells a cache hit from a
 * download. The last test feeds bad input to SchemaAdProvider's factory and expects
 * EmptyAdResponse.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welrenex.android.configuration.AdSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import welrenex.stub.StubAdServer;

/** The schema cache (memory, then disk, then the server) and the schema's error paths. */
@RunWith(RobolectricTestRunner.class)
public class SchemaCacheTest {

	/**
	 * Spec key "4" holds param K=v; the first test reads it back under AdSpec.VIDEO.
	 */
	private static final String SCHEMA = "{\"specs\":{\"4\":{\"params\":{\"K\":\"v\"},\"render\":{\"templateId\":\"video\"}}}}";

	private StubAdServer server;
	private ContextHolder di;
	private File disk;

	@Before
	public void setUp() {
		server = TestAds.start();
		di = new ContextHolder(RuntimeEnvironment.getApplication(), Executors.newCachedThreadPool());
		// disk is the cache directory: clear must leave it without entries, and the corruption
		// test rewrites its files.
		disk = new File(di.getDirectory("imd-cache"), "schema_cache_new");
	}

	@After
	public void tearDown() {
		TestAds.stop();
	}

	private int fetches(String path) {
		return Collections.frequency(server.requests(), "/" + path);
	}

	@Test
	public void secondLoadFromMemoryThenFromDiskAndClearEmptiesBoth() throws Exception {
		String url = TestAds.file("s.json", SCHEMA);
		SchemaCacheFactory.SchemaCacheManager first = SchemaCacheFactory.createSchemaCache(di);
		Map<AdSpec, ParsedAdSpec> schema = first.loadSchema(url);
		// The same map instance comes back, so the second call was served from memory.
		assertSame(schema, first.loadSchema(url));

		SchemaCacheFactory.SchemaCacheManager second = SchemaCacheFactory.createSchemaCache(di);
		Map<AdSpec, ParsedAdSpec> fromDisk = second.loadSchema(url);
		// A new manager starts with empty memory. A different map holding the same params, with
		// the fetch count still at 1, shows it came from disk.
		assertNotSame(schema, fromDisk);
		assertEquals("v", ((ParsedAdSpecEntry) fromDisk.get(AdSpec.VIDEO)).getParams().get("K"));
		assertEquals(1, fetches("s.json"));

		second.clear();
		assertEquals(0, disk.list().length);
		second.loadSchema(url);
		// After clear neither layer holds the schema, so the load goes back to the server: 2
		// fetches.
		assertEquals(2, fetches("s.json"));
	}

	@Test
	public void unreadableDiskEntryIsAMiss() throws Exception {
		String url = TestAds.file("s.json", SCHEMA);
		SchemaCacheFactory.createSchemaCache(di).loadSchema(url);
		for (File f : disk.listFiles()) {
			// Three arbitrary bytes replace every cached file so none can be parsed.
			Files.write(f.toPath(), new byte[] {1, 2, 3});
		}
		assertTrue(SchemaCacheFactory.createSchemaCache(di).loadSchema(url).containsKey(AdSpec.VIDEO));
		// The unreadable entry counted as a miss: the schema was downloaded a second time.
		assertEquals(2, fetches("s.json"));
	}

	@Test
	public void invalidSchemaOrMissingSpecIsNoFill() {
		// Truncated JSON, and a valid schema that has only spec 4 while the config asks for spec
		// 3.
		String[] urls = {TestAds.file("bad.json", "{\"specs\":"), TestAds.file("s.json", SCHEMA)};
		for (String url : urls) {
			AdConfig cfg = new AdConfig("house", "schema", 1, 1, 100, 100, "", 3, new ArrayList<Integer>(), url);
			// The provider takes a supplier of a supplier of the config; both levels return cfg.
			AdFactory factory = new SchemaAdProvider(di, () -> () -> cfg, di.getExecutor(),
					SchemaCacheFactory.createSchemaCache(di)).getAdFactory();
			assertTrue(factory.createAd(AdSpec.STATIC_INTERSTITIAL, new HashMap<String, String>()) instanceof EmptyAdResponse);
		}
	}

}

/*
 * Builds the schema cache: an in-memory layer limited to 500000 by a SizeEstimator, backed by a
 * serialized disk store limited to 2000000 under "imd-cache/schema_cache_new". Both layers are
 * wrapped in CacheAdapters and combined, memory first, into a CompositeCache. A LoadingCache then
 * fetches missing schemas by URL through UrlSchemaLoader. The returned SchemaCacheManager keeps
 * handles to the two adapters so that clear can empty both layers.
 */
package welrenex;

import com.welrenex.android.configuration.AdSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SchemaCacheFactory {
	
	private static final LogcatLogger log = LoggerFactory.getLogger(SchemaCacheFactory.class);

	public static SchemaCacheManager createSchemaCache(DeviceInfo deviceInfo) {
		List<SpecCache<String,Map<AdSpec,ParsedAdSpec>>> caches = new ArrayList<SpecCache<String,Map<AdSpec,ParsedAdSpec>>>();
		
		CacheLayer<String, Map<AdSpec,ParsedAdSpec>> diskLayer = new CacheLayer<String, Map<AdSpec,ParsedAdSpec>>(DiskCacheFactory.open(new File(deviceInfo.getDirectory("imd-cache"),"schema_cache_new"),2000000), new SerializingAdapter<Map<AdSpec,ParsedAdSpec>>(new ObjectSerializer()));
		MemoryCache<String, Map<AdSpec,ParsedAdSpec>> memoryCache = new MemoryCache<String, Map<AdSpec,ParsedAdSpec>>(new SizeEstimator(), 500000);
			
		CacheAdapter<String,Map<AdSpec,ParsedAdSpec>> memoryAdapter = new CacheAdapter<String,Map<AdSpec,ParsedAdSpec>>(new CacheLayer<String,Map<AdSpec,ParsedAdSpec>>(memoryCache, new CacheMarshaller<Map<AdSpec,ParsedAdSpec>>()));
		CacheAdapter<String,Map<AdSpec,ParsedAdSpec>> diskAdapter = new CacheAdapter<String,Map<AdSpec,ParsedAdSpec>>(new CacheLayer<String,Map<AdSpec,ParsedAdSpec>>(diskLayer, new CacheMarshaller<Map<AdSpec,ParsedAdSpec>>()));
		
		caches.add(memoryAdapter);
		caches.add(diskAdapter);
		
		// The layers are passed in the order they were added above: memory, then disk.
		CompositeCache<String, Map<AdSpec,ParsedAdSpec>> layeredCache = new CompositeCache<String, Map<AdSpec,ParsedAdSpec>>(caches,true);
		
		LoadingCache<String, Map<AdSpec,ParsedAdSpec>> urlCache = new LoadingCache<String, Map<AdSpec,ParsedAdSpec>>(new UrlSchemaLoader(), layeredCache, new MemoryCache<String, Map<AdSpec,ParsedAdSpec>>());
		
		// The manager gets the same adapter objects that are in the composite, so clearing them
		// empties the layers the LoadingCache reads from.
		return new SchemaCacheManager(urlCache, diskAdapter, memoryAdapter);
	}
	
	public static class SchemaCacheManager extends BaseCacheManager<String, Map<AdSpec,ParsedAdSpec>>{
		private final SpecCache<String, Map<AdSpec,ParsedAdSpec>> diskCache;
		private final SpecCache<String, Map<AdSpec,ParsedAdSpec>> memoryCache;
		
		public SchemaCacheManager(Loader<String, Map<AdSpec,ParsedAdSpec>> loader, SpecCache<String, Map<AdSpec,ParsedAdSpec>> diskCache, SpecCache<String, Map<AdSpec,ParsedAdSpec>> memoryCache) {
			super(loader);
			
			this.diskCache = diskCache;
			this.memoryCache = memoryCache;
		}
		
		/**
		 * Each layer is cleared on its own: a GdprException from the disk clear is logged, and the
		 * memory clear still runs.
		 */
		public void clear(){
			try {
				diskCache.clear();
			} catch (GdprException e) {
				log.error("ERROR",e);
			}
			try {
				memoryCache.clear();
			} catch (GdprException e) {
				log.error("ERROR",e);
			}
		}
		
	}

	
}

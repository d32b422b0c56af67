/*
 * A single-use loader that renders the parsed schema entry for one AdSpec. loadAd checks its state
 * and inputs, then looks the spec up in the parsed schema. It builds a RenderContext sized by the
 * entry's count, gets an engine from RenderEngineFactory, and returns the engine's render result.
 * The render callback forwards completion to the optional CompletionListener once.
 */
package welrenex;

import com.welrenex.android.configuration.AdSpec;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class SchemaAdLoader {
	
	private static final LogcatLogger log = LoggerFactory.getLogger(SchemaAdLoader.class);

	private final ExecutorService executor;
	private boolean loaded;
	private volatile Map<AdSpec, ParsedAdSpec> parsedSchema;
	private final CompletionListener listener;
	/**
	 * Filled from the constructor argument, and a null argument leaves it empty, so the engine
	 * always receives a map.
	 */
	private final Map<String, String> extraParams = new HashMap<String, String>();
	private final DeviceInfo deviceInfo;
	
	public SchemaAdLoader(DeviceInfo deviceInfo, Map<AdSpec, ParsedAdSpec> parsedSchema, Map<String,String> extraParams,ExecutorService executor, CompletionListener listener) {
		this.executor = executor;
		this.listener = listener;
		
		this.deviceInfo = deviceInfo;
		if (extraParams != null) {
			this.extraParams.putAll(extraParams);
		}
		
		this.parsedSchema = parsedSchema;
	}
	
	public BaseAdRenderer loadAd(final AdSpec type) throws AdException{
		
		log.info("DERPDERPDERP highlander.loadad");
		
		if (loaded) {
			throw new AdException("You can only call loadAd once per instantiation of highlander");
		}
		// Set before the checks below, so even a call that throws uses up the instance, and any
		// later call fails.
		loaded = true;
		
		if (parsedSchema == null) {
			log.info("DERPDERPDERP parser = null");
			throw new AdException("schema not correctly initialized");
		}
		
		if (type == null) {
			log.info("DERPDERPDERP type = null");
			throw new AdException("invalid adSpec type: " + type);
		}
		
		log.info("DERPDERPDERP parsed.gettype");
		
		ParsedAdSpec parsed = parsedSchema.get(type);
		if (parsed == null) {
			throw new AdException("Failed to parse schema, check the schema to see if it exists for type: " + type);
		}
		
		log.info("DERPDERPDERP create render engine provider");
		RenderContext renderContext = new RenderContext(deviceInfo, parsed.getCount());
				
		log.info("DERPDERPDERP create render engine");
		AdRenderEngine engine = RenderEngineFactory.create(deviceInfo, parsed, renderContext, extraParams,executor);
		
		log.info("DERPDERPDERP engine.loadad");
		return engine.render(parsed, new RenderCallback() {
			// With the synchronized onComplete, this guard stops repeated or concurrent
			// completions from notifying the listener more than once.
			private boolean completed;
			
			@Override
			public synchronized void onComplete() {
				if (!completed) {
					completed = true;
					CompletionListener l = listener;
					if (l != null) {
						l.onComplete();
					}
				}
			}
			
			@Override
			public void onCancel() {
			}
		});
	}
	
	public static interface LoadCallback {
		void onComplete();
	}
}

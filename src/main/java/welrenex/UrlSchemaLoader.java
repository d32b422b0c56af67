/*
 * Loads a schema map by opening the key as a URL with a "Connection: close" header and parsing the
 * stream with SchemaParser. isValidUrl accepts every string.
 */
package welrenex;

import com.welrenex.android.configuration.AdSpec;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UrlSchemaLoader implements Loader<String, Map<AdSpec,ParsedAdSpec>>{
	
	private static final LogcatLogger log = LoggerFactory.getLogger(UrlSchemaLoader.class);

	@Override
	public boolean isValidUrl(String url) {
		return true;
	}

	@Override
	public Map<AdSpec,ParsedAdSpec> loadSchema(String url) throws GdprException {
		
		log.info("root loader get " + url);
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("Connection", "close");
		
		// IO and parse failures are logged and rethrown as GdprException. A malformed URL is
		// included here, since MalformedURLException is an IOException.
		try{
			
			InputStream in = UrlUtils.openStream(new URL(url), headers);
			return new SchemaParser().parse(in);
			
		} catch (IOException e){
			log.error("ERROR",e);
			throw new GdprException("failed ",e);
		}catch (SchemaParseException e){
			log.error("ERROR",e);
			throw new GdprException("failed ",e);
		}
	}
}

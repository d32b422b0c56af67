package welrenex.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the SDK's own ad server (placement configs, schemas, creatives, tracking pixels):
 * serves the files of a folder on the loopback address at a free port, answers 404 for missing
 * ones, and logs (and prints) every request's path and query.
 */
public class StubAdServer {

	private final File root;
	private final HttpServer server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public StubAdServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			String line = query == null ? path : path + "?" + query;
			requests.add(line);
			System.out.println("StubAdServer: " + exchange.getRequestMethod() + " " + line);
			File file = new File(root, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())
					? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	/** The folder served. */
	public File getRoot() {
		return root;
	}

	/** The absolute http address of a path on this server (path without leading slash). */
	public String url(String path) {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + path;
	}

	/** Every request seen so far, as path or path?query. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}

}

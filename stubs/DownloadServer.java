/**
 * Stand-in for the two download servers that the dialogs name (downloads.example and
 * www.repository.example): serves the files under FOLDER by request path on 127.0.0.1:PORT, with
 * a Content-Length header, and 404 for a missing file. It also answers requests sent to it as an
 * HTTP proxy, so -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT points those host names at it.
 * Run with: java stubs/DownloadServer.java FOLDER PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class DownloadServer {

	public static void main(final String[] args) throws IOException {
		File folder = new File(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> serve(folder, exchange));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Serving " + folder.getAbsolutePath() + " on 127.0.0.1:" + args[1]);
	}

	/**
	 * A proxy request's absolute URL still gives the path; File folds doubled slashes.
	 */
	private static void serve(final File folder, final HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath());
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (file.isFile() ? file.length() + " bytes" : "404"));
		if (file.isFile()) {
			// A length of 0 would mean chunked to HttpServer, -1 means no body.
			exchange.sendResponseHeaders(200, (file.length() == 0) ? -1 : file.length());
			try (OutputStream output = exchange.getResponseBody()) {
				Files.copy(file.toPath(), output);
			}
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}
}

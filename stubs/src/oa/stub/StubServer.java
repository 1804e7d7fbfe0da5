package oa.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the OA server, which cannot be had here: a small HTTP server (plain JDK) that
 * answers the app's form posts and page requests from the in-memory {@link Store}. Its routes are
 * the paths of the app's string resources (url_*, sms_url, LOGIN_UID), read from res/values, so
 * that app and server agree. Start it by hand from the project root with
 * {@code javac -d target/stubs $(find stubs/src -name '*.java') && java -cp target/stubs oa.stub.StubServer 8080}.
 */
public class StubServer {
	/** Answers one request. */
	public interface Route {
		Response handle(Request req) throws Exception;
	}

	public final Store store = new Store();
	private final HttpServer http;
	private final Map<String, String> paths = new HashMap<String, String>();
	/** Keyed by path, or by path + "#" + ATYPE for form posts that share a path. */
	private final Map<String, Route> routes = new HashMap<String, Route>();

	public StubServer(int port) throws IOException {
		readPaths(new File("res/values"));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::serve);
		new ShellRoutes(this);
		new ServiceRoutes(this);
		new MessageRoutes(this);
		new SmsRoutes(this);
		new EmailRoutes(this);
		new CalendarRoutes(this);
		new WorkRoutes(this);
	}

	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(port);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The address that the app's server setting takes. */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	/** The path that the string resource of this name holds, e.g. path("url_email"). */
	public String path(String stringName) {
		String p = paths.get(stringName);
		if (p == null) {
			throw new IllegalArgumentException("no string resource " + stringName);
		}
		return p;
	}

	/** Serves every request to the path of this string resource (or this literal path). */
	public void on(String pathOrName, Route route) {
		routes.put(pathOrName.startsWith("/") ? pathOrName : path(pathOrName), route);
	}

	/** Serves the requests to this path whose ATYPE is atype. */
	public void on(String pathOrName, String atype, Route route) {
		routes.put((pathOrName.startsWith("/") ? pathOrName : path(pathOrName)) + "#" + atype, route);
	}

	private void readPaths(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException("run from the project root: no " + dir);
		}
		Pattern p = Pattern.compile("<string name=\"(\\w+)\">(/[^<]*)</string>");
		for (File f : files) {
			Matcher m = p.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			while (m.find()) {
				paths.put(m.group(1), m.group(2));
			}
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		Response res;
		try {
			Request req = new Request(this, ex);
			Route r = routes.get(req.path + "#" + req.param("ATYPE"));
			if (r == null) {
				r = routes.get(req.path.split("&")[0]); // the app appends "&P=..." to image paths
			}
			res = r == null ? Response.notFound() : r.handle(req);
		} catch (Exception e) {
			e.printStackTrace();
			res = new Response(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		for (Map.Entry<String, String> h : res.headers.entrySet()) {
			ex.getResponseHeaders().add(h.getKey(), h.getValue());
		}
		ex.getResponseHeaders().set("Content-Type", res.contentType);
		ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(res.body);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static Map<String, String> parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return into;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return into;
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("OA server stand-in at " + s.url() + " (users: " + s.store.describeUsers() + ")");
	}
}

package oa.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** One request to the stand-in server: its query and form fields, uploaded files, and session. */
public class Request {
	public final StubServer server;
	public final String method;
	public final String path;
	public final Map<String, String> params = new HashMap<String, String>();
	/** Multipart file parts: field name to content, and to the file name given. */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public final Map<String, String> fileNames = new HashMap<String, String>();

	Request(StubServer server, HttpExchange ex) throws IOException {
		this.server = server;
		this.method = ex.getRequestMethod();
		this.path = ex.getRequestURI().getPath();
		StubServer.parseForm(ex.getRequestURI().getRawQuery(), params);
		byte[] body = StubServer.readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
		} else if (body.length > 0) {
			StubServer.parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
		}
	}

	public String param(String name) {
		return params.get(name);
	}

	public String param(String name, String otherwise) {
		String v = params.get(name);
		return v == null ? otherwise : v;
	}

	/** The signed-in user of the session that field P names, or null. */
	public Store.User user() {
		return server.store.userOfSession(param("P"));
	}

	private void parseMultipart(byte[] body, String boundary) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		String delim = "--" + boundary;
		for (String part : all.split(java.util.regex.Pattern.quote(delim))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) {
				continue;
			}
			String head = part.substring(0, headEnd);
			String content = part.substring(headEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			String name = attribute(head, "name");
			String fileName = attribute(head, "filename");
			if (name == null) {
				continue;
			}
			if (fileName != null) {
				files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
				fileNames.put(name, new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			} else {
				params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	private static String attribute(String head, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}
}

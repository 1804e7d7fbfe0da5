package oa.stub;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One answer of the stand-in server. */
public class Response {
	public final int status;
	public final String contentType;
	public final byte[] body;
	public final Map<String, String> headers = new LinkedHashMap<String, String>();

	public Response(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	public static Response text(String s) {
		return new Response(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	public static Response json(String s) {
		return new Response(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	public static Response html(String s) {
		return new Response(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	/** A file download: Content-Disposition names the file. */
	public static Response file(String name, String type, byte[] data) {
		Response r = new Response(200, type, data);
		r.headers.put("Content-Disposition", "attachment;filename=\"" + name + "\"");
		return r;
	}

	public static Response notFound() {
		return new Response(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
	}
}

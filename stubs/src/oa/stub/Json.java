package oa.stub;

import java.util.Collection;
import java.util.Map;

/** Writes the JSON that the stand-in server answers with. */
public final class Json {
	private Json() {
	}

	/** An object from key, value pairs: obj("a", 1, "b", "x"). */
	public static String obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			if (i > 0) {
				b.append(',');
			}
			b.append(quote(String.valueOf(kv[i]))).append(':').append(value(kv[i + 1]));
		}
		return b.append('}').toString();
	}

	/** An array of values that are already JSON text. */
	public static String arr(Collection<String> items) {
		return "[" + String.join(",", items) + "]";
	}

	public static String value(Object v) {
		if (v == null) {
			return "null";
		}
		if (v instanceof Number || v instanceof Boolean) {
			return v.toString();
		}
		if (v instanceof Map) {
			StringBuilder b = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (b.length() > 1) {
					b.append(',');
				}
				b.append(quote(String.valueOf(e.getKey()))).append(':').append(value(e.getValue()));
			}
			return b.append('}').toString();
		}
		return quote(v.toString());
	}

	public static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
		}
		return b.append('"').toString();
	}

	/** Escapes text for an HTML page. */
	public static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

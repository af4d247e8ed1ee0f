// Stand-in for com.qq.taf.jce.JceDisplayer of the JCE (TAF) serialization library: debug text of
// struct fields; only the members the project's structs call. The layout is this stand-in's own.
package com.qq.taf.jce;

import java.util.Collection;
import java.util.Map;

/**
 * display writes one "name: value" line per field, indented by level tabs, nested values one level
 * deeper; displaySimple writes the values on one line, each followed by '|' when asked.
 */
public class JceDisplayer {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private final StringBuilder sb;
	private final int level;

	public JceDisplayer(StringBuilder sb, int level) {
		this.sb = sb;
		this.level = level;
	}

	private void indent(String fieldName) {
		for (int i = 0; i < level; i++) {
			sb.append('\t');
		}
		if (fieldName != null) {
			sb.append(fieldName).append(": ");
		}
	}

	private JceDisplayer line(Object v, String fieldName) {
		indent(fieldName);
		sb.append(v).append('\n');
		return this;
	}

	private JceDisplayer simple(Object v, boolean hasSep) {
		sb.append(v);
		if (hasSep) {
			sb.append('|');
		}
		return this;
	}

	private static String hex(byte[] v) {
		StringBuilder h = new StringBuilder(v.length * 2);
		for (byte b : v) {
			h.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return h.toString();
	}

	public JceDisplayer display(boolean v, String fieldName) {
		return line(v ? 'T' : 'F', fieldName);
	}

	public JceDisplayer display(byte v, String fieldName) {
		return line(v, fieldName);
	}

	public JceDisplayer display(short v, String fieldName) {
		return line(v, fieldName);
	}

	public JceDisplayer display(int v, String fieldName) {
		return line(v, fieldName);
	}

	public JceDisplayer display(long v, String fieldName) {
		return line(v, fieldName);
	}

	public JceDisplayer display(String v, String fieldName) {
		return line(v, fieldName);
	}

	public JceDisplayer display(byte[] v, String fieldName) {
		return line(v == null ? "null" : v.length + ", " + hex(v), fieldName);
	}

	public JceDisplayer display(JceStruct v, String fieldName) {
		if (v == null) {
			return line("null", fieldName);
		}
		indent(fieldName);
		sb.append("{\n");
		v.display(sb, level + 1);
		indent(null);
		sb.append("}\n");
		return this;
	}

	public <T> JceDisplayer display(Collection<T> v, String fieldName) {
		if (v == null) {
			return line("null", fieldName);
		}
		line(v.size(), fieldName);
		JceDisplayer inner = new JceDisplayer(sb, level + 1);
		for (T e : v) {
			inner.displayAny(e, null);
		}
		return this;
	}

	public <K, V> JceDisplayer display(Map<K, V> v, String fieldName) {
		if (v == null) {
			return line("null", fieldName);
		}
		line(v.size(), fieldName);
		JceDisplayer inner = new JceDisplayer(sb, level + 1);
		for (Map.Entry<K, V> en : v.entrySet()) {
			inner.displayAny(en.getKey(), null);
			inner.displayAny(en.getValue(), null);
		}
		return this;
	}

	private void displayAny(Object v, String fieldName) {
		if (v instanceof byte[]) {
			display((byte[]) v, fieldName);
		} else if (v instanceof JceStruct) {
			display((JceStruct) v, fieldName);
		} else if (v instanceof Collection) {
			display((Collection<?>) v, fieldName);
		} else if (v instanceof Map) {
			display((Map<?, ?>) v, fieldName);
		} else {
			line(v, fieldName);
		}
	}

	public JceDisplayer displaySimple(boolean v, boolean hasSep) {
		return simple(v ? 'T' : 'F', hasSep);
	}

	public JceDisplayer displaySimple(byte v, boolean hasSep) {
		return simple(v, hasSep);
	}

	public JceDisplayer displaySimple(short v, boolean hasSep) {
		return simple(v, hasSep);
	}

	public JceDisplayer displaySimple(int v, boolean hasSep) {
		return simple(v, hasSep);
	}

	public JceDisplayer displaySimple(long v, boolean hasSep) {
		return simple(v, hasSep);
	}

	public JceDisplayer displaySimple(String v, boolean hasSep) {
		return simple(v, hasSep);
	}

	public JceDisplayer displaySimple(byte[] v, boolean hasSep) {
		return simple(v == null ? "null" : hex(v), hasSep);
	}

	public JceDisplayer displaySimple(JceStruct v, boolean hasSep) {
		if (v == null) {
			return simple("null", hasSep);
		}
		sb.append('{');
		v.displaySimple(sb, level + 1);
		return simple("}", hasSep);
	}

	public <T> JceDisplayer displaySimple(Collection<T> v, boolean hasSep) {
		if (v == null) {
			return simple("null", hasSep);
		}
		sb.append('[');
		boolean first = true;
		for (T e : v) {
			if (!first) {
				sb.append(',');
			}
			first = false;
			if (e instanceof JceStruct) {
				displaySimple((JceStruct) e, false);
			} else if (e instanceof byte[]) {
				displaySimple((byte[]) e, false);
			} else {
				sb.append(e);
			}
		}
		return simple("]", hasSep);
	}

	public <K, V> JceDisplayer displaySimple(Map<K, V> v, boolean hasSep) {
		return simple(v, hasSep);
	}
}

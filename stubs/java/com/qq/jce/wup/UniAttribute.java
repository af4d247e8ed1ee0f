// Stand-in for com.qq.jce.wup.UniAttribute of the JCE/WUP library, written for this project from the
// JCE tagged binary format; only the members the project calls.
package com.qq.jce.wup;

import com.qq.taf.jce.JceDecodeException;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named, typed values. Each name maps to one {type name -> bytes} pair, the bytes being the value
 * written at tag 0, so get(name) needs no prototype: the type name rebuilds one ("int32", "string",
 * "list&lt;char&gt;", ... or a struct's Java class name). encode() writes the whole map at tag 0.
 */
public class UniAttribute {

	private static final String LIST_CHAR = "list<char>";

	private HashMap<String, HashMap<String, byte[]>> data = new HashMap<String, HashMap<String, byte[]>>();
	private String encodeName = "UTF-8";

	public UniAttribute() {
	}

	/**
	 * Charset of the Strings inside; UTF-8 unless set.
	 */
	public void setEncodeName(String charset) {
		encodeName = charset;
	}

	/**
	 * Sets (or replaces) a value: Boolean, Byte, Short, Integer, Long, Float, Double, String, byte[]
	 * or a JceStruct with a public no-argument constructor.
	 */
	public void put(String name, Object value) {
		if (name == null || value == null) {
			throw new IllegalArgumentException("put null name or value: " + name);
		}
		String typeName = typeName(value);
		JceOutputStream os = new JceOutputStream();
		os.setServerEncoding(encodeName);
		os.write(value, 0);
		HashMap<String, byte[]> entry = new HashMap<String, byte[]>(2);
		entry.put(typeName, os.toByteArray());
		data.put(name, entry);
	}

	/**
	 * @return the value put under this name, typed as it was put, or null if there is none
	 */
	public Object get(String name) {
		HashMap<String, byte[]> entry = data.get(name);
		if (entry == null || entry.isEmpty()) {
			return null;
		}
		Map.Entry<String, byte[]> typed = entry.entrySet().iterator().next();
		JceInputStream is = new JceInputStream(typed.getValue());
		is.setServerEncoding(encodeName);
		return is.read(prototype(typed.getKey()), 0, true);
	}

	public boolean containsKey(String name) {
		return data.containsKey(name);
	}

	public boolean isEmpty() {
		return data.isEmpty();
	}

	public int size() {
		return data.size();
	}

	public Set<String> getKeySet() {
		return data.keySet();
	}

	public byte[] encode() {
		JceOutputStream os = new JceOutputStream();
		os.setServerEncoding(encodeName);
		os.write(data, 0);
		return os.toByteArray();
	}

	/**
	 * Replaces the content with the decoded bytes; null or empty bytes give an empty attribute.
	 * Malformed bytes throw an unchecked exception.
	 */
	@SuppressWarnings("unchecked")
	public void decode(byte[] buf) {
		HashMap<String, HashMap<String, byte[]>> decoded = null;
		if (buf != null && buf.length > 0) {
			HashMap<String, byte[]> typed = new HashMap<String, byte[]>(2);
			typed.put("", new byte[1]);
			HashMap<String, HashMap<String, byte[]>> proto = new HashMap<String, HashMap<String, byte[]>>(2);
			proto.put("", typed);
			JceInputStream is = new JceInputStream(buf);
			is.setServerEncoding(encodeName);
			decoded = (HashMap<String, HashMap<String, byte[]>>) is.read(proto, 0, false);
		}
		data = decoded != null ? decoded : new HashMap<String, HashMap<String, byte[]>>();
	}

	private static String typeName(Object v) {
		if (v instanceof Boolean) {
			return "bool";
		} else if (v instanceof Byte) {
			return "char";
		} else if (v instanceof Short) {
			return "short";
		} else if (v instanceof Integer) {
			return "int32";
		} else if (v instanceof Long) {
			return "int64";
		} else if (v instanceof Float) {
			return "float";
		} else if (v instanceof Double) {
			return "double";
		} else if (v instanceof String) {
			return "string";
		} else if (v instanceof byte[]) {
			return LIST_CHAR;
		} else if (v instanceof JceStruct) {
			// the Java class name, so that get can load the class again
			return v.getClass().getName();
		}
		throw new IllegalArgumentException("unsupported value type " + v.getClass().getName());
	}

	private static Object prototype(String typeName) {
		switch (typeName) {
			case "bool":
				return Boolean.FALSE;
			case "char":
				return (byte) 0;
			case "short":
				return (short) 0;
			case "int32":
				return 0;
			case "int64":
				return 0L;
			case "float":
				return 0f;
			case "double":
				return 0d;
			case "string":
				return "";
			case LIST_CHAR:
				return new byte[0];
			default:
				break;
		}
		Object proto;
		try {
			proto = Class.forName(typeName, true, UniAttribute.class.getClassLoader())
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			throw new JceDecodeException("unknown type " + typeName + ": " + e);
		}
		if (!(proto instanceof JceStruct)) {
			throw new JceDecodeException("not a struct type: " + typeName);
		}
		return proto;
	}
}

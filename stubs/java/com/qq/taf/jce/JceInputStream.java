// Stand-in for com.qq.taf.jce.JceInputStream of the JCE (TAF) serialization library, written for
// this project from the JCE tagged binary format; only the members the project calls.
package com.qq.taf.jce;

import static com.qq.taf.jce.JceOutputStream.BYTE;
import static com.qq.taf.jce.JceOutputStream.DOUBLE;
import static com.qq.taf.jce.JceOutputStream.FLOAT;
import static com.qq.taf.jce.JceOutputStream.INT;
import static com.qq.taf.jce.JceOutputStream.LIST;
import static com.qq.taf.jce.JceOutputStream.LONG;
import static com.qq.taf.jce.JceOutputStream.MAP;
import static com.qq.taf.jce.JceOutputStream.SHORT;
import static com.qq.taf.jce.JceOutputStream.SIMPLE_LIST;
import static com.qq.taf.jce.JceOutputStream.STRING1;
import static com.qq.taf.jce.JceOutputStream.STRING4;
import static com.qq.taf.jce.JceOutputStream.STRUCT_BEGIN;
import static com.qq.taf.jce.JceOutputStream.STRUCT_END;
import static com.qq.taf.jce.JceOutputStream.ZERO_TAG;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the tagged format written by JceOutputStream. Fields are found by scanning forward for
 * their tag (writers emit ascending tags), skipping fields with smaller tags; the scan stops at the
 * end of the buffer or at the end of the enclosing struct. Any malformed input throws the unchecked
 * JceDecodeException.
 */
public class JceInputStream {

	/** Nesting depth up to which unknown containers are skipped (bounds the recursion). */
	private static final int MAX_DEPTH = 64;

	private final ByteBuffer bs;
	private Charset charset = StandardCharsets.UTF_8;
	private int depth;

	/** Head read by readHead: wire type and tag. */
	private int headType;
	private int headTag;

	public JceInputStream(byte[] data) {
		bs = ByteBuffer.wrap(data);
	}

	/**
	 * Charset of the String bytes; UTF-8 unless set.
	 */
	public void setServerEncoding(String charsetName) {
		charset = Charset.forName(charsetName);
	}

	// ---- heads and skipping ----

	private void need(long n) {
		if (n < 0 || n > bs.remaining()) {
			throw new JceDecodeException("length " + n + " beyond the " + bs.remaining() + " bytes left");
		}
	}

	/**
	 * Reads a head into headType / headTag.
	 */
	private void readHead() {
		need(1);
		int b = bs.get() & 0xFF;
		headType = b & 0x0F;
		headTag = b >> 4;
		if (headTag == 15) {
			need(1);
			headTag = bs.get() & 0xFF;
		}
	}

	/**
	 * Moves to the field with this tag and consumes its head.
	 *
	 * @return its wire type, or -1 (nothing consumed past the fields skipped) when the struct or the
	 *         buffer ends first or the next tag is larger
	 */
	private int findTag(int tag) {
		while (bs.hasRemaining()) {
			int start = bs.position();
			readHead();
			if (headType == STRUCT_END || headTag > tag) {
				bs.position(start);
				return -1;
			}
			if (headTag == tag) {
				return headType;
			}
			skipField(headType);
		}
		return -1;
	}

	private int findTag(int tag, boolean isRequire) {
		int type = findTag(tag);
		if (type < 0 && isRequire) {
			throw new JceDecodeException("required tag " + tag + " not found");
		}
		return type;
	}

	private void skip(long n) {
		need(n);
		bs.position(bs.position() + (int) n);
	}

	private void skipField(int type) {
		switch (type) {
			case BYTE:
				skip(1);
				break;
			case SHORT:
				skip(2);
				break;
			case INT:
			case FLOAT:
				skip(4);
				break;
			case LONG:
			case DOUBLE:
				skip(8);
				break;
			case STRING1:
				need(1);
				skip(bs.get() & 0xFF);
				break;
			case STRING4:
				need(4);
				skip(bs.getInt());
				break;
			case MAP:
			case LIST: {
				int n = readSize();
				long fields = type == MAP ? 2L * n : n;
				need(fields);
				enter();
				for (long i = 0; i < fields; i++) {
					readHead();
					skipField(headType);
				}
				depth--;
				break;
			}
			case SIMPLE_LIST:
				readSimpleListHead();
				skip(readSize());
				break;
			case STRUCT_BEGIN:
				enter();
				skipToStructEnd();
				depth--;
				break;
			case STRUCT_END:
			case ZERO_TAG:
				break;
			default:
				throw new JceDecodeException("unknown wire type " + type);
		}
	}

	private void enter() {
		if (++depth > MAX_DEPTH) {
			throw new JceDecodeException("nested too deep");
		}
	}

	/**
	 * Skips the rest of a struct including its STRUCT_END head.
	 */
	private void skipToStructEnd() {
		while (true) {
			readHead();
			if (headType == STRUCT_END) {
				return;
			}
			skipField(headType);
		}
	}

	/**
	 * Size of a list, map or byte array: an integer field at tag 0, not negative.
	 */
	private int readSize() {
		int n = read(0, 0, true);
		if (n < 0) {
			throw new JceDecodeException("negative size " + n);
		}
		return n;
	}

	private void readSimpleListHead() {
		readHead();
		if (headType != BYTE) {
			throw new JceDecodeException("byte array element type " + headType);
		}
	}

	private static JceDecodeException typeMismatch(int type, String wanted) {
		return new JceDecodeException("wire type " + type + " where " + wanted + " was expected");
	}

	// ---- numbers ----

	/**
	 * Reads an integral value of a wire type no wider than maxType.
	 */
	private long readIntegral(int type, int maxType, String wanted) {
		switch (type) {
			case ZERO_TAG:
				return 0;
			case BYTE:
				need(1);
				return bs.get();
			case SHORT:
				if (maxType >= SHORT) {
					need(2);
					return bs.getShort();
				}
				break;
			case INT:
				if (maxType >= INT) {
					need(4);
					return bs.getInt();
				}
				break;
			case LONG:
				if (maxType >= LONG) {
					need(8);
					return bs.getLong();
				}
				break;
			default:
				break;
		}
		throw typeMismatch(type, wanted);
	}

	public boolean read(boolean d, int tag, boolean isRequire) {
		int type = findTag(tag, isRequire);
		return type < 0 ? d : readIntegral(type, BYTE, "boolean") != 0;
	}

	public byte read(byte d, int tag, boolean isRequire) {
		int type = findTag(tag, isRequire);
		return type < 0 ? d : (byte) readIntegral(type, BYTE, "byte");
	}

	public short read(short d, int tag, boolean isRequire) {
		int type = findTag(tag, isRequire);
		return type < 0 ? d : (short) readIntegral(type, SHORT, "short");
	}

	public int read(int d, int tag, boolean isRequire) {
		int type = findTag(tag, isRequire);
		return type < 0 ? d : (int) readIntegral(type, INT, "int");
	}

	public long read(long d, int tag, boolean isRequire) {
		int type = findTag(tag, isRequire);
		return type < 0 ? d : readIntegral(type, LONG, "long");
	}

	private float floatValue(int type) {
		if (type == ZERO_TAG) {
			return 0f;
		}
		if (type != FLOAT) {
			throw typeMismatch(type, "float");
		}
		need(4);
		return bs.getFloat();
	}

	private double doubleValue(int type) {
		if (type != DOUBLE) {
			return floatValue(type);
		}
		need(8);
		return bs.getDouble();
	}

	public float read(float d, int tag, boolean isRequire) {
		int type = findTag(tag, isRequire);
		return type < 0 ? d : floatValue(type);
	}

	public double read(double d, int tag, boolean isRequire) {
		int type = findTag(tag, isRequire);
		return type < 0 ? d : doubleValue(type);
	}

	// ---- strings, byte arrays, structs ----

	/**
	 * @return the string, or null when the tag is absent
	 */
	public String readString(int tag, boolean isRequire) {
		int type = findTag(tag, isRequire);
		if (type < 0) {
			return null;
		}
		int len;
		if (type == STRING1) {
			need(1);
			len = bs.get() & 0xFF;
		} else if (type == STRING4) {
			need(4);
			len = bs.getInt();
		} else {
			throw typeMismatch(type, "string");
		}
		need(len);
		String s = new String(bs.array(), bs.arrayOffset() + bs.position(), len, charset);
		bs.position(bs.position() + len);
		return s;
	}

	/**
	 * Reads a byte array, sent as a SIMPLE_LIST or as a LIST of bytes. The argument only names the
	 * type.
	 *
	 * @return a new array, or null when the tag is absent
	 */
	public byte[] read(byte[] proto, int tag, boolean isRequire) {
		int type = findTag(tag, isRequire);
		if (type < 0) {
			return null;
		}
		if (type == SIMPLE_LIST) {
			readSimpleListHead();
			int n = readSize();
			need(n);
			byte[] out = new byte[n];
			bs.get(out);
			return out;
		}
		if (type == LIST) {
			int n = readSize();
			need(n);
			byte[] out = new byte[n];
			for (int i = 0; i < n; i++) {
				out[i] = read(out[i], 0, true);
			}
			return out;
		}
		throw typeMismatch(type, "byte[]");
	}

	/**
	 * Reads a struct into a new instance of the prototype's class; the prototype itself (a shared
	 * template) is never filled.
	 *
	 * @return the new struct, or null when the tag is absent
	 */
	public JceStruct read(JceStruct proto, int tag, boolean isRequire) {
		int type = findTag(tag, isRequire);
		if (type < 0) {
			return null;
		}
		if (type != STRUCT_BEGIN) {
			throw typeMismatch(type, "struct");
		}
		JceStruct s;
		try {
			s = proto.getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new JceDecodeException("cannot create " + proto.getClass().getName() + ": " + e);
		}
		enter();
		s.readFrom(this);
		skipToStructEnd();
		depth--;
		return s;
	}

	/**
	 * Reads a value shaped like the prototype: a boxed number, Boolean, String, byte[], struct, List
	 * (elements shaped like its first element; an ArrayList comes back) or Map (keys and values shaped
	 * like its first entry; a HashMap comes back).
	 *
	 * @return the value, or null when the tag is absent
	 */
	@SuppressWarnings("unchecked")
	public <T> Object read(T proto, int tag, boolean isRequire) {
		if (proto instanceof byte[]) {
			return read((byte[]) proto, tag, isRequire);
		}
		if (proto instanceof JceStruct) {
			return read((JceStruct) proto, tag, isRequire);
		}
		if (proto instanceof String) {
			return readString(tag, isRequire);
		}
		if (proto instanceof List) {
			return readList((List<Object>) proto, tag, isRequire);
		}
		if (proto instanceof Map) {
			return readMap((Map<Object, Object>) proto, tag, isRequire);
		}
		if (!(proto instanceof Number || proto instanceof Boolean)) {
			throw new JceDecodeException("cannot read " + (proto == null ? "null" : proto.getClass().getName()));
		}
		// a boxed number: absent gives null, not a default
		int type = findTag(tag, isRequire);
		if (type < 0) {
			return null;
		}
		if (proto instanceof Float) {
			return floatValue(type);
		}
		if (proto instanceof Double) {
			return doubleValue(type);
		}
		if (proto instanceof Boolean) {
			return readIntegral(type, BYTE, "boolean") != 0;
		}
		if (proto instanceof Byte) {
			return (byte) readIntegral(type, BYTE, "byte");
		}
		if (proto instanceof Short) {
			return (short) readIntegral(type, SHORT, "short");
		}
		if (proto instanceof Integer) {
			return (int) readIntegral(type, INT, "int");
		}
		if (proto instanceof Long) {
			return readIntegral(type, LONG, "long");
		}
		throw new JceDecodeException("cannot read " + proto.getClass().getName());
	}

	private ArrayList<Object> readList(List<Object> proto, int tag, boolean isRequire) {
		int type = findTag(tag, isRequire);
		if (type < 0) {
			return null;
		}
		if (type != LIST) {
			throw typeMismatch(type, "list");
		}
		// An empty list prototype throws here, while the JCE library returns an empty ArrayList.
		if (proto.isEmpty()) {
			throw new JceDecodeException("list prototype without an element");
		}
		Object elem = proto.get(0);
		int n = readSize();
		// every element takes at least one byte: a bad size fails before the list is made
		need(n);
		ArrayList<Object> out = new ArrayList<Object>(n);
		enter();
		for (int i = 0; i < n; i++) {
			out.add(read(elem, 0, true));
		}
		depth--;
		return out;
	}

	private HashMap<Object, Object> readMap(Map<Object, Object> proto, int tag, boolean isRequire) {
		int type = findTag(tag, isRequire);
		if (type < 0) {
			return null;
		}
		if (type != MAP) {
			throw typeMismatch(type, "map");
		}
		// An empty map prototype throws here, while the JCE library returns an empty HashMap.
		if (proto.isEmpty()) {
			throw new JceDecodeException("map prototype without an entry");
		}
		Map.Entry<Object, Object> first = proto.entrySet().iterator().next();
		int n = readSize();
		need(2L * n);
		HashMap<Object, Object> out = new HashMap<Object, Object>();
		enter();
		for (int i = 0; i < n; i++) {
			Object k = read(first.getKey(), 0, true);
			Object v = read(first.getValue(), 1, true);
			out.put(k, v);
		}
		depth--;
		return out;
	}
}

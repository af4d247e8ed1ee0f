// Stand-in for com.qq.taf.jce.JceOutputStream of the JCE (TAF) serialization library, written for
// this project from the JCE tagged binary format; only the members the project calls.
package com.qq.taf.jce;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Writes the tagged format. Every field is a head (type in the low four bits, tag in the high four,
 * or 0xF0|type plus a tag byte for tags 15..255) followed by the value, big-endian. Numbers take the
 * narrowest type that holds them.
 */
public class JceOutputStream {

	static final byte BYTE = 0;
	static final byte SHORT = 1;
	static final byte INT = 2;
	static final byte LONG = 3;
	static final byte FLOAT = 4;
	static final byte DOUBLE = 5;
	static final byte STRING1 = 6;
	static final byte STRING4 = 7;
	static final byte MAP = 8;
	static final byte LIST = 9;
	static final byte STRUCT_BEGIN = 10;
	static final byte STRUCT_END = 11;
	static final byte ZERO_TAG = 12;
	static final byte SIMPLE_LIST = 13;

	private ByteBuffer bs;
	private Charset charset = StandardCharsets.UTF_8;
	private OnIllegalArgumentException exceptionHandler;

	public JceOutputStream() {
		bs = ByteBuffer.allocate(128);
	}

	/**
	 * Charset of the String bytes; UTF-8 unless set.
	 */
	public void setServerEncoding(String charsetName) {
		charset = Charset.forName(charsetName);
	}

	public void setExceptionHandler(OnIllegalArgumentException handler) {
		exceptionHandler = handler;
	}

	/**
	 * @return a copy of the bytes written so far
	 */
	public byte[] toByteArray() {
		byte[] out = new byte[bs.position()];
		System.arraycopy(bs.array(), 0, out, 0, out.length);
		return out;
	}

	private void reserve(int len) {
		if (bs.remaining() >= len) {
			return;
		}
		int oldLen = bs.capacity();
		int newLen = (oldLen + len) * 2;
		ByteBuffer bigger;
		try {
			if (newLen < 0) {
				// past Integer.MAX_VALUE: the same failure as a negative capacity
				throw new IllegalArgumentException("capacity overflow");
			}
			bigger = ByteBuffer.allocate(newLen);
		} catch (IllegalArgumentException e) {
			if (exceptionHandler != null) {
				exceptionHandler.onException(e, bs, oldLen, newLen);
			}
			throw e;
		}
		bigger.put(bs.array(), 0, bs.position());
		bs = bigger;
	}

	private void writeHead(byte type, int tag) {
		if (tag < 0 || tag > 255) {
			throw new JceEncodeException("tag out of range: " + tag);
		}
		if (tag < 15) {
			reserve(1);
			bs.put((byte) ((tag << 4) | type));
		} else {
			reserve(2);
			bs.put((byte) (0xF0 | type));
			bs.put((byte) tag);
		}
	}

	public void write(boolean b, int tag) {
		write((byte) (b ? 1 : 0), tag);
	}

	public void write(byte b, int tag) {
		if (b == 0) {
			writeHead(ZERO_TAG, tag);
		} else {
			writeHead(BYTE, tag);
			reserve(1);
			bs.put(b);
		}
	}

	public void write(short n, int tag) {
		if (n >= Byte.MIN_VALUE && n <= Byte.MAX_VALUE) {
			write((byte) n, tag);
		} else {
			writeHead(SHORT, tag);
			reserve(2);
			bs.putShort(n);
		}
	}

	public void write(int n, int tag) {
		if (n >= Short.MIN_VALUE && n <= Short.MAX_VALUE) {
			write((short) n, tag);
		} else {
			writeHead(INT, tag);
			reserve(4);
			bs.putInt(n);
		}
	}

	public void write(long n, int tag) {
		if (n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE) {
			write((int) n, tag);
		} else {
			writeHead(LONG, tag);
			reserve(8);
			bs.putLong(n);
		}
	}

	public void write(float n, int tag) {
		writeHead(FLOAT, tag);
		reserve(4);
		bs.putFloat(n);
	}

	public void write(double n, int tag) {
		writeHead(DOUBLE, tag);
		reserve(8);
		bs.putDouble(n);
	}

	/**
	 * Up to 255 bytes: one length byte; longer: four.
	 */
	public void write(String s, int tag) {
		byte[] b = s.getBytes(charset);
		if (b.length > 255) {
			writeHead(STRING4, tag);
			reserve(4 + b.length);
			bs.putInt(b.length);
		} else {
			writeHead(STRING1, tag);
			reserve(1 + b.length);
			bs.put((byte) b.length);
		}
		bs.put(b);
	}

	/**
	 * A byte array is a SIMPLE_LIST: a BYTE head at tag 0, the length at tag 0, the raw bytes.
	 */
	public void write(byte[] l, int tag) {
		writeHead(SIMPLE_LIST, tag);
		writeHead(BYTE, 0);
		write(l.length, 0);
		reserve(l.length);
		bs.put(l);
	}

	public void write(JceStruct o, int tag) {
		writeHead(STRUCT_BEGIN, tag);
		o.writeTo(this);
		writeHead(STRUCT_END, 0);
	}

	/**
	 * The size at tag 0, then each element at tag 0.
	 */
	public <T> void write(Collection<T> l, int tag) {
		// A null collection throws a NullPointerException here; the JCE library writes it as a
		// list of size 0.
		writeHead(LIST, tag);
		write(l.size(), 0);
		for (T e : l) {
			write((Object) e, 0);
		}
	}

	/**
	 * The size at tag 0, then per entry the key at tag 0 and the value at tag 1.
	 */
	public <K, V> void write(Map<K, V> m, int tag) {
		// A null map throws a NullPointerException here; the JCE library writes it as a map of
		// size 0.
		writeHead(MAP, tag);
		write(m.size(), 0);
		for (Map.Entry<K, V> en : m.entrySet()) {
			write((Object) en.getKey(), 0);
			write((Object) en.getValue(), 1);
		}
	}

	/**
	 * Writes a value whose type is only known at run time.
	 */
	public void write(Object o, int tag) {
		if (o instanceof Byte) {
			write(((Byte) o).byteValue(), tag);
		} else if (o instanceof Boolean) {
			write(((Boolean) o).booleanValue(), tag);
		} else if (o instanceof Short) {
			write(((Short) o).shortValue(), tag);
		} else if (o instanceof Integer) {
			write(((Integer) o).intValue(), tag);
		} else if (o instanceof Long) {
			write(((Long) o).longValue(), tag);
		} else if (o instanceof Float) {
			write(((Float) o).floatValue(), tag);
		} else if (o instanceof Double) {
			write(((Double) o).doubleValue(), tag);
		} else if (o instanceof String) {
			write((String) o, tag);
		} else if (o instanceof byte[]) {
			write((byte[]) o, tag);
		} else if (o instanceof JceStruct) {
			write((JceStruct) o, tag);
		} else if (o instanceof Collection) {
			write((Collection<?>) o, tag);
		} else if (o instanceof Map) {
			write((Map<?, ?>) o, tag);
		} else {
			throw new JceEncodeException("cannot write " + (o == null ? "null" : o.getClass().getName()));
		}
	}
}

/*
 * Picks an ICompression for a METHOD value. ZIP and GZIP use java.util.zip streams over in-memory
 * byte arrays, and SNAPPY uses the iq80 Snappy library. The ZIP and GZIP variants share one class,
 * and a flag chooses between the two formats.
 */
package com.tencent.wns.util.compress;

import org.iq80.snappy.Snappy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * NONE is the identity, ZIP the zlib format (with its header), GZIP the gzip format and SNAPPY a
 * raw Snappy block. Never returns null for these four.
 */
public class CompressionFactory {

	public enum METHOD {
		NONE, ZIP, GZIP, SNAPPY
	}

	public static ICompression createCompression(METHOD method) {
		// Switching on a null method throws NullPointerException. The default branch is never
		// taken by the four current constants.
		switch (method) {
			case ZIP:
				return new StreamCompression(false);
			case GZIP:
				return new StreamCompression(true);
			case SNAPPY:
				return new SnappyCompression();
			case NONE:
			default:
				return new NoCompression();
		}
	}

	private static class NoCompression implements ICompression {
		@Override
		public byte[] compress(byte[] data) {
			return data;
		}

		@Override
		public byte[] decompress(byte[] data) {
			return data;
		}
	}

	private static class StreamCompression implements ICompression {
		private final boolean gzip;

		StreamCompression(boolean gzip) {
			this.gzip = gzip;
		}

		@Override
		public byte[] compress(byte[] data) {
			if (data == null) {
				return null;
			}
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// GZIPOutputStream extends DeflaterOutputStream, so one variable can hold either
				// stream.
				DeflaterOutputStream os = gzip ? new GZIPOutputStream(bos) : new DeflaterOutputStream(bos);
				os.write(data);
				// Closing the stream finishes the deflater and writes the trailer. It must come
				// before toByteArray, or the output is cut short.
				os.close();
				return bos.toByteArray();
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public byte[] decompress(byte[] data) {
			if (data == null) {
				return null;
			}
			try {
				InputStream is = gzip ? new GZIPInputStream(new ByteArrayInputStream(data))
						: new InflaterInputStream(new ByteArrayInputStream(data));
				// The buffer starts at twice the input size and grows as needed. For example, a
				// 1000-byte input starts with room for 2000 bytes.
				ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length * 2);
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) > 0) {
					bos.write(buf, 0, n);
				}
				is.close();
				return bos.toByteArray();
			} catch (Exception e) {
				return null;
			}
		}
	}

	private static class SnappyCompression implements ICompression {
		@Override
		public byte[] compress(byte[] data) {
			if (data == null) {
				return null;
			}
			try {
				return Snappy.compress(data);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public byte[] decompress(byte[] data) {
			if (data == null) {
				return null;
			}
			try {
				// The whole array, from offset 0 to its length, is treated as one Snappy block.
				return Snappy.uncompress(data, 0, data.length);
			} catch (Exception e) {
				return null;
			}
		}
	}
}

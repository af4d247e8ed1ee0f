/*
 * Converts JCE structures to and from byte arrays with UTF-8 string encoding, and extracts named
 * attributes from a UniAttribute packet. Encoding errors reported by the JCE stream are logged and
 * kept in a shared lastError, which getLastError() hands out once and then clears. Decoding
 * failures are logged and turned into null.
 */
package com.tencent.wns.util;

import android.text.TextUtils;

import com.qq.jce.wup.UniAttribute;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.OnIllegalArgumentException;
import com.tencent.wns.debug.WnsLog;

import java.nio.ByteBuffer;

public class WupTool {

	private static String lastError = null;
	private static final String ENCODE_CODE = "UTF-8";
	
    /**
     * JCE结构序列化为字节数组
     * @param struct
     * @return 字节数组
     */
	public static byte[] encodeWup(JceStruct struct) {
		
		if (struct == null) {
			return null;
		}
		
		
		JceOutputStream os = new JceOutputStream();
		os.setServerEncoding(ENCODE_CODE);
		os.setExceptionHandler(new OnIllegalArgumentException() {
			
			@Override
			public void onException(IllegalArgumentException e,
					ByteBuffer bs, int oldLen, int newLen) {
				WnsLog.e("WUPTOOL", "IllegalArgumentException bs = " + bs +
						" oldLen = " + oldLen + " newLen = " + newLen, e);
				// Locks on the class so this write and the static synchronized getLastError()
				// never interleave.
				synchronized (WupTool.class) {
					lastError = " IllegalArgumentException bs = " + bs +
					" oldLen = " + oldLen + " newLen = " + newLen;
				}
			}
		});
		struct.writeTo(os);
		
		return os.toByteArray();
	}
	
	/**
	 * 反序列化JCE结构
	 * @param <T>
	 * @param clazz JCE结构的Class类型, 该类型必须继承于 {@link JceStruct JceStruct}.
	 * @param datas 字节数组
	 * @return 结构
	 */
    public static <T extends JceStruct> T decodeWup(Class<T> clazz, byte[] datas) {
		if (datas != null && datas.length > 0) {
			try {
				// newInstance needs an accessible no-argument constructor. Any failure here or in
				// readFrom is caught and yields null.
				T t = clazz.newInstance();
				JceInputStream is = new JceInputStream(datas);
				is.setServerEncoding(ENCODE_CODE);
				t.readFrom(is);
				return t;
			} catch (Exception e) {
				WnsLog.e("WupTool", "decodeWup error, class[" + clazz.getSimpleName() + "], err : " + e.getMessage());
			}
		}
		return null;
	}

	
	public synchronized static String getLastError(){
		String errorMsg = lastError;
		lastError = null;
		// Returns a single space rather than null when nothing was recorded since the last call.
		if(errorMsg == null) {
			errorMsg = " ";
		}
		return errorMsg;
	}
	
	public static final Object unpackAttribute(String attName, byte[] attData) {
		Object t = null;
		// Null data or an empty name skips decoding and returns null.
		if (attData != null && !TextUtils.isEmpty(attName)) {
			UniAttribute uniAttribute = new UniAttribute();
			uniAttribute.setEncodeName(ENCODE_CODE);
			try {
				uniAttribute.decode(attData);
				t = uniAttribute.get(attName);
			} catch (Exception e) {
				WnsLog.e("WupTool", "unpackAttribute() " + e.getMessage());
			}
		}
		return t;
	}
	
}

/*
 * Holds one statistics record as 22 slots indexed by the key constants, and turns records into
 * URL-encoded query strings, naming each slot through KEY_MAP. Records come from obtain, which
 * reuses instances from a shared free list capped at 100. Callers fill them with setValue, format
 * them, then hand them back with recycle, which nulls every slot. A single record formats as
 * name=value pairs, while a list shares one key header and numbered cells.
 */
package com.tencent.wns.access;

import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("unused")
public class Statistic {
	static final String KEY_DeviceInfo = "deviceinfo";
	static final String KEY_Frequency = "frequency";
	static final String KEY_Device = "device";
	static final String KEY_SDKVersion = "sdkversion";
	/**
	 * Sizes each values array and bounds the key scan of the list format, so it must stay above
	 * the largest key index, 21.
	 */
	static final int KEY_COUNTS = 22;

	/**
	 * Every index from 0 to 21 has a name, so getKeyName returns non-null for each slot.
	 */
	private static final SparseArray<String> KEY_MAP = new SparseArray<String>();
	static {
		KEY_MAP.put(0, "apn"); // 网络类型
		KEY_MAP.put(1, "stime"); // 时间戳
		KEY_MAP.put(2, "appid"); // 业务的appid
		KEY_MAP.put(3, "releaseversion");
		KEY_MAP.put(4, "build");
		KEY_MAP.put(5, "qua"); // 终端qua串。
		KEY_MAP.put(19, "runmode");
		KEY_MAP.put(20, "cipuser");
		KEY_MAP.put(21, "ldns");
		KEY_MAP.put(6, "dtype");
		KEY_MAP.put(7, "odetails"); // 增加统计的细节
		KEY_MAP.put(8, "test");
		KEY_MAP.put(9, "touin"); // 目的uin。
		KEY_MAP.put(10, "commandid"); // 请求的业务处理码
		KEY_MAP.put(11, "resultcode"); // 错误码
		KEY_MAP.put(12, "tmcost"); // 耗时
		KEY_MAP.put(13, "reqsize"); // 请求包大小。
		KEY_MAP.put(14, "rspsize"); // 回包大小。
		KEY_MAP.put(15, "serverip"); // 服务器IP。
		KEY_MAP.put(16, "port"); // 服务器端口。

		KEY_MAP.put(17, "detail"); // 统计细节
		KEY_MAP.put(18, "seq"); // 包的序列号
	} // end init KEY_MAP

	/**
	 * These are slot indices for setValue and getValue, and each must equal the KEY_MAP index of
	 * its field name.
	 */
	public static final int APN          = 0;
	public static final int Timestamp    = 1;
	public static final int AppId        = 2;
	public static final int ReleaseVersion = 3;
	public static final int Build          = 4;
	public static final int Qua          = 5;
	public static final int RunMode      = 19;
	public static final int ClientIP     = 20;
	public static final int LDns         = 21;
	
	public static final int DType        = 6;
	public static final int ODetails     = 7;
	public static final int Test         = 8;
	public static final int ToUIN        = 9;
	public static final int CommandId    = 10;
	public static final int ResultCode_i = 11;
	public static final int TimeCost     = 12;
	public static final int RequestSize  = 13;
	public static final int ResponseSize = 14;
	public static final int ServerIP     = 15;
	public static final int Port         = 16;
	public static final int Detail       = 17;
	public static final int Sequence     = 18;	

	public static String getKeyName(int key) {
		return KEY_MAP.get(key);
	}

	private Object[] values;

	private Statistic next;

	/**
	 * Pops the free-list head under sPoolSync, or builds a new record when the pool is empty.
	 */
	public static Statistic obtain() {
		synchronized (sPoolSync) {
			if (sPool != null) {
				final Statistic m = sPool;
				sPool = m.next;
				m.next = null;
				--sPoolSize;
				return m;
			}
		}
		return new Statistic();
	}

	private Statistic() {
		values = new Object[KEY_COUNTS];
	}
	
	public void setValue(int index, Object val) {
		if (index >= 0 && index < values.length)
			values[index] = val;
	}
	
	public Object[] getValues() {
		return values;
	}

	/**
	 * Returns an empty string for an unset slot or an index outside the array.
	 */
	public String getValue(int index) {
		if (index >= 0 && index < values.length) {
			final Object val = values[index];
			return utf8encode(val);
		}
		return "";
	}

	/**
	 * URLEncoder's form encoding turns a space into '+', so "a b" becomes "a+b", and null gives an
	 * empty string.
	 */
	public static String utf8encode(Object value) {
		String out;
		
		try {
			out = value == null ? "" : URLEncoder.encode(value.toString(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			out = value.toString();
		}
		
		return out;
	}
	
	private  void clearForRecycle() {
        synchronized (this) {        		
    		for (int i = 0; i < values.length; ++i)
    			values[i] = null;
        }
	}

	/**
	 * Once 100 records are pooled, further ones are not kept.
	 */
	public void recycle() {
		clearForRecycle();
		
		synchronized (sPoolSync) {
			if (sPoolSize < MAX_POOL_SIZE) {
				next = sPool;
				sPool = this;
				++sPoolSize;
			}
		}
	}
    // pool
    private static Statistic sPool;
    private static final Object sPoolSync = new Object();
    private static int sPoolSize = 0;
    private static final int MAX_POOL_SIZE = 100;
	
	// ---------- format
	public static String format(Statistic report) {
		return format(null, report);
	}

	public static String format(List<Statistic> reports) {
		return format(null, reports);
	}

	/**
	 * Slots go out in index order, so apn "3g" and commandid 1001 give "apn=3g&commandid=1001". A
	 * non-empty builder gets a leading '&', and its earlier text is part of the returned string.
	 */
	public static String format(StringBuilder sb, Statistic report) {
		if (sb == null)
			sb = new StringBuilder();
		
		Object[] values = report.getValues();
		int i, len = values.length;
		for (i = 0; i < len; ++i) {
			Object value = values[i];
			if (null == value)
				continue;
			
			if(sb.length() > 0) sb.append('&');
			sb.append(getKeyName(i)).append('=');
			sb.append(utf8encode(value));
		}
		return sb.toString();
	}

	/**
	 * Returns null for an empty list or one with no slot set, and a single report uses the plain
	 * form. Otherwise, with report one setting apn to "wifi" and report two setting appid to 5,
	 * the output is key=apn,appid&1_1=wifi&2_1=&1_2=&2_2=5&count=2, with unset cells left empty.
	 */
	public static String format(StringBuilder sb, List<Statistic> reports) {
		int len = reports.size();
		
		if (len < 1)
			return null;
		else if (len == 1) {
			return format(sb, reports.get(0));
		} else {
			if (sb == null)
				sb = new StringBuilder();

			int i, j;
			LinkedList<Integer> all_key = new LinkedList<Integer>();
			
			// collect every key set in at least one report
			for (j = 0; j < KEY_COUNTS; ++j) {
				for (i = 0; i < len; ++i) {
					if (null != reports.get(i).getValues()[j]) {
						all_key.add(Integer.valueOf(j));
						break;
					} // end if
				} // end for
			} // end for

			len = all_key.size();
			if (len < 1)
				return null;

			Integer index[] = new Integer[len];
			all_key.toArray(index);
		
			if(sb.length() > 0) sb.append('&');
			sb.append("key=");
			for(j = 0; j < len-1; ++j) {
				sb.append(getKeyName(index[j]));
				sb.append(',');
			} // end for
			sb.append(getKeyName(index[len-1]));
			
			for (j = 0; j < len; ++j) {
				final int key = index[j];
				final int key_index = j+1; 
				for (i = 0; i < reports.size(); ++i) {
					sb.append('&').append(i+1).append('_').append(key_index).append('=');
					sb.append(reports.get(i).getValue(key));	
				} // end for
			} // end for

			sb.append("&count=").append(reports.size());
			return sb.toString();
		}
	} // end format

} // end Statistic

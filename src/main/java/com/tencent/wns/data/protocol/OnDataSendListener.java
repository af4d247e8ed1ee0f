package com.tencent.wns.data.protocol;

/**
 * Result of a request: one success or one failure, and for a streamed (TLV) reply the chunks that
 * follow the success.
 */
public interface OnDataSendListener {
	/**
	 * @param hasMore true when TLV chunks follow through onDataSendProgress
	 */
	void onDataSendSuccess(long uin, int errCode, Object data, boolean hasMore);

	/**
	 * Called instead of onDataSendSuccess. uin is the request's response uin.
	 */
	void onDataSendFailed(long uin, int errCode, String errMsg);

	/**
	 * @param hasNext false for the last chunk
	 */
	void onDataSendProgress(long uin, boolean hasNext, byte[] data);
}

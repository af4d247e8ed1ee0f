/*
 * Hands matched responses to their Request objects, turning a downstream into success or failure.
 * Both methods are synchronized on the instance, so deliveries are serialised. For TLV responses,
 * completion is recorded on the last chunk, and every chunk is then passed to the request. For
 * whole responses, WnsCode 0 leads to a lookup of "busiCompCtl" in Extra, which decides whether
 * BusiBuff is decompressed with ZIP or GZIP before success is reported.
 */
package com.tencent.wns.data.protocol;

import QMF_PROTOCAL.QmfBusiControl;

import com.qq.jce.wup.UniAttribute;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.util.compress.CompressionFactory;
import com.tencent.wns.util.compress.ICompression;

public class ResponseManager {
    private static final String TAG = "ResponseManager";

    /**
     * On the last chunk, completion is recorded from the stored stream before that chunk is
     * delivered.
     */
    public synchronized void handleTlvResponse(Request request, boolean isLast, byte[] tlvBuf) {
        if (true == isLast && request != null) {
            request.onRequestComplete(request.getStream());
        }
        if (request != null) {
            request.requestTlvSuccess(isLast, tlvBuf);
        }
    }

    public synchronized void handleResponse(Request request) {
        if (request != null) {
            QmfDownstream qmfDownStream = request.getStream();
            if (qmfDownStream != null)
                try {
                    // TLV requests are completed in handleTlvResponse instead, when their last
                    // chunk arrives.
                    if (!request.getHasTlv()) {
                        request.onRequestComplete(qmfDownStream);
                    }
                    if (qmfDownStream.WnsCode == 0) {

                        UniAttribute uniParameter = new UniAttribute();
                        uniParameter.decode(qmfDownStream.Extra);
                        QmfBusiControl busiCtrl = (QmfBusiControl) uniParameter.get("busiCompCtl");
                        // A missing control or flag 0 leaves BusiBuff as sent; flag 1 selects ZIP
                        // and 2 selects GZIP.
                        if ((busiCtrl == null) || (busiCtrl.compFlag == 0)) {
                            request.requestSuccess(qmfDownStream);
                            return;
                        }

                        ICompression compression = null;
                        if (1 == busiCtrl.compFlag)
                            compression = CompressionFactory.createCompression(CompressionFactory.METHOD.ZIP);
                        else if (2 == busiCtrl.compFlag) {
                            compression = CompressionFactory.createCompression(CompressionFactory.METHOD.GZIP);
                        }
                        // An unknown flag fails the request.
                        if (compression == null) {
                            WnsLog.e("ResponseManager", "decompress fail , busiCtrl.compFlag = " + busiCtrl.compFlag);
                            request.requestFailed(601, "decompress fail");
                            return;
                        }

                        // The buffer is replaced in place, so requestSuccess sees the decompressed
                        // bytes.
                        qmfDownStream.BusiBuff = compression.decompress(qmfDownStream.BusiBuff);

                        request.requestSuccess(qmfDownStream);
                    } else {
                        request.requestFailed(qmfDownStream.WnsCode, qmfDownStream.WnsErrorMsg);
                    }
                } catch (Exception e) {
                    // Any exception, including a failed Extra decode, turns into failure code 601.
                    WnsLog.e("ResponseManager", 
                            String.format("[S:%d] ", new Object[] { Integer.valueOf(request.getSeqNo()) }) + 
                            "requestComplete fail", e);
                    request.requestFailed(601, "decode rsp fail");
                }
        }
    }
}

/*
 * Accumulates bytes read from a connection and splits them into complete packets, handing each one
 * to a WupBufferSink. append adds the bytes, then parsePacket keeps calling one of three parsers,
 * chosen by mTlvMode, until none of them can consume a whole packet. Each parser consumes at most
 * one packet, cuts it from the front of buffer with removeToBegin, and may switch mTlvMode for the
 * bytes that follow. A normal WNS packet whose flag word carries TLV_NEW_MASK switches to the new
 * TLV framing, and a TLV frame marked last switches back. A malformed length or header stops
 * parsing with a WnsSocketExecption carrying code 517.
 */
package com.tencent.wns.session;

import com.tencent.base.data.Convert;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.util.BufferUtil;

public class WupBuffer {
    private static final int NO_TLVMODE = 0;
    private static final int OLD_TLVMODE = 1;
    private static final int NEW_TLVMODE = 2;
    private static final int SHORT_LENGTH = 2; // bytes
    private static final int INTEGER_LENGTH = 4; // bytes
    private static final int TLV_UNCOMPRESS_LEN_LENGTH = INTEGER_LENGTH;
    private static final int TLV_FLAG_LENGTH = 1;
    private static final int TLV_LEN_LENGTH = INTEGER_LENGTH;
    private static final int TLV_MASK = 0x00000010;
    private static final int TLV_NEW_MASK = 0x00080000;
    private static final int TLV_FLAG_LAST_MASK = 0x00000001;
    private static final int TLV_FLAG_COMPRESS_MASK = 0x00000002;
    private static final int TLV_FLAG_UNCOMPRESS_MASK = 0x00000000;
    private static final int MIN_TCP_PACKAGE_HEADER_LENGTH = INTEGER_LENGTH * 2;
    private static final int MAX_HTTP_PACKAGE_HEADER_LENGTH = 2048;
    /**
     * Byte offsets inside a normal WNS packet that parseNormalPacket reads: the version byte, the
     * 4-byte flag word, and the 2-byte length read as b2KeyLen.
     */
    private static final int WNS_CONTENT_VERSION_POS = 8;
    private static final int WNS_CONTENT_FLAG_POS = 10;
    private static final int WNS_CONTENT_B2_LENGTH_POS = 26;

    private static String TAG = "WupBuffer";
    /**
     * Unconsumed bytes always start at index 0 and end just before position. If the constructor's
     * allocation failed, buffer stays null and append does nothing.
     */
    byte[] buffer = null;
    int position = 0;
    private WupBufferSink mSink = null;
    /**
     * Selects the framing parsePacket uses for the next packet; only the parsers and reset change
     * it.
     */
    private int mTlvMode = NO_TLVMODE;

    public WupBuffer(WupBufferSink sink, int bufferSize) {
        try {
            mSink = sink;
            buffer = new byte[bufferSize];
        } catch (OutOfMemoryError e) {
            WnsLog.e(TAG, "WupBuffer init failed", e);
        }
    }

    // remove buffer[0, beginPos) and reset position index
    private void removeToBegin(int beginPos) {
        if (buffer == null) {
            return;
        }
        // Example: with position 10 and beginPos 6, bytes 6..9 move to 0..3 and position becomes
        // 4. A beginPos equal to position empties the buffer.
        final int len = position - beginPos;
        position = 0;
        for (int i = 0; i < len; i++) {
            buffer[position++] = buffer[beginPos + i];
        }
    }

    public void append(byte[] theBuffer) throws WnsSocketExecption {
        if (buffer == null) {
            return;
        }
        int length = theBuffer.length;
        // When the free tail is too short, the array grows to exactly position + length and is
        // never shrunk. If that allocation fails, the new bytes are lost and only the log records
        // it, yet parsing still runs on the old contents.
        if (buffer.length - position < length) {
            try {
                byte[] tmpBuffer = new byte[position + length];
                System.arraycopy(buffer, 0, tmpBuffer, 0, position);
                System.arraycopy(theBuffer, 0, tmpBuffer, position, length);
                buffer = tmpBuffer;
                position += length;
            } catch (OutOfMemoryError e) {
                WnsLog.e(TAG, "append new byte fail", e);
            }
        } else {
            System.arraycopy(theBuffer, 0, buffer, position, length);
            position += length;
        }
        // Parsing after every append delivers each packet as soon as its last byte arrives.
        parsePacket();
    }

    // parse packets
    private void parsePacket() throws WnsSocketExecption {
        // One append can complete several packets, hence the loop. Each pass re-reads mTlvMode
        // because the previous packet may have switched the framing, and the loop stops once the
        // chosen parser needs more bytes.
        while (true) {
            boolean parse = false;
            if (mTlvMode == OLD_TLVMODE) {
                parse = parseTlvPacket();
            } else if (mTlvMode == NEW_TLVMODE) {
                parse = parseNewTlvPacket();
            } else {
                parse = parseNormalPacket();
            }

            if (!parse) {
                return;
            }
        }
    }

    /**
     * Returns -1 while the length is still unknown: fewer than 8 bytes held, or an HTTP header
     * whose end has not arrived. Otherwise it strips a leading HTTP header, requires a WNS header,
     * and reads the unsigned length at offset 4.
     */
    private long getPacketLen() throws WnsSocketExecption {
        long packetLen = -1;
        if (position < MIN_TCP_PACKAGE_HEADER_LENGTH) {
            if (position != 0) {
                WnsLog.i(TAG, "getPacketLen [position = " + position + "] < TCP_PACKAGE_HEADER_LENGTH(" + MIN_TCP_PACKAGE_HEADER_LENGTH + ")");
            }
        } else {
            if (BufferUtil.isHttpHead(buffer))// 不能简单的用成员属性position可能不对
            {
                int offset = BufferUtil.findHttpHeaderEndFromByte(buffer);
                if (offset <= 0) {
                    // The end of the header is awaited for up to 2048 held bytes; beyond that the
                    // stream is rejected.
                    if (position > MAX_HTTP_PACKAGE_HEADER_LENGTH) // 超出范围还没有找到，视为非法
                    {
                        WnsLog.i(TAG, "HTTP CONTENT : " +
                                Convert.bytesToASCIIString(buffer, MAX_HTTP_PACKAGE_HEADER_LENGTH));
                        throw new WnsSocketExecption("wrong packet，cannot find http header end", 517);
                    }
                    return packetLen;
                }
                // Drops the HTTP header so the WNS packet starts at index 0 for the checks and
                // offsets that follow.
                removeToBegin(offset - 1);
            }
            if (!BufferUtil.isWNSHead(buffer)) {
                WnsLog.i(TAG, "no wns head: " + Convert.bytesToHexStr(buffer, MAX_HTTP_PACKAGE_HEADER_LENGTH));
                throw new WnsSocketExecption("wrong packet，no wns head", 517);
            }
            packetLen = Convert.bytesToUint(buffer, INTEGER_LENGTH);
        }

        return packetLen;
    }

    private boolean parseNormalPacket() throws WnsSocketExecption {
        boolean bRet = false;
        int iMaxPackageSize = (int) ConfigManager.getInstance().getSetting().getLong("MaxPacketSize");

        long packetLen = getPacketLen();
        if (packetLen != -1) {
            // A length below 8 or above the configured MaxPacketSize aborts instead of waiting for
            // bytes that could never form a valid packet.
            if (packetLen < MIN_TCP_PACKAGE_HEADER_LENGTH || packetLen > iMaxPackageSize) {
                throw new WnsSocketExecption("[wrong packetlen = " + packetLen + "]", 517);
            }

            if (packetLen > position) {
                // For version 4 and above, an incomplete packet already exposes its sequence
                // number, which sits after the 2-byte length at 26, that many bytes and 4 more.
                // Example: b2KeyLen 16 gives iSeqNoPos 26+2+16+4 = 48, so OnAddTimeOut fires once
                // 52 bytes are held, and again on each later append until the packet completes.
                if (position >= WNS_CONTENT_B2_LENGTH_POS && buffer[WNS_CONTENT_VERSION_POS] >= 4) {
                    short b2KeyLen = Convert.bytesToShort(buffer, WNS_CONTENT_B2_LENGTH_POS);
                    int iSeqNoPos = WNS_CONTENT_B2_LENGTH_POS + SHORT_LENGTH + b2KeyLen + INTEGER_LENGTH;
                    if (position >= iSeqNoPos + INTEGER_LENGTH) {
                        WnsLog.i(TAG, "[package size = " + packetLen + " position = " + position + "]");
                        int iSeqNo = Convert.bytesToInt(buffer, iSeqNoPos);
                        if (this.mSink != null)
                            mSink.OnAddTimeOut(iSeqNo);
                    }
                }
            } else {
                // 此处后 buffer position发生变化
                int wnsFlag = Convert.bytesToInt(buffer, WNS_CONTENT_FLAG_POS);
                // The flag word decides how the bytes after this packet are framed, so the mode is
                // set before the packet is handed on and removed.
                if ((wnsFlag & TLV_NEW_MASK) == TLV_NEW_MASK) {
                    mTlvMode = NEW_TLVMODE;
                } else {
                    mTlvMode = NO_TLVMODE;
                }

                WnsLog.i(TAG, "parseNormalPacket [packetLen = " + packetLen + "]");

                // The sink gets its own copy because removeToBegin overwrites these bytes right
                // afterwards.
                byte[] recvBuf = new byte[(int) packetLen];
                System.arraycopy(buffer, 0, recvBuf, 0, (int) packetLen);
                if (mSink != null)
                    mSink.OnRecvDownStream(recvBuf);

                removeToBegin((int) packetLen);
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * New TLV frame layout: one leading byte, a 4-byte total length at offset 1, a flag byte at 5,
     * a 4-byte uncompressed length at 6 only when compressed, the payload, then one trailing byte
     * left out of the payload. Example: packetlen 20 compressed gives bufpos 10 and buflen 20-10-1
     * = 9; uncompressed gives bufpos 6 and buflen 13.
     */
    private boolean parseNewTlvPacket() throws WnsSocketExecption {
        boolean bRet = false;
        int iMaxPackageSize = (int) ConfigManager.getInstance().getSetting().getLong("MaxPacketSize");

        // do/while(false) lets an incomplete frame break out and return false without consuming
        // anything.
        do {
            if (position < 1 + TLV_LEN_LENGTH + TLV_FLAG_LENGTH) {
                break;
            }
            int packetlen = Convert.bytesToInt(buffer, 1);
            // The minimum of 7 covers the 6 header bytes plus the trailing byte.
            if (packetlen < 1 + TLV_LEN_LENGTH + TLV_FLAG_LENGTH + 1 || packetlen > iMaxPackageSize) {
                throw new WnsSocketExecption("parseNewTlvPacket() [wrong packetlen = " + packetlen + "]", 517);
            }
            if (packetlen > position) {
                break;
            }

            byte flag = buffer[5];
            int uncompressLen = 0;
            boolean isCompress = false;
            boolean isLast = false;

            // A last frame returns the following bytes to normal WNS packet parsing.
            if ((flag & TLV_FLAG_LAST_MASK) == TLV_FLAG_LAST_MASK) {
                mTlvMode = NO_TLVMODE; // end tlv packet
                isLast = true;
            }

            int bufpos = 1 + TLV_LEN_LENGTH + TLV_FLAG_LENGTH;
            if ((flag & TLV_FLAG_COMPRESS_MASK) == TLV_FLAG_COMPRESS_MASK) {
                isCompress = true;
            } else if ((flag & TLV_FLAG_UNCOMPRESS_MASK) == TLV_FLAG_UNCOMPRESS_MASK) {
                isCompress = false;
            }

            if (isCompress) {
                bufpos += TLV_UNCOMPRESS_LEN_LENGTH;
                uncompressLen = Convert.bytesToInt(buffer, bufpos - TLV_UNCOMPRESS_LEN_LENGTH);
            }

            // 检查压缩前包大小是否大于最大允许值
            if (uncompressLen > iMaxPackageSize) {
                throw new WnsSocketExecption("parseNewTlvPacket() wrong unCompressLen = " + uncompressLen, 517);
            }
            int buflen = packetlen - bufpos - 1;
            WnsLog.i(TAG, "parseNewTlvPacket [packetLen = " + packetlen + "," + "compressLen = " + buflen + ", unCompressLen = " + uncompressLen + ",isCompressed = " + isCompress + ",isLast = " + isLast + "]");
            byte[] recvBuf = new byte[buflen];
            System.arraycopy(buffer, bufpos, recvBuf, 0, buflen);

            bRet = false;
            // Without a sink, bRet stays false, so every frame is then treated as a decode error.
            if (null != mSink) {
                bRet = mSink.OnRecvTlv(isCompress, isLast, uncompressLen, recvBuf);
            }

            if (!bRet) {
                WnsLog.i(TAG, "tlv new packet decode error: " + Convert.bytesToHexStr(buffer, packetlen));
                throw new WnsSocketExecption("tlv new packet decode error", 517);
            }

            removeToBegin(packetlen);
            bRet = true;
        } while (false);

        return bRet;
    }

    /**
     * Older TLV frame layout: a 4-byte length first, a flag byte at 4, a 4-byte uncompressed
     * length at 5 only when compressed, then the payload to the end with no trailing byte.
     * Example: packetlen 12 uncompressed gives bufpos 5 and buflen 7.
     */
    private boolean parseTlvPacket() throws WnsSocketExecption {
        boolean bRet = false;
        int iMaxPackageSize = (int) ConfigManager.getInstance().getSetting().getLong("MaxPacketSize");

        do {
            if (position < TLV_LEN_LENGTH + TLV_FLAG_LENGTH) {
                break;
            }
            int packetlen = Convert.bytesToInt(buffer);
            // The minimum of 5 is the header alone, so an empty payload is accepted.
            if (packetlen < TLV_LEN_LENGTH + TLV_FLAG_LENGTH || packetlen > iMaxPackageSize) {
                throw new WnsSocketExecption("parseTlvPacket() [wrong packetlen = " + packetlen + "]", 517);
            }
            if (packetlen > position) {
                break;
            }

            byte flag = buffer[4];
            int uncompressLen = 0;
            boolean isCompress = false;
            boolean isLast = false;

            if ((flag & TLV_FLAG_LAST_MASK) == TLV_FLAG_LAST_MASK) {
                mTlvMode = NO_TLVMODE; // end tlv packet
                isLast = true;
            }

            int bufpos = TLV_LEN_LENGTH + TLV_FLAG_LENGTH;
            if ((flag & TLV_FLAG_COMPRESS_MASK) == TLV_FLAG_COMPRESS_MASK) {
                isCompress = true;
            } else if ((flag & TLV_FLAG_UNCOMPRESS_MASK) == TLV_FLAG_UNCOMPRESS_MASK) {
                isCompress = false;
            }

            if (isCompress) {
                bufpos += TLV_UNCOMPRESS_LEN_LENGTH;
                uncompressLen = Convert.bytesToInt(buffer, bufpos - TLV_UNCOMPRESS_LEN_LENGTH);
            }

            // 检查压缩前包大小是否大于最大允许值
            if (uncompressLen > iMaxPackageSize) {
                throw new WnsSocketExecption("parseTlvPacket() wrong unCompressLen = " + uncompressLen, 517);
            }
            // Unlike the new framing, no trailing byte is subtracted here.
            int buflen = packetlen - bufpos;
            WnsLog.i(TAG, "parseTlvPacket [packetLen = " + packetlen + "," + "compressLen = " + buflen + ", unCompressLen = " + uncompressLen + ",isCompressed = " + isCompress + ",isLast = " + isLast + "]");
            byte[] recvBuf = new byte[buflen];
            System.arraycopy(buffer, bufpos, recvBuf, 0, buflen);

            bRet = false;
            if (null != mSink) {
                bRet = mSink.OnRecvTlv(isCompress, isLast, uncompressLen, recvBuf);
            }

            if (!bRet) {
                WnsLog.i(TAG, "tlv packet decode error: " + Convert.bytesToHexStr(buffer, packetlen));
                throw new WnsSocketExecption("tlv packet decode error", 517);
            }

            removeToBegin(packetlen);
            bRet = true;
        } while (false);

        return bRet;
    }

    public void reset() {
        //只需要清理position索引，不需要清理buffer
        position = 0;
        // Going back to NO_TLVMODE means the next data is read as a normal WNS packet, even if a
        // TLV sequence was in progress.
        mTlvMode = NO_TLVMODE;
    }
}

package com.tencent.wns.util.crypt;

/**
 * Identity cipher for packets sent in the clear (header enc type 2) and for stored rows written
 * before encryption was introduced. Its own class because Request picks enc type 2 by it.
 */
public class EmptyCryptor extends NoneCryptor {
}

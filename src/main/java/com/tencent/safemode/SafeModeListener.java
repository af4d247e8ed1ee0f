package com.tencent.safemode;

/**
 * Implemented by the host app; the bits are those of Const.SafeMode.
 */
public interface SafeModeListener {
    void notifyRestrict(int bit);

    void reportToMM(String key, String value);

    void exit();
}

package com.tencent.wns.data;

/**
 * Where another app's sign-in page finds its pictures and profile script.
 */
public class WtFastLoginAccInfo {

    public String iconUrl;

    public String adUrl;

    public String profileUrl;

    /**
     * All three fields start null.
     */
    public WtFastLoginAccInfo() {
    }
}

/*
 * Holds one domain's list of per-server results and the time it was last updated;
 * ScoreServerDataBase serializes it into its file.
 */
package com.tencent.wns.speedtest;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class ScoreServerDataList implements Serializable {
    /**
     * Must stay unchanged so lists written earlier still deserialize.
     */
    private static final long serialVersionUID = 493744146932933756L;
    private LinkedList<ScoreServerData> serverList = null;
    private long mTimeStamp = 0;// 最后更新时间

    public ScoreServerDataList() {
        serverList = new LinkedList<ScoreServerData>();
    }

    public void setTimeStamp(long timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Matches entries by mServerIP and copies only the four request counters into each match,
     * keeping the stored object. With no match, or a null IP on the incoming data, the new object
     * is appended. Null input changes nothing.
     */
    public void replace(ScoreServerData scoreServerData) {
        if (null == scoreServerData) {
            return;
        }
        // 列表为空，说明这是第一次replace
        if (serverList == null) {
            serverList = new LinkedList<ScoreServerData>();
            serverList.add(scoreServerData);
        } else {
            // 更新
            boolean bFind = false;
            for (ScoreServerData data : serverList) {
                if (data != null && data.mServerIP != null &&
                        data.mServerIP.equals(scoreServerData.mServerIP)) {
                    bFind = true;
                    data.mRecentlyRequestNum = scoreServerData.mRecentlyRequestNum;
                    data.mRecentlySlowRequestNum = scoreServerData.mRecentlySlowRequestNum;
                    data.mTotalRequestNum = scoreServerData.mTotalRequestNum;
                    data.mTotalSlowRequestNum = scoreServerData.mTotalSlowRequestNum;
                }
            }
            if (!bFind) {
                serverList.add(scoreServerData);
            }
        }

    }

    /**
     * Returns the live list, so a caller's changes alter this object and what later gets saved.
     */
    public List<ScoreServerData> getServerList() {
        return serverList;
    }

    @Override
    public String toString() {
        return "serverList = [" + serverList + "],timeStamp = " + mTimeStamp;
    }
}

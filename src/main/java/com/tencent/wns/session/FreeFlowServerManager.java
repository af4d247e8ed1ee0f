/*
 * Sorts server entries from a JSON string into a Wi-Fi list and a mobile-operator list once at
 * construction, then serves whichever list matches the current network. reset picks the list and
 * returns up to two profiles, and getNext returns one more per call using the shared cursor
 * mCurServerIndex. Each entry adds two adjacent profiles.
 */
package com.tencent.wns.session;

import com.tencent.base.os.info.NetworkDash;
import com.tencent.wns.config.Operator;
import com.tencent.wns.debug.WnsLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeFlowServerManager extends IServerManager{
    private static final String TAG = "FreeFlowServerManager";
    private static final int SERVERSTEP = 2;
    
    private ArrayList<ServerProfile> mWifiServer = new  ArrayList<ServerProfile>() ;
    private ArrayList<ServerProfile> mMobileServer = new  ArrayList<ServerProfile>() ;
    /**
     * The list picked by the last reset; it stays null until reset runs, so getNext returns null
     * before then.
     */
    private ArrayList<ServerProfile> mCurServer = null;
    private int mCurServerIndex = 0;
    
    /**
     * Expects an "ips" array of objects with ip, port and apn. A JSONException nulls both lists,
     * dropping entries already parsed, so reset then returns an empty array and isSupport false;
     * other exceptions keep the entries parsed so far.
     */
    public FreeFlowServerManager(String szIps) {
        if (szIps != null) {
            try {
                JSONObject mJson = new JSONObject(szIps);
                JSONArray mArray = mJson.getJSONArray("ips");
                for(int i = 0; i < mArray.length(); i ++) {
                    JSONObject ipObj = mArray.getJSONObject(i);
                    String ip = ipObj.getString("ip");
                    int port = ipObj.getInt("port");
                    int apn = ipObj.getInt("apn");
                    AddServer(ip, port, apn);
                }
             } catch (JSONException e) {
                 mWifiServer = null;
                 mMobileServer = null;
                 WnsLog.e(TAG, "free flow IP Format Error : ", e);
             }  catch (Exception e) {
                 WnsLog.e(TAG, "free flow IP Format Error : ", e);
             }
        }
    }
    
    /**
     * The three mobile operator codes share one list; an unknown apn is logged and its profiles
     * are built but not stored.
     */
    private void AddServer(String ip, int port, int apn) {
            ArrayList<ServerProfile> server = null; 
            if ((apn == Operator.Unicom.operatorCode()) ||
                (apn == Operator.CMCC.operatorCode()) ||
                (apn == Operator.CMCT.operatorCode())) {
                server = mMobileServer;
            }else if (apn == Operator.WIFI.operatorCode()) {
                server = mWifiServer;
            }else {
                WnsLog.e(TAG, "error ip info : ip:" + ip + ", port:" + port + ", apn:" + apn);
            }
            ServerProfile TcpServerProfile = new ServerProfile(ip, port, 1, 9);
            ServerProfile HttpServerProfile = new ServerProfile(ip, port, 2, 9);
            if (server != null) {
                server.add(TcpServerProfile);
                server.add(HttpServerProfile);
            }
    }
    
    
    /**
     * Picks the list by the network at call time and restarts from its start; with three mobile
     * entries (six profiles) on a mobile connection it returns profiles 0 and 1 and leaves the
     * cursor at 2.
     */
    public ServerProfile[] reset(boolean isBackGroud) {
        mCurServerIndex = 0;
        mCurServer = null;
        if (NetworkDash.isWifi()) {
            mCurServer = mWifiServer;
        }else {
            mCurServer = mMobileServer;
        }
        
        // 构造返回给sessionServer的服务列表
        ServerProfile[] serverList = null;
        // Null here only after a JSON format error in the constructor.
        if (mCurServer == null) {
            serverList = new ServerProfile[0];
        }else {
            int retDataSize = mCurServer.size() - mCurServerIndex;
            if (retDataSize > SERVERSTEP) {
                retDataSize = SERVERSTEP;
            }
            // 把服务器列表返回给sessionServer
            serverList =  new ServerProfile[retDataSize];
            for (int i = 0; i < retDataSize; i++) {
                serverList[i] = mCurServer.get(mCurServerIndex);
                mCurServerIndex++;
            }
        }
        return serverList;
    }
    
    public boolean isNeedReset() {
        return false;
    }
    
    /**
     * Returns the next profile of the list picked at the last reset, whichever one failed;
     * continuing the example, calls return profiles 2 to 5, then null.
     */
    public ServerProfile[] getNext(ServerProfile serverProfile, int failReason) {
        ServerProfile[] retServerList = null;
        if (serverProfile == null) {
            WnsLog.e(TAG, "getNext serverProfile == null!!!");
            return retServerList;
        }
        
        WnsLog.i(TAG, "getNext failserver info:" + serverProfile +  ",failReason = " +failReason);
        if (!NetworkDash.isAvailable()) {
            WnsLog.e(TAG, "getNext Network is not available!!!");
            return retServerList;
        
        }
        // If the network changed since reset, this still walks the old list until the next reset.
        int index = mCurServerIndex;
        if (mCurServer == null || index >= mCurServer.size()) {
            WnsLog.e(TAG, "all server has been return.");
            return retServerList;
        }
        retServerList = new ServerProfile[1];
        retServerList[0] = mCurServer.get(index);
        mCurServerIndex++;
        return retServerList;
    }
    
    public boolean save(ServerProfile serverProfile) {
        WnsLog.d(TAG, "save");
        return false;
    }
    
    /**
     * Checks the list for the current network rather than mCurServer, so it can return true before
     * reset has run.
     */
    public boolean isSupport() {
        ArrayList<ServerProfile> server;
        if (NetworkDash.isWifi()) {
            server = mWifiServer;
        }else {
            server = mMobileServer;
        }
        if (server != null && server.size() > 0) {
            return true;
        }
        return false;
    }
}

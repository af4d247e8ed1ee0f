/*
 * Builds an ordered list of server profiles for an operator-specific access address and hands them
 * out in steps: reset rebuilds the list from configuration and returns the first batch, and
 * getNext returns one more profile per call. The list starts with the customized access address on
 * every configured port, then adds at most one optimum and one backup entry whose operator code
 * matches the current operator, each adding two profiles. The cursor mCurServerIndex ties reset
 * and getNext together, so getNext yields nothing until reset has filled the list.
 */
package com.tencent.wns.session;

import android.text.TextUtils;

import com.tencent.base.os.info.NetworkDash;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.config.IpInfo;
import com.tencent.wns.config.IpInfoManager;
import com.tencent.wns.data.CustomizeServer;
import com.tencent.wns.debug.WnsLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class FreeFlow2ServerManager extends IServerManager{
    private static final String TAG = "FreeFlow2ServerManager";
    /**
     * Size of the first batch reset returns; the remaining profiles come one at a time through
     * getNext.
     */
    private static final int SERVERSTEP = 2;
    
    private ArrayList<ServerProfile> mServer = new  ArrayList<ServerProfile>() ;
    /**
     * Index of the next profile to hand out; reset moves it past the returned batch, and getNext
     * advances it by one.
     */
    private int mCurServerIndex = 0;
    CustomizeServer mCustomizeServer;
    private int[] mPort = null; //移动的端口号
    
    public FreeFlow2ServerManager(CustomizeServer customizeServer) {
    	mCustomizeServer = customizeServer;
    }
    
    /**
     * Each address yields two profiles that differ only in the third constructor argument (1, then
     * 2), so the list grows by two per call and both profiles for one address sit next to each
     * other.
     */
    private void AddServer(String ip, int port, int apn) {
        ServerProfile TcpServerProfile = new ServerProfile(ip, port, 1, 9);
        ServerProfile HttpServerProfile = new ServerProfile(ip, port, 2, 9);
        if (mServer != null) {
            mServer.add(TcpServerProfile);
            mServer.add(HttpServerProfile);
        }
    }
    
    /**
     * Parses the comma-separated freeAccPort setting into mPort, and any entry that fails to parse
     * discards the whole setting: "8080,9000" gives {8080, 9000}, while "8080, 9000" fails on the
     * space and falls back to {8080, 14000}.
     */
    private void initPort() {
    	Object object = (String) ConfigManager.getInstance().getSetting().getObject("freeAccPort", null);
    	boolean suc = true;
        if (object != null) {
        	String content = (String) object;
        	String[] portArray = null;
        	try {
        		portArray = content.split(",");
        	} catch (PatternSyntaxException ex) {
        		suc = false;
        	}
        	
        	if (portArray != null) {    
        		// Sized to the token count; a parse failure stops the loop early and leaves later
        		// slots at zero, which is why the fallback below replaces the whole array.
        		mPort = new int[portArray.length];
        		int i= 0;
        		for (String portStr : portArray) {
        			try {
        				mPort[i++] = Integer.parseInt(portStr);
        			} catch (NumberFormatException e) {
        				suc = false;
        				break;
        			}
        		}
        	}  		
        }
        
        if (mPort == null || mPort.length <= 0 || suc == false) {
        	mPort = new int[2];
        	mPort[0] = 8080;
        	mPort[1] = 14000;
        }
    }
    
	// 初始化最优服务器列表
	private void initOptimumServerList() {
		// With no access address there is nothing to pair with, so the method logs and adds no
		// profiles.
		if (mCustomizeServer == null
				|| TextUtils.isEmpty(mCustomizeServer.getAccAddress())) {
			WnsLog.e(TAG, "initOptimumServerList, mCustomizeServer == null or mCustomizeServer.getAccAddress() is empty!!!");
			return;
		}

		// OptimumFreeIP holds a JSON list decoded by IpInfoManager; only the first entry whose
		// operator matches the current one is used.
		List<IpInfo> optimumServerList = getFreeServerList("OptimumFreeIP");
		if (optimumServerList == null || optimumServerList.isEmpty()) {
			WnsLog.e(TAG, "initOptimumServerList, getFreeServerList is empty.");
			return;
		}
		
		try {
			// A failure while reading the operator or the entries is logged and leaves the list as
			// built so far.
			int curOperator = mCustomizeServer.getOperator().operatorCode();
			for (IpInfo optimumServer : optimumServerList) {
				if (curOperator == optimumServer.operator) {
					AddServer(optimumServer.getIp(), optimumServer.getPort(), curOperator);
					break;
				}
			}
		} catch(Throwable t) {
			WnsLog.e(TAG, "initOptimumServerList, errmsg = " + t.getMessage());
		}
	}
	
	// 初始化备机服务器列表
	private void initBackupServerList() {
		if (mCustomizeServer == null
				|| TextUtils.isEmpty(mCustomizeServer.getAccAddress())) {
			WnsLog.e(TAG, "initBackupServerList, mCustomizeServer == null or mCustomizeServer.getAccAddress() is empty!!!");
			return;
		}

		// Same selection as the optimum list but from BackupFreeServer, and it runs later, so
		// backup profiles follow optimum ones.
		List<IpInfo> backupServerList = getFreeServerList("BackupFreeServer");
		if (backupServerList == null || backupServerList.isEmpty()) {
			WnsLog.e(TAG, "initBackupServerList, getFreeServerList is empty.");
			return;
		}
		
		try {
			int curOperator = mCustomizeServer.getOperator().operatorCode();
			for (IpInfo backupServer : backupServerList) {
				if (curOperator == backupServer.operator) {
					AddServer(backupServer.getIp(), backupServer.getPort(), curOperator);
					break;
				}
			}
		} catch(Throwable t) {
			WnsLog.e(TAG, "initBackupServerList, errmsg = " + t.getMessage());
		}
	}
	
	/**
	 * 获取相关服务器列表
	 */
	private List<IpInfo> getFreeServerList(String ipkey) {
		// Returns null when the setting is missing or empty; callers treat null and an empty list
		// alike.
		List<IpInfo> iplist = null;
		
    	String ipstr = (String) ConfigManager.getInstance().getSetting().getObject(ipkey, null);
    	if (TextUtils.isEmpty(ipstr)) {
    		WnsLog.d(TAG, "configKey ="+ipkey+", value is empty.");
    	}else {
    		iplist = IpInfoManager.JsonStrToIpList(ipstr);
    	}
    	return iplist;
	}
    
    /**
     * With both default ports and one matching optimum and backup entry, the list holds 8
     * profiles: 4 for the access address, then 2 optimum, then 2 backup; this returns indices 0
     * and 1 and leaves the cursor at 2.
     */
    public ServerProfile[] reset(boolean isBackGroud) {
        // The list is built afresh on every reset.
        mServer.clear();
    	initPort();
    	for (int i = 0; i < mPort.length; i++) {
    		AddServer(mCustomizeServer.getAccAddress(), mPort[i], mCustomizeServer.getOperator().operatorCode());
    	}
    	
    	// The call order sets the failover order: access-address ports first, then optimum, then
    	// backup.
    	initOptimumServerList();
    	initBackupServerList();

        mCurServerIndex = 0;
        
        // 构造返回给sessionServer的服务列表
        ServerProfile[] serverList = null;
        if (mServer == null) {
            serverList = new ServerProfile[0];
        }else {
            // The batch is the smaller of SERVERSTEP and the list size, so an empty list gives an
            // empty array, never null.
            int retDataSize = mServer.size() - mCurServerIndex;
            if (retDataSize > SERVERSTEP) {
                retDataSize = SERVERSTEP;
            }
            // 把服务器列表返回给sessionServer
            serverList =  new ServerProfile[retDataSize];
            for (int i = 0; i < retDataSize; i++) {
                serverList[i] = mServer.get(mCurServerIndex);
                mCurServerIndex++;
            }
        }
        return serverList;
    }
    
    public boolean isNeedReset() {
        return false;
    }
    
    /**
     * Ignores which profile failed and returns the next one in list order as a one-element array,
     * or null for a null profile, no network, or an exhausted list; continuing the example, calls
     * return indices 2 through 7, then null.
     */
    public ServerProfile[] getNext(ServerProfile serverProfile, int failReason) {
        ServerProfile[] retServerList = null;
        if (serverProfile == null) {
            WnsLog.e(TAG, "getNext serverProfile == null!!!");
            return retServerList;
        }
        
        WnsLog.i(TAG, "getNext failserver info:" + serverProfile +  ",failReason = " +failReason);
        // The network check comes before the cursor moves, so a call made while offline does not
        // use up a profile.
        if (!NetworkDash.isAvailable()) {
            WnsLog.e(TAG, "getNext Network is not available!!!");
            return retServerList;
        
        }
        int index = mCurServerIndex;
        if (mServer == null || index >= mServer.size()) {
            WnsLog.e(TAG, "all server has been return.");
            return retServerList;
        }
        retServerList = new ServerProfile[1];
        retServerList[0] = mServer.get(index);
        mCurServerIndex++;
        return retServerList;
    }
    
    /**
     * Nothing is stored; the result is always false.
     */
    public boolean save(ServerProfile serverProfile) {
        WnsLog.d(TAG, "save");
        return false;
    }
    
    /**
     * Offered only off Wi-Fi, and only when the last reset produced at least one profile.
     */
    public boolean isSupport() {
    	if (NetworkDash.isWifi())  {
    		return false;
    	}
    	
        if (mServer != null && mServer.size() > 0) {
            return true;
        }
        return false;
    }
}

/*
 * Holds the server address lists for each role (optimum, backup, backup report, picture report)
 * and a map of one Wi-Fi server per BSSID. It fills them from config maps in onConfigUpdate and
 * answers each lookup by matching the current operator code against the entries. Callers normally
 * go through get(mainKey), which sends each key to a role-specific getter; each getter adds
 * built-in entries when its list is empty. Most methods are synchronized on the instance, so
 * replacing a list and reading it do not interleave. It also reads the proxy host and port and
 * converts between IpInfo and the WnsIpInfo wire type.
 */
package com.tencent.wns.config;

import android.net.Proxy;
import android.os.Build;

import com.tencent.base.data.Convert;
import com.tencent.base.os.info.AccessPoint;
import com.tencent.base.os.info.NetworkDash;
import com.tencent.base.os.info.ServiceProvider;
import com.tencent.base.os.info.WifiDash;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.LANRITIX.WnsIpInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IpInfoManager {
    private static final String TAG = IpInfoManager.class.getName();
    public static final String DEFAULT_DNS = "";
    public static final String CDN_DNS = "";
    public static final String TAG_IP = "";
    public static final String TAG_PORT = "port";
	public static final String TAG_IP_ARRAY = "";
	public static final String TAG_APN = "";
    
    /**
     * Access-point codes returned by getAPN; apnMap maps each known access point name to one of
     * these.
     */
    public static final byte unknow	= 0;	/*unknow*/	/*cmwap/cmnet,uniwap/uninet,3gwap/3gnet,ctwap/ctnet*/

    public static final byte cmnet 	= 1;	/*cmnet*/
    public static final byte cmwap 	= 2;	/*cmwap*/
    public static final byte _3gnet 	= 3;	/*3gnet*/
    public static final byte _3gwap 	= 4;	/*3gwap*/
    public static final byte uninet 	= 5;	/*uninet*/
    public static final byte uniwap 	= 6;	/*uniwap*/
    public static final byte wifi   	= 7;	/*wifi*/
    public static final byte ctwap  	= 8;	/*ctwap*/
    public static final byte ctnet  	= 9;	/*ctnet*/
    
    public static final byte cmcc      = 10;   /*cmcc*/
    public static final byte unicom    = 11;   /*unicom*/
    public static final byte cmct      = 12;   /*cmct*/


	/**
	 * Keys accepted by get(mainKey); the two Wi-Fi keys hold the same string, and get() handles
	 * neither of them.
	 */
	public static final String DEFAULT_IP = "defaultIP";
	public static final String BACKUP_REPORT_SERVER = "BackupReportServer";
	public static final String BACKUP_SERVER = "BackupServer";
	public static final String WIFI_OPTIMAL_SER = "WifiOptimalSer";
	public static final String WIFI_OPTIMAL_SERVER = "WifiOptimalSer";
	public static final String BACKUP_PIC_REPORT_SERVER = "BackupPicReportServer";
	public static final String WNS_SERVER_LIST = "WNSServerList";

    public static String WIFI_OPERATOR = "WIFI_OPERATOR";
    
    
    public static final int TCP_PROTOCOL 	= 0;
    public static final int HTTP_PROTOCOL 	= 1;
    public static final int MAX_PROTOCOL 	= HTTP_PROTOCOL + 1;
    
    /**
     * Role tags that saveIpInfo writes into IpInfo.type for every entry of the matching list.
     */
    public static final int OPTIMUM_IP = 1;
    public static final int BACK_SERVER_IP = 0;
    public static final int REPORT_SERVER_IP = 2;
    public static final int PIC_REPORT_IP = 3;

    /**
     * These lists are cleared and refilled in place, never reassigned, so a reference handed out
     * by getOptimumIPList always shows the latest contents.
     */
    private List<IpInfo> optimumIPList = new ArrayList<IpInfo>(); // 优选IP
    private List<IpInfo> backupServerIPList = new ArrayList<IpInfo>();// 后台备份服务器
    private List<IpInfo> backupReportServerIPList = new ArrayList<IpInfo>();// 话单服务备份服务器地址(need)
    private List<IpInfo> backupPicReportServerIPList = new ArrayList<IpInfo>();
    /**
     * Keyed by Wi-Fi BSSID, so each access point remembers its own server.
     */
    private ConcurrentHashMap<String, IpInfo> WifiOptimalServer = new ConcurrentHashMap<String, IpInfo>(); //WIFI优选代理服务端IP

    
 // android 3.0版本号
	private int HONEYCOMB = 11;
	private byte mOperator = Operator.Unknown.operatorCode();

    /**
     * apnMap must be filled before getAPN is called, so it is built here.
     */
    public IpInfoManager() {
        initApnMap();
    }

    /**
     * Below API 11 this uses android.net.Proxy; later versions read the JVM property, which gives
     * null when no proxy is set.
     */
    public String getProxyIp() {
        if (Build.VERSION.SDK_INT < HONEYCOMB) {
            return Proxy.getDefaultHost();
        } else {
            return System.getProperty("http.proxyHost");
        }
    }

    public int getProxyPort() {
        int port = -1;
        if (Build.VERSION.SDK_INT < HONEYCOMB) {
            port = Proxy.getDefaultPort();
        } else {
            try {
                // Integer.parseInt(null) throws NumberFormatException, so an unset property also
                // ends up as -1.
                port = Integer.parseInt(System.getProperty("http.proxyPort"));
            } catch (NumberFormatException e) {
                port = -1;
            }
        }
        return port;
    }

	public synchronized List<IpInfo> getOptimumIPList() {
		return optimumIPList;
	}

	/**
	 * On Wi-Fi the ip stays empty and only the operator is set. On mobile it takes the first
	 * optimum entry whose operator equals getOperatorType(); for example, operator 2 with entries
	 * [op 1, op 2] yields the second entry's ip.
	 */
	public synchronized IpInfo getDefaultIPInfo() {
		IpInfo mSimpleIpInfo = new IpInfo();
		mSimpleIpInfo.ip = "";

		if (NetworkDash.isWifi()) {
			mSimpleIpInfo.operator = IpInfoManager.wifi;
		} else {
			int opeartor = getOperatorType();
			if(optimumIPList!=null){
			    for (IpInfo item : optimumIPList) {
	                if (item.operator == opeartor) {
	                    mSimpleIpInfo.ip = item.ip;
	                    break;
	                }
	            }
			}
			mSimpleIpInfo.operator = opeartor;
		}

		return mSimpleIpInfo;
	}
	
	/**
	 * A null source is what JsonStrToIpList returns on a parse failure, and it leaves dest
	 * unchanged; an empty source still clears dest.
	 */
	public synchronized void updateIpList(List<IpInfo> source, List<IpInfo> dest, int listType) {
        if (null != source && dest != null) {
            dest.clear();
            saveIpInfo(source, dest, listType);
        }
    }

    private synchronized void saveIpInfo(List<IpInfo> source, List<IpInfo> dest, int listType) {
        WnsLog.i(TAG, "saveToDabaBase type = " + listType + " size = " + source.size());
        for (IpInfo ip : source) {
            // Changes the source objects themselves, so the IpInfo instances are shared with the
            // caller rather than copied.
            ip.type = listType;
            dest.add(ip);
        }
    }
    

	/**
	 * 读取话单服务备份服务器地址
	 * 
	 * @return ip地址
	 */
	public synchronized IpInfo getBackupReportServerIP() {
		if (backupReportServerIPList != null) {
			if (backupReportServerIPList.isEmpty()) {
				if (backupReportServerIPList.isEmpty()) {
					// When nothing has been configured, three port-80 entries for operators 1, 2
					// and 3 are added so a lookup always has a candidate.
					backupReportServerIPList.add(new IpInfo(new byte[]{},80,REPORT_SERVER_IP,1));
					backupReportServerIPList.add(new IpInfo(new byte[]{},80,REPORT_SERVER_IP,2));
					backupReportServerIPList.add(new IpInfo(new byte[]{},80,REPORT_SERVER_IP,3));
				}
			}

			IpInfo ipInfo = null;
			int opeartor = getOperatorType();
			// The first entry for the current operator wins; if none matches, the first entry in
			// the list is used instead.
			for (IpInfo item : backupReportServerIPList) {
				if (opeartor == item.operator) {
					ipInfo = item;
					break;
				}
			}
			if (ipInfo == null && !backupReportServerIPList.isEmpty())
				ipInfo = backupReportServerIPList.get(0);
			return ipInfo;

		} else {
			return new IpInfo(new byte[]{},80,REPORT_SERVER_IP,1);
		}
	}

	/**
	 * Mobile networks map the provider name through Operator.getProviderCode; every non-mobile
	 * state, Wi-Fi or no network, reports the WIFI code.
	 */
	public byte getOperatorType() {
		byte operator;
		if (NetworkDash.isMobile()) {
			AccessPoint accessPoint = NetworkDash.getAccessPoint();
			ServiceProvider sp = accessPoint.getProvider();
			operator = Operator.getProviderCode(sp.getName());

		} else {
			operator = Operator.WIFI.operatorCode();
		}
		return operator;
	}
    
    private Map<String, Byte> apnMap = new HashMap<String, Byte>();

    private void initApnMap() {
        apnMap.put(AccessPoint.NEVER_HEARD.getName(), unknow);
        apnMap.put(AccessPoint.NONE.getName(), unknow);
        apnMap.put(AccessPoint.CMNET.getName(), cmnet);
        apnMap.put(AccessPoint.CMWAP.getName(), cmwap);
        apnMap.put(AccessPoint.UNINET.getName(), uninet);
        apnMap.put(AccessPoint.UNIWAP.getName(), uniwap);

        apnMap.put(AccessPoint._3GNET.getName(), _3gnet);
        apnMap.put(AccessPoint._3GWAP.getName(), _3gwap);

        apnMap.put(AccessPoint.CTNET.getName(), ctnet);
        apnMap.put(AccessPoint.CTWAP.getName(), ctwap);
    }

    /**
     * Not mobile means wifi; on mobile the access point name is looked up in apnMap.
     */
    public synchronized byte getAPN() {

        byte apn = unknow;
        if (NetworkDash.isMobile()) {
            AccessPoint accessPoint = NetworkDash.getAccessPoint();
            if (null != accessPoint) {
                apn = apnMap.get(accessPoint.getName());
            }
        } else {
            apn = wifi;
        }

        return apn;
    }
    
	/**
	 * 图片上报备份服务器地址
	 * 
	 * @return ip地址
	 */
	private synchronized IpInfo getPicReportServerIP() {
		if (backupPicReportServerIPList.size() <= 0) {
			if (backupPicReportServerIPList.size() <= 0) {
                // The built-in entries cover only Unicom and CMCT.
                backupPicReportServerIPList.add(new IpInfo(new byte[]{},80,PIC_REPORT_IP,Operator.Unicom.operatorCode()));
                backupPicReportServerIPList.add(new IpInfo(new byte[]{},80,PIC_REPORT_IP,Operator.CMCT.operatorCode()));
			}
		}

		IpInfo ipInfo = null;
		int opeartor = getOperatorType();
		for (IpInfo item : backupPicReportServerIPList) {
			// With Unknown or Wi-Fi the Unicom entry is preferred; otherwise the entry must match
			// the operator exactly; if nothing matches, the first entry is used.
			if (opeartor == Operator.Unknown.operatorCode()
					|| opeartor == Operator.WIFI.operatorCode()) {
				if (item.operator == Operator.Unicom.operatorCode()) {
					ipInfo = item;
					break;
				}
			} else {
				if (opeartor == item.operator) {
					ipInfo = item;
					break;
				}
			}
		}
		if (ipInfo == null)
			ipInfo = backupPicReportServerIPList.get(0);
		return ipInfo;
	}
	
	/**
	 * Returns the first list entry whose ip differs from oldip, or oldip itself if every entry
	 * equals it. With ips [a, b], oldip a gives b and oldip c gives a. oldip must be non-null.
	 */
	public synchronized String getBackupServerIPByOldIP(String oldip) {
		if (backupServerIPList.size() <= 0) {
			if (backupServerIPList.size() <= 0) {
				backupServerIPList.add(new IpInfo(new byte[]{},80,BACK_SERVER_IP,Operator.CMCC.operatorCode()));
				backupServerIPList.add(new IpInfo(new byte[]{},80,BACK_SERVER_IP,Operator.Unicom.operatorCode()));
				backupServerIPList.add(new IpInfo(new byte[]{},80,BACK_SERVER_IP,Operator.CMCT.operatorCode()));
			}
		}
		
		String ip = oldip;
		for(IpInfo info : backupServerIPList){
			if(!oldip.equals(info.ip)) {
				ip = info.ip;
				break;
			}
		}
		return ip;

	}
	
	public synchronized void setOperator(int operator) {

		// Raw values 3, 5 and 8 map to CMCT, Unicom and CMCC, and anything else maps to Unknown;
		// the same mapping is used in getBackupServerIP.
		if(operator==3) {
			mOperator = Operator.CMCT.operatorCode();
		}else if(operator==5) {
			mOperator = Operator.Unicom.operatorCode();
		}else if(operator==8) {
			mOperator = Operator.CMCC.operatorCode();
		}else {
			mOperator = Operator.Unknown.operatorCode();
		}
		// The raw number is stored, not the mapped code.
		ExtraConfig.writeConfig("WIFI_OPERATOR", String.valueOf(operator));

        if (NetworkDash.isWifi()) {
			String bssid = WifiDash.getBSSID();
			if (bssid != null) {
				// Per-BSSID record in the form "operator:millis", so the operator choice is
				// remembered for each Wi-Fi network.
				ExtraConfig.writeConfig(bssid, String.valueOf(operator) + ":"
						+ System.currentTimeMillis());
			}
		}

		if (NetworkDash.isMobile()) {
			String apn = NetworkDash.getApnName();
			if (apn != null) {
				// Lowercased so that APN names differing only in case share one key.
				ExtraConfig.writeConfig(apn.toLowerCase(), String.valueOf(operator) + ":"
						+ System.currentTimeMillis());
			}
		}
	}
    

	/**
	 * 读取后台服务器地址
	 * 
	 * @return ip地址
	 */
	public synchronized IpInfo getBackupServerIP() {
		// Adds the same three built-in entries as getBackupServerIPByOldIP when the list is empty.
		if (backupServerIPList.size() <= 0) {
			backupServerIPList.add(new IpInfo(new byte[]{},80,BACK_SERVER_IP,Operator.CMCC.operatorCode()));
			backupServerIPList.add(new IpInfo(new byte[]{},80,BACK_SERVER_IP,Operator.Unicom.operatorCode()));
			backupServerIPList.add(new IpInfo(new byte[]{},80,BACK_SERVER_IP,Operator.CMCT.operatorCode()));
		}
		IpInfo ipInfo = null;
		int opeartor = getOperatorType();
		// On Wi-Fi the operator comes from the stored value read through ExtraConfig.readOperator;
		// for example, a stored "8" gives CMCC, while an unrecognised or unparsable value falls
		// back to Unicom.
		if (Operator.WIFI.operatorCode() == opeartor) {
			int wifiOperator;
			try {
				wifiOperator = Integer.parseInt(ExtraConfig.readOperator());
				if (wifiOperator==3) {
					opeartor = Operator.CMCT.operatorCode();
				} else if(wifiOperator==5){
					opeartor = Operator.Unicom.operatorCode();
				}else if (wifiOperator==8) {
					opeartor = Operator.CMCC.operatorCode();
				}else {
					opeartor = Operator.Unicom.operatorCode();
				}
			} catch (NumberFormatException e) {
				opeartor = Operator.Unicom.operatorCode();
			}
		}

		// Unknown is also treated as Unicom, so only real operator codes reach the search.
		if (Operator.Unknown.operatorCode() == opeartor) {
			opeartor = Operator.Unicom.operatorCode();
		}
		for (IpInfo item : backupServerIPList) {

			if (opeartor == item.operator) {
				ipInfo = item;
				break;
			}
		}
		// With no match, a fresh CMCC entry is returned without being added to the list.
		if (ipInfo == null)
			ipInfo = new IpInfo(new byte[]{},80,BACK_SERVER_IP,Operator.CMCC.operatorCode());
		return ipInfo;
	}

	/**
	 * 读取当前WIFI的优选服务器地址
	 * 
	 * @return ip地址
	 */
	public synchronized IpInfo getWifiOptimalServer() {
		// Returns null when no map entry exists, when there is no BSSID, or when the lookup
		// throws.
		IpInfo ipInfo = null;

		try {
			if (WifiOptimalServer != null && !WifiOptimalServer.isEmpty()) {
				String bssid = WifiDash.getBSSID();
				if (bssid != null) {
					ipInfo = WifiOptimalServer.get(bssid);
				}
			}
		} catch (Exception e) {

			WnsLog.i(TAG, "getWifiOptimalServer fail", e);
			ipInfo = null;
		}
		return ipInfo;
	}

    
    /**
     * 将IP表字符串转为IP表
     * 
     * @param jsonstr
     * @return
     */
    public static List<IpInfo> JsonStrToIpList(String jsonstr) {

        // Input must be an object holding an array; each element supplies an ip string, a numeric
        // port and an apn string parsed as the operator. Every entry is tagged OPTIMUM_IP here,
        // and saveIpInfo later overwrites the tag with the target list's type.
        List<IpInfo> iplist = new ArrayList<IpInfo>();

        // Null or zero-length input gives an empty list, not null, so updateIpList clears the
        // target list; for example, a missing config key clears that role's list.
        if (null != jsonstr && jsonstr.length() >= 1) {
            try {
                JSONObject jsonobj = new JSONObject(jsonstr);
                JSONArray jsonarr = jsonobj.getJSONArray(TAG_IP_ARRAY);
                
                for (int i = 0; i < jsonarr.length(); i++) {

                    JSONObject jsonIp = jsonarr.getJSONObject(i);
                    byte[] ip = Convert.strToIPv4(jsonIp.getString(TAG_IP));
                    int port = jsonIp.getInt(TAG_PORT);
					int apn = Integer.parseInt(jsonIp.getString(TAG_APN));
                    IpInfo ipInfo = new IpInfo(ip, port, OPTIMUM_IP,apn);
                    iplist.add(ipInfo);

                }
            } catch (Exception e) {
                // A malformed list (bad JSON or a non-numeric apn) gives null, so the servers
                // already there stay.
                WnsLog.e(TAG, "JsonStrToIpList fail", e);
                iplist = null;
            }

        }

        return iplist;
    }

	/**
	 * Processing order: optimum, backup and report lists, then the AccessCollector notification,
	 * then the picture report list, then the Wi-Fi section. Each while(true) loop runs once and
	 * serves only as a block that break can leave early.
	 */
	public synchronized void onConfigUpdate(Map<String, Map<String, Object>> config) {
		if (null == config || config.isEmpty()) {
			return;
		}

		while (true) {
			String mainkey = WNS_SERVER_LIST; // "WNSServerList"
			Map<String, Object> sublist = null;
			if (config.containsKey(mainkey)) {
				sublist = config.get(mainkey);
			} else {
				break;
			}
			if (null == sublist || sublist.isEmpty()) {
				break;
			}

			Object temp = sublist.get("OptimumIP");
            String OptimumIP = "";
            if (temp == null) {
                OptimumIP = "";
            } else {
                OptimumIP = temp.toString();
            }
            // A non-empty value that fails to parse leaves the existing list in place, while an
            // absent value empties it.
            List<IpInfo> OptimumList = JsonStrToIpList(OptimumIP);
			updateIpList(OptimumList, optimumIPList, OPTIMUM_IP);

			temp = sublist.get("BackupServer");
			String BackupServer = "";
			if (temp == null) {
			    BackupServer = "";
			} else {
			    BackupServer = temp.toString();
			}
			List<IpInfo> BackupServerlist = JsonStrToIpList(BackupServer);

			updateIpList(BackupServerlist, backupServerIPList, BACK_SERVER_IP);

	        temp = sublist.get("BackupReportServer");
	        String BackupReportServer = "";
	        if (temp == null) {
	            BackupReportServer = "";
	        } else {
	            BackupReportServer = temp.toString();
            }
	        
			List<IpInfo> reportServerList = JsonStrToIpList(BackupReportServer);

			updateIpList(reportServerList, backupReportServerIPList, REPORT_SERVER_IP);

			// Must run after the report list is replaced so AccessCollector receives the new
			// selection; if the list became empty, getBackupReportServerIP adds its built-in
			// entries first.
			onBackupReportSvrUpdate();
            
            temp = sublist.get(BACKUP_PIC_REPORT_SERVER);
            String PicReportServer = "";
            if (temp == null) {
                PicReportServer = "";
            } else {
                PicReportServer = temp.toString();
            }
            
            List<IpInfo> PicReportServerList = JsonStrToIpList(PicReportServer);
            
            updateIpList(PicReportServerList, backupPicReportServerIPList, PIC_REPORT_IP);

			break;
		}
		
		// port and ip are cast to String, so a non-String value throws ClassCastException, which
		// lands in the generic catch; a non-numeric port is logged, and in both cases nothing is
		// stored.
		while (true) {

			String mainkey = WIFI_OPTIMAL_SER;
			Map<String, Object> sublist = null;
			try {
				if (config.containsKey(mainkey)) {

					sublist = config.get(mainkey);
					if (sublist == null || sublist.isEmpty()) {
						break;
					}

					IpInfo WifiOptimalServerObj = new IpInfo();
					String port = (String) sublist.get(TAG_PORT);
					WifiOptimalServerObj.port = Integer.parseInt(port);
					WifiOptimalServerObj.ip = (String) sublist.get(TAG_IP);

					if (WifiDash.getBSSID() != null) {
						// Stored under the BSSID current at update time, replacing any earlier
						// entry for that access point.
						WifiOptimalServer.put(WifiDash.getBSSID(), WifiOptimalServerObj);

					}
					break;
				} else {
					break;
				}
			}catch (NumberFormatException e) {
				WnsLog.e(TAG, "NumberFormatException fail!");
			} catch (Exception e) {
				WnsLog.e(TAG, "Exception fail!");
			}
			break;

		}

	}
	
	/**
	 * 话单服配置更新通知
	 */
	private void onBackupReportSvrUpdate() {
		// Runs while onConfigUpdate holds the instance lock; the synchronized getter re-enters
		// that lock, which Java allows. The result is sent as "ip:port".
		IpInfo backupinfo = getBackupReportServerIP();
		String backupIP = backupinfo.getIp() + ":" + backupinfo.port;
		AccessCollector.setBackupIP(backupIP);
	}

	/**
	 * 根据mainKey读取IpInfo
	 * 
	 * @return
	 */
	public synchronized IpInfo get(String mainKey) {
		// Any unrecognised key returns null.
		if (DEFAULT_IP.equals(mainKey)) {
			return getDefaultIPInfo();
		} else if (BACKUP_REPORT_SERVER.equals(mainKey)) {
			return getBackupReportServerIP();
		} else if (BACKUP_SERVER.equals(mainKey)) {
			return getBackupServerIP();
		}  else if (BACKUP_PIC_REPORT_SERVER.equals(mainKey)) {
            return getPicReportServerIP();
        }
		return null;
	}
    
    /**
     * The int ip is turned into bytes and then a dotted string, and the wire apn becomes the
     * operator.
     */
    public static IpInfo toIpInfo(WnsIpInfo ipInfo, int type) {
        IpInfo ipInfo2 = new IpInfo();
        ipInfo2.operator = ipInfo.apn;
        ipInfo2.ip = Convert.IPv4ToStr(Convert.intToBytes(ipInfo.ip));
        ipInfo2.port = ipInfo.port;
        ipInfo2.type = type;
        ipInfo2.remark = ipInfo.remark;
        return ipInfo2;
    }
    
    /**
     * Narrowing casts truncate values: a port of 40000 becomes -25536 as a short, and the operator
     * keeps only its low byte. remark is not carried over and is set to null.
     */
    public static WnsIpInfo toWnsIpInfo(IpInfo ipInfo2) {
        WnsIpInfo ipInfo = new WnsIpInfo();
        ipInfo.apn = (byte) ipInfo2.operator;
        ipInfo.ip = Convert.bytesToInt(Convert.strToIPv4(ipInfo2.ip));
        ipInfo.port = (short) ipInfo2.port;
        ipInfo.remark = null;
        return ipInfo;
    }
}

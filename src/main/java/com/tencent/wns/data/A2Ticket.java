/*
 * Holds a set of byte-array credentials (a2, skey, vkey, openid, openkey, sid, webKey, stKey,
 * stSig), an int version and a per-domain map of pSkey values, and carries them across Android
 * Parcels. writeToParcel and readFromParcel must walk the fields in the same fixed order, which
 * differs from the declaration order: stKey and stSig travel after webKey, and version and the map
 * come last. CREATOR builds an empty instance and fills it through readFromParcel. Everything else
 * is plain getters and setters.
 */
package com.tencent.wns.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.base.util.DataUtils;

import java.util.Map;

public final class A2Ticket implements Parcelable {

    private byte[] a2;
    private byte[] stKey;
    private byte[] stSig;
    private byte[] skey;
    private byte[] vkey;
    private byte[] openid;
    private byte[] openkey;
    private byte[] sid;
    private byte[] webKey;
    private int version;

    /**
     * Keyed by domain string. It stays null until setpSkey or a parcel read supplies a map, and
     * getpSkey guards against that null.
     */
    private Map<String, byte[]> pSkey = null;
    
    /**
     * Must mirror writeToParcel field for field, since reading one field out of place shifts every
     * later value onto the wrong setter.
     */
    public void readFromParcel(Parcel source) {
        setA2(DataUtils.readParcelBytes(source));
        setSkey(DataUtils.readParcelBytes(source));
        setVkey(DataUtils.readParcelBytes(source));
        setOpenid(DataUtils.readParcelBytes(source));
        setOpenkey(DataUtils.readParcelBytes(source));
        setSid(DataUtils.readParcelBytes(source));
        setWebKey(DataUtils.readParcelBytes(source));
        setStKey(DataUtils.readParcelBytes(source));
        setStSig(DataUtils.readParcelBytes(source));
        setVersion(source.readInt());
        // Read last because writeToParcel writes the map last. The class loader passed is the one
        // that loaded Map.
        setpSkey(source.readHashMap(Map.class.getClassLoader()));

    }
    public void writeToParcel(Parcel dest, int flags) {
        DataUtils.writeParcelBytes(dest, getA2());
        DataUtils.writeParcelBytes(dest, getSkey());
        DataUtils.writeParcelBytes(dest, getVkey());
        DataUtils.writeParcelBytes(dest, getOpenid());
        DataUtils.writeParcelBytes(dest, getOpenkey());
        DataUtils.writeParcelBytes(dest, getSid());
        DataUtils.writeParcelBytes(dest, getWebKey());
        DataUtils.writeParcelBytes(dest, getStKey());
        DataUtils.writeParcelBytes(dest, getStSig());
        dest.writeInt(version);
        dest.writeMap(pSkey);
    }
    public int describeContents() {
        return 0;
    }
    public static final Parcelable.Creator<A2Ticket> CREATOR = new Parcelable.Creator<A2Ticket>() {
        public A2Ticket createFromParcel(Parcel source) {
            A2Ticket obj = new A2Ticket();
            obj.readFromParcel(source);
            return obj;
        }
        public A2Ticket[] newArray(int size) {
            return new A2Ticket[size];
        }
    };
    
    public byte[] getA2() {
        return a2;
    }
    public void setA2(byte[] a2) {
        this.a2 = a2;
    }
    public byte[] getStKey() {
        return stKey;
    }
    public void setStKey(byte[] stKey) {
        this.stKey = stKey;
    }
    public byte[] getStSig() {
        return stSig;
    }
    public void setStSig(byte[] stSig) {
        this.stSig = stSig;
    }
    public byte[] getSkey() {
        return skey;
    }
    public void setSkey(byte[] skey) {
        this.skey = skey;
    }
    public byte[] getVkey() {
        return vkey;
    }
    public void setVkey(byte[] vkey) {
        this.vkey = vkey;
    }
    public byte[] getOpenid(){
    	return openid;
    }
    public void setOpenid(byte[] openid){
    	this.openid = openid;
    }
    public byte[] getOpenkey(){
    	return openkey;
    }
    public void setOpenkey(byte[] openkey){
    	this.openkey = openkey;
    }
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public byte[] getSid() {
		return sid;
	}
	public void setSid(byte[] sid) {
		this.sid = sid;
	}
	public byte[] getWebKey() {
		return webKey;
	}
	public void setWebKey(byte[] webKey) {
		this.webKey = webKey;
	}
    
	public void setpSkey(Map<String, byte[]> pSkey) {
		this.pSkey = pSkey;
	}		
	/**
	 * Returns null both when no map is set and when the domain has no entry, so callers cannot
	 * tell the two cases apart.
	 */
	public byte[] getpSkey(String domain) {
		return pSkey != null ? pSkey.get(domain) : null;
    }
	public Map<String, byte[]> getpSkeyMap() {
		return pSkey;
    }
}

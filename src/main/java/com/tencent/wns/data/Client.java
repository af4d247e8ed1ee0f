/*
 * Bundles an app's identifying values (appId, release, version, build, QUA, syncAppId and a
 * BusinessType) and offers two ways to persist them. One is an Android Parcel, via
 * writeToParcel/readFromParcel, and the other is a semicolon-separated string, via
 * toString/fromString and the String constructor. Both paths keep a fixed field order. The
 * business type is written by BusinessType itself in the parcel and as its ordinal in the string.
 * Identity is the appId alone, because equals and hashCode ignore every other field.
 */
package com.tencent.wns.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.base.data.Convert;
import com.tencent.wns.data.Const.BusinessType;

/**
 * 封装Wns运行所需的一些客户端信息(SDK进行WNS初始化需要传入client信息)
 *
 */
public final class Client implements Parcelable {

    
    private int appId = 0;
    private int release = 0;
    private int syncAppId = 0;
    private String version = "N/A";
    private String build = "N/A";
    private String QUA = "N/A";
    /**
     * Defaults to SIMPLE. The six-argument constructor and strings without a seventh part also end
     * up with SIMPLE.
     */
    private BusinessType business = BusinessType.SIMPLE;

    public Client() {}
    public Client(int appId, int release, String version, String build, String QUA, int syncAppId) {
        this(appId, release, version, build, QUA, syncAppId, BusinessType.SIMPLE);
    }
    public Client(int appId, int release, String version, String build, String QUA, int syncAppId, BusinessType buss) {
        this.appId = appId;
        this.release = release;
        this.version = version;
        this.build = build;
        this.QUA = QUA;
        this.syncAppId = syncAppId;
        this.business = buss;
    }

    /**
     * 继Android 序列化接口后，从可视化字符串恢复
     * <br/>将去序列化和持久化的构造统一
     * @param savedInstance 持久化字符串
     */
    public Client(String savedInstance) {
        // Fields start at their declared defaults and are then overwritten by fromString. A string
        // with fewer than six parts therefore throws from here.
        fromString(savedInstance);
    }

    public void readFromParcel(Parcel source) {
        setAppId(source.readInt());
        setRelease(source.readInt());
        setVersion(source.readString());
        setBuild(source.readString());
        setQUA(source.readString());
        setSyncAppId(source.readInt());
        setBusiness(BusinessType.fromParcel(source));
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getAppId());
        dest.writeInt(getRelease());
        dest.writeString(getVersion());
        dest.writeString(getBuild());
        dest.writeString(getQUA());
        dest.writeInt(getSyncAppId());
        business.writeToParcel(dest);
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Client> CREATOR = new Parcelable.Creator<Client>() {
        public Client createFromParcel(Parcel source) {
            Client obj = new Client();
            obj.readFromParcel(source);
            return obj;
        }

        public Client[] newArray(int size) {
            return new Client[size];
        }
    };

    @Override
    public String toString() {
        // Produces the form fromString parses. For example, appId 5, release 2, version "1.0",
        // build "7", QUA "Q", syncAppId 0 gives "5;2;1.0;7;Q;0;" plus the business ordinal and a
        // closing ';'. Text fields containing ';' would split into extra parts when read back.
        return appId + ";" + release + ";" + version + ";" + build + ";" + QUA + ";" + syncAppId +  ";" + business.ordinal() + ";";
    }

    /**
     * 从静态字符串恢复
     * @param savedInstance
     */
    public void fromString(final String savedInstance) {
        // String.split drops the trailing empty part, so toString output yields seven parts. Fewer
        // than six parts throws ArrayIndexOutOfBoundsException on the indexing below.
        String parts[] = savedInstance.split(";");
        // Each numeric part passes 0 as the fallback value to Convert.strToInt.
        setAppId(Convert.strToInt(parts[0], 0));
        setRelease(Convert.strToInt(parts[1], 0));
        setVersion(parts[2]);
        setBuild(parts[3]);
        setQUA(parts[4]);
        setSyncAppId(Convert.strToInt(parts[5], 0));
        // Strings with only six parts get SIMPLE. Otherwise the seventh part is parsed with -1 as
        // its fallback and handed to fromOrdinal.
        setBusiness(parts.length > 6 ? BusinessType.fromOrdinal(Convert.strToInt(parts[6], -1)) : BusinessType.SIMPLE);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Client other = (Client) obj;
        // Only appId is compared, so two Clients that differ just in version or QUA are equal,
        // matching hashCode below.
        if (appId != other.appId)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return appId;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getRelease() {
        return release;
    }

    public void setRelease(int release) {
        this.release = release;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public String getQUA() {
        return QUA;
    }

    public void setQUA(String QUA) {
        this.QUA = QUA;
    }

    public int getSyncAppId() {
        return syncAppId;
    }

    public void setSyncAppId(int syncAppId) {
        this.syncAppId = syncAppId;
    }

    public BusinessType getBusiness() {
        return business;
    }

    public void setBusiness(BusinessType business) {
        this.business = business;
    }
}

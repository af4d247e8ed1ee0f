/*
 * Declares the calls a client makes on the service. These cover liveness, client registration, a
 * generic command channel with a callback, account and ticket lookups, and push, timer and config
 * settings. The file also carries both ends of the binder transport. Each transaction code pairs
 * one Proxy method with one case of Stub.onTransact, and the two must write and read the same
 * fields in the same order. A request carries the interface token and then the arguments; a reply
 * carries an exception header and then the result. Proxy sends every call through call(), which
 * decides who recycles each parcel.
 */
package com.tencent.wns.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.B2Ticket;

import java.util.Map;

/**
 * The service interface the client process calls across processes. It is written by hand in the
 * shape aidl generates: a local Stub the service extends, and a Proxy that marshals each call
 * into a Parcel. Bundles and tickets travel as a presence int followed by the parcelable; maps
 * travel through writeMap, so the receiving side always gets a HashMap.
 */
public interface IWnsService extends IInterface {

    /**
     * Takes no arguments; the boolean travels back as int 1 or 0.
     */
    boolean ping() throws RemoteException;

    /**
     * @return the pid of the service process
     */
    int setClientInfo(Bundle clientInfo) throws RemoteException;

    /**
     * The int result comes back in the reply at once, and later result Bundles for the same call
     * arrive through callback. A null callback is sent as a null binder and reaches the service as
     * null.
     */
    int invoke(int cmd, Bundle args, IRemoteCallback callback) throws RemoteException;

    /**
     * @return uin -> nameAccount of every logged-in account
     */
    Map<Long, String> getLoginedAccounts() throws RemoteException;

    /**
     * A null ticket crosses as a 0 flag and reads back as null.
     */
    A2Ticket getA2Ticket(String nameAccount) throws RemoteException;

    /**
     * @return a HashMap of AccountInfo -> A2Ticket
     */
    @SuppressWarnings("rawtypes")
    Map getA2TicketList(String[] nameAccounts) throws RemoteException;

    /**
     * Null handling matches getA2Ticket, but the lookup is keyed by uin instead of a name.
     */
    B2Ticket getB2Ticket(long uin) throws RemoteException;

    void setPushState(long uin, boolean enable, int type) throws RemoteException;

    void setExtraInfos(String sourceName, Bundle info) throws RemoteException;

    void setExtraParams(String key, String value) throws RemoteException;

    void setExtraParamsMemKV(String group, String key, String value) throws RemoteException;

    void setGuestMode(long uin, boolean guestMode) throws RemoteException;

    int getServerState() throws RemoteException;

    Map<String, Map<String, Object>> getConfig() throws RemoteException;

    /**
     * Arguments are written as id, start, end, then wifiOnly as int 1 or 0, and
     * TRANSACTION_setTimer reads them back in that order.
     */
    int setTimer(String id, long start, long end, boolean wifiOnly) throws RemoteException;

    int removeTimer(String id) throws RemoteException;

    boolean checkTimer(String id) throws RemoteException;

    boolean setXiaoMiId(long uin, String xmId) throws RemoteException;

    boolean setHuaweiId(long uin, String id) throws RemoteException;

    Map<String, Object> getServiceInfos(String key) throws RemoteException;

    void ackPush(long time, long ttl) throws RemoteException;

    /**
     * Base class the service implements. It takes each transaction on a binder thread and
     * dispatches it by code to the matching method of this interface.
     */
    public static abstract class Stub extends Binder implements IWnsService {
        static final String DESCRIPTOR = "com.tencent.wns.ipc.IWnsService";

        /**
         * Codes run on consecutively from FIRST_CALL_TRANSACTION, and both processes must use the
         * same numbering. Inserting a call in the middle shifts every later code, so a peer built
         * with the old order would reach the wrong case.
         */
        static final int TRANSACTION_ping = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_setClientInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_invoke = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getLoginedAccounts = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getA2Ticket = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getA2TicketList = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getB2Ticket = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setPushState = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setExtraInfos = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setExtraParams = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setExtraParamsMemKV = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_setGuestMode = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getServerState = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getConfig = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setTimer = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_removeTimer = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_checkTimer = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_setXiaoMiId = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_setHuaweiId = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_getServiceInfos = IBinder.FIRST_CALL_TRANSACTION + 19;
        /**
         * Last code; any higher or unknown code falls through to the default branch of onTransact.
         */
        static final int TRANSACTION_ackPush = IBinder.FIRST_CALL_TRANSACTION + 20;

        public Stub() {
            // Attaching under DESCRIPTOR lets asInterface find this Stub through
            // queryLocalInterface when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the Stub itself when the binder lives in this process, otherwise a Proxy.
         */
        public static IWnsService asInterface(IBinder obj) {
            // A null binder gives null rather than a Proxy.
            if (obj == null) {
                return null;
            }
            // A hit means caller and service share a process, so calls go straight to the Stub
            // with no parcelling. Otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWnsService) {
                return (IWnsService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Bundles read here get this class loader, so the parcelables inside them (Client,
         * Messenger, CustomizeServer) can be rebuilt.
         */
        private static Bundle readBundle(Parcel data) {
            // Mirrors Proxy.writeBundle: 0 stands for a null Bundle, and any other value means a
            // Bundle follows.
            Bundle b = null;
            if (data.readInt() != 0) {
                b = Bundle.CREATOR.createFromParcel(data);
                b.setClassLoader(IWnsService.class.getClassLoader());
            }
            return b;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every call case checks the interface token, reads the arguments in the order the
            // matching Proxy method wrote them, and calls the method. It then writes the exception
            // header before any result, because Proxy.call runs readException before the caller
            // reads the result.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // The standard interface query is answered with DESCRIPTOR and no token check.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_ping: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.ping();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setClientInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0 = readBundle(data);
                    int result = this.setClientInfo(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_invoke: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    Bundle arg1 = readBundle(data);
                    // A callback living in the service process is called directly, a remote one
                    // goes through IRemoteCallback's Proxy, and a null binder gives a null
                    // callback.
                    IRemoteCallback arg2 = IRemoteCallback.Stub.asInterface(data.readStrongBinder());
                    int result = this.invoke(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getLoginedAccounts: {
                    data.enforceInterface(DESCRIPTOR);
                    Map<Long, String> result = this.getLoginedAccounts();
                    reply.writeNoException();
                    // Whatever Map type the service returned, it is written as a size followed by
                    // key and value pairs. A null map is written with a negative size.
                    reply.writeMap(result);
                    return true;
                }
                case TRANSACTION_getA2Ticket: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    A2Ticket result = this.getA2Ticket(arg0);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        // The leading 1 tells Proxy.getA2Ticket that a ticket follows;
                        // PARCELABLE_WRITE_RETURN_VALUE marks the write as a return value.
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getA2TicketList: {
                    data.enforceInterface(DESCRIPTOR);
                    // Gives null when the proxy wrote a null array.
                    String[] arg0 = data.createStringArray();
                    Map<?, ?> result = this.getA2TicketList(arg0);
                    reply.writeNoException();
                    reply.writeMap(result);
                    return true;
                }
                case TRANSACTION_getB2Ticket: {
                    data.enforceInterface(DESCRIPTOR);
                    long arg0 = data.readLong();
                    B2Ticket result = this.getB2Ticket(arg0);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setPushState: {
                    data.enforceInterface(DESCRIPTOR);
                    long arg0 = data.readLong();
                    // Booleans travel as ints, and any non-zero value reads as true.
                    boolean arg1 = data.readInt() != 0;
                    int arg2 = data.readInt();
                    this.setPushState(arg0, arg1, arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setExtraInfos: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    // Uses the same flag format as setClientInfo's Bundle, rebuilt with this
                    // interface's class loader.
                    Bundle arg1 = readBundle(data);
                    this.setExtraInfos(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setExtraParams: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    String arg1 = data.readString();
                    this.setExtraParams(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setExtraParamsMemKV: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    String arg1 = data.readString();
                    // Read in the same group, key, value order that Proxy.setExtraParamsMemKV
                    // writes them.
                    String arg2 = data.readString();
                    this.setExtraParamsMemKV(arg0, arg1, arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setGuestMode: {
                    data.enforceInterface(DESCRIPTOR);
                    long arg0 = data.readLong();
                    boolean arg1 = data.readInt() != 0;
                    this.setGuestMode(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getServerState: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getServerState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    Map<String, Map<String, Object>> result = this.getConfig();
                    reply.writeNoException();
                    reply.writeMap(result);
                    return true;
                }
                case TRANSACTION_setTimer: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    // start and end are longs, so these must stay readLong. If they were read as
                    // ints, every later field would shift, wifiOnly included.
                    long arg1 = data.readLong();
                    long arg2 = data.readLong();
                    boolean arg3 = data.readInt() != 0;
                    int result = this.setTimer(arg0, arg1, arg2, arg3);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_removeTimer: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    int result = this.removeTimer(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_checkTimer: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    boolean result = this.checkTimer(arg0);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setXiaoMiId: {
                    data.enforceInterface(DESCRIPTOR);
                    long arg0 = data.readLong();
                    String arg1 = data.readString();
                    boolean result = this.setXiaoMiId(arg0, arg1);
                    reply.writeNoException();
                    // The setter's boolean goes back as 1 or 0, just as in setHuaweiId below.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setHuaweiId: {
                    data.enforceInterface(DESCRIPTOR);
                    long arg0 = data.readLong();
                    String arg1 = data.readString();
                    boolean result = this.setHuaweiId(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getServiceInfos: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    Map<String, Object> result = this.getServiceInfos(arg0);
                    reply.writeNoException();
                    reply.writeMap(result);
                    return true;
                }
                case TRANSACTION_ackPush: {
                    data.enforceInterface(DESCRIPTOR);
                    long arg0 = data.readLong();
                    long arg1 = data.readLong();
                    // time is read before ttl, matching Proxy.ackPush.
                    this.ackPush(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Binder's own handling takes the framework's reserved codes and returns false
                    // for codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side marshalling of every call. Package-visible, so a test in this package can
         * drive a round trip through transact and onTransact.
         */
        static class Proxy implements IWnsService {
            /**
             * The binder of the remote service; every call goes through its transact.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this Proxy object.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Writes the presence flag that Stub.readBundle expects: 1 followed by the Bundle, or
             * a lone 0 for null.
             */
            private static void writeBundle(Parcel data, Bundle b) {
                if (b != null) {
                    data.writeInt(1);
                    b.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            /**
             * Sends one call and returns the reply with the exception state already checked. The
             * caller reads the result and recycles the reply.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // On success the reply is handed to the caller, who must recycle it. Only on
                // failure is it recycled here.
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make a blocking call: this thread waits until the service's
                    // onTransact finishes.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the service recorded in the reply header and moves
                    // past that header, so the caller's first read is the result.
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    // The caller never receives the reply on this path, so it has to be recycled
                    // before rethrowing.
                    reply.recycle();
                    throw e;
                } finally {
                    // data is always recycled here, whether the call succeeds or throws, so
                    // callers must not reuse or recycle it after passing it in.
                    data.recycle();
                }
                return reply;
            }

            /**
             * Every request starts with the token that each Stub case checks with
             * enforceInterface; a request without it would throw there.
             */
            private static Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public boolean ping() throws RemoteException {
                // Each call that returns a value reads the result inside try/finally, so the reply
                // is recycled even when reading it throws.
                Parcel reply = call(TRANSACTION_ping, obtain());
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int setClientInfo(Bundle clientInfo) throws RemoteException {
                Parcel data = obtain();
                writeBundle(data, clientInfo);
                Parcel reply = call(TRANSACTION_setClientInfo, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int invoke(int cmd, Bundle args, IRemoteCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(cmd);
                writeBundle(data, args);
                // Only the callback's binder crosses; the service side wraps it back through
                // IRemoteCallback.Stub.asInterface.
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                Parcel reply = call(TRANSACTION_invoke, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public Map<Long, String> getLoginedAccounts() throws RemoteException {
                Parcel reply = call(TRANSACTION_getLoginedAccounts, obtain());
                try {
                    // Returns null when the service returned null, because the size read back is
                    // negative. Entries are rebuilt with this class's loader.
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public A2Ticket getA2Ticket(String nameAccount) throws RemoteException {
                Parcel data = obtain();
                data.writeString(nameAccount);
                Parcel reply = call(TRANSACTION_getA2Ticket, data);
                try {
                    // The flag decides whether a ticket is read; 0 gives null and the rest of the
                    // reply is left unread.
                    return reply.readInt() != 0 ? A2Ticket.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @SuppressWarnings("rawtypes")
            @Override
            public Map getA2TicketList(String[] nameAccounts) throws RemoteException {
                Parcel data = obtain();
                // A null array is written with a negative length and reaches the service as null.
                data.writeStringArray(nameAccounts);
                Parcel reply = call(TRANSACTION_getA2TicketList, data);
                try {
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public B2Ticket getB2Ticket(long uin) throws RemoteException {
                Parcel data = obtain();
                data.writeLong(uin);
                Parcel reply = call(TRANSACTION_getB2Ticket, data);
                try {
                    return reply.readInt() != 0 ? B2Ticket.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void setPushState(long uin, boolean enable, int type) throws RemoteException {
                Parcel data = obtain();
                data.writeLong(uin);
                data.writeInt(enable ? 1 : 0);
                data.writeInt(type);
                // Void calls still go through call, so an exception the service reported is
                // rethrown, and then the reply is recycled at once.
                call(TRANSACTION_setPushState, data).recycle();
            }

            @Override
            public void setExtraInfos(String sourceName, Bundle info) throws RemoteException {
                Parcel data = obtain();
                data.writeString(sourceName);
                writeBundle(data, info);
                call(TRANSACTION_setExtraInfos, data).recycle();
            }

            @Override
            public void setExtraParams(String key, String value) throws RemoteException {
                Parcel data = obtain();
                data.writeString(key);
                data.writeString(value);
                call(TRANSACTION_setExtraParams, data).recycle();
            }

            @Override
            public void setExtraParamsMemKV(String group, String key, String value) throws RemoteException {
                Parcel data = obtain();
                data.writeString(group);
                data.writeString(key);
                data.writeString(value);
                // The order group, key, value must match the TRANSACTION_setExtraParamsMemKV case.
                call(TRANSACTION_setExtraParamsMemKV, data).recycle();
            }

            @Override
            public void setGuestMode(long uin, boolean guestMode) throws RemoteException {
                Parcel data = obtain();
                data.writeLong(uin);
                data.writeInt(guestMode ? 1 : 0);
                call(TRANSACTION_setGuestMode, data).recycle();
            }

            @Override
            public int getServerState() throws RemoteException {
                Parcel reply = call(TRANSACTION_getServerState, obtain());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public Map<String, Map<String, Object>> getConfig() throws RemoteException {
                Parcel reply = call(TRANSACTION_getConfig, obtain());
                try {
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int setTimer(String id, long start, long end, boolean wifiOnly) throws RemoteException {
                Parcel data = obtain();
                data.writeString(id);
                data.writeLong(start);
                data.writeLong(end);
                // The order id, start, end, wifiOnly must match the TRANSACTION_setTimer case,
                // which reads two longs in the middle.
                data.writeInt(wifiOnly ? 1 : 0);
                Parcel reply = call(TRANSACTION_setTimer, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int removeTimer(String id) throws RemoteException {
                Parcel data = obtain();
                data.writeString(id);
                Parcel reply = call(TRANSACTION_removeTimer, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean checkTimer(String id) throws RemoteException {
                Parcel data = obtain();
                data.writeString(id);
                Parcel reply = call(TRANSACTION_checkTimer, data);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean setXiaoMiId(long uin, String xmId) throws RemoteException {
                Parcel data = obtain();
                data.writeLong(uin);
                data.writeString(xmId);
                Parcel reply = call(TRANSACTION_setXiaoMiId, data);
                try {
                    // Any non-zero int is true, matching the 1 or 0 the Stub writes.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean setHuaweiId(long uin, String id) throws RemoteException {
                Parcel data = obtain();
                data.writeLong(uin);
                data.writeString(id);
                Parcel reply = call(TRANSACTION_setHuaweiId, data);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public Map<String, Object> getServiceInfos(String key) throws RemoteException {
                Parcel data = obtain();
                data.writeString(key);
                Parcel reply = call(TRANSACTION_getServiceInfos, data);
                try {
                    // Values are rebuilt with the Proxy's class loader, so any parcelable types in
                    // them must be visible to that loader.
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void ackPush(long time, long ttl) throws RemoteException {
                Parcel data = obtain();
                data.writeLong(time);
                data.writeLong(ttl);
                // time is written before ttl, and the TRANSACTION_ackPush case reads them in that
                // order.
                call(TRANSACTION_ackPush, data).recycle();
            }
        }
    }
}

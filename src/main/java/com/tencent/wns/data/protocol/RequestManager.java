/*
 * Tracks sent requests by sequence number, stamps each outgoing request with a session id, and
 * routes each parsed downstream packet either to the request waiting on it or to a push handler.
 * handleRequest serialises a Request and registers it in requestMap. OnRecv then parses incoming
 * bytes with the shared parser and passes the result to handleResponse, which matches it by Seq.
 * Chunked TLV bodies arrive afterwards through onTlvRecv, which reads the seq number and cryptor
 * from the same parser, so it must follow the OnRecv of that packet. Requests leave requestMap on
 * reply, timeout, forced failure or reconnect; a second map of pending requests is drained by
 * forceAllTimeout and remainRequest.
 */
package com.tencent.wns.data.protocol;

import android.text.TextUtils;

import com.qq.jce.wup.UniAttribute;
import com.tencent.base.Global;
import com.tencent.base.data.Convert;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.push.BusinessPush;
import com.tencent.wns.data.push.GroupPushHandler;
import com.tencent.wns.data.push.IPush;
import com.tencent.wns.data.push.LogUploadPush;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfTokenInfo;
import com.tencent.wns.service.WakeLockManager;
import com.tencent.wns.service.WnsBinder;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.session.SessionManager;
import com.tencent.wns.session.TlvResponse;
import com.tencent.wns.util.DeviceInfos;
import com.tencent.wns.util.Parser;
import com.tencent.wns.util.compress.CompressionFactory;
import com.tencent.wns.util.compress.ICompression;
import com.tencent.wns.util.crypt.Cryptor;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RequestManager
{
  private static final String TAG = "RequestManager";
  /**
   * Added to each TLV chunk's byte count in onTlvRecv so the statistics include the per-chunk
   * header.
   */
  private static final int TLV_HEADER_LENGTH = 9;
  /**
   * Requests awaiting a reply, keyed by sequence number; only requests that need a response are
   * put here.
   */
  private ConcurrentHashMap<Integer, Request> requestMap = new ConcurrentHashMap<Integer, Request>();
  /**
   * Filled only through addPendingRequest and keyed by sequence number like requestMap; a request
   * may sit in both maps at once.
   */
  private ConcurrentHashMap<Integer, Request> allPendingRequestMap = new ConcurrentHashMap<Integer, Request>();

  /**
   * Keys are a command prefix for non-"wns" commands and the full command for "wns." commands,
   * matching the lookup in handleResponse.
   */
  private ConcurrentHashMap<String, IPush> pushMap = new ConcurrentHashMap<String, IPush>();
  private RequestManagerSink mSink = null;

  /**
   * Shared between OnRecv and onTlvRecv: the latter relies on the seq number and cryptor left by
   * the last parse.
   */
  private Parser parser = new Parser();
  private boolean mIsSessionIdSupported = false;
  /**
   * Zero means no session id is in use; reset to 0 whenever support is off or the server rejects
   * the hash.
   */
  private long mSessionId = 0L;

  private final String KEY_EXTRA_APP_DOWNLOAD = "app_dl_url";
  private final String KEY_EXTRA_PUSHACK = "PUSH_ATTACH";

  public RequestManager(RequestManagerSink sink)
  {
    this.pushMap.put("GroupPush", GroupPushHandler.getInstance());
    this.pushMap.put("wns.PushAudioChatSignal", GroupPushHandler.getInstance());
    this.pushMap.put("wns.logupload", LogUploadPush.Instance());
    this.pushMap.put("wns.push", BusinessPush.Instance());
    this.mSink = sink;
  }

  /**
   * Hashes the token key bytes (or the fixed bytes {1,1} when there is no key) plus device info
   * and QUA; String.hashCode widened to long, so the id stays within int range, and identical
   * inputs give the same id.
   */
  private long generateSessionId(Request request)
  {
    byte[] bs = null;
    QmfTokenInfo qmfTokenInfo = request.getTokenInfo();
    if (qmfTokenInfo != null && qmfTokenInfo.getKey() != null )
      bs = qmfTokenInfo.getKey();
    else
      bs = new byte[]{1,1};

    String QUA = Request.getQUA();

    String total = Convert.bytesToStr(bs) + DeviceInfos.getInstance().getSimpleDeviceInfos(false) + QUA;
    return total.hashCode();
  }

  public byte[] handleRequest(Request request)
  {

    byte[] sendBuf = null;
    if (request != null) {
      boolean isSessionChanged = true;
      // Pings neither compute nor update the id and are always sent as session-changed.
      if (!request.getCommand().equals("wns.ping"))
      {
        // Without support mSessionId is left as set by setSessionIdSupported (0), and every
        // request is marked changed.
        if(!mIsSessionIdSupported) {
          isSessionChanged = true;
        } else {

          long sessionId = generateSessionId(request);
          if(sessionId == mSessionId) {
            isSessionChanged = false;
          } else {
            mSessionId = sessionId;
            isSessionChanged = true;
          }
        }
      }
      else
      {
        WnsLog.i("RequestManager", "ping has no sessionid");
      }


      // Receives the current id even for pings; isSessionChanged tells the request whether the id
      // differs from the last one sent.
      sendBuf = request.executeRequest(mSessionId, isSessionChanged);

      if(sendBuf != null) {

        // Fire-and-forget requests are not tracked, so a reply to them falls through to push
        // routing in handleResponse.
        if(request.isNeedResponse()) {
          this.requestMap.put(request.getSeqNo(), request);
        }
      } else {
        WnsLog.e("RequestManager", "sendBuf is NULL handle Request fail");
      }
    }

    return sendBuf;
  }

  public void handleResponse(long uin, boolean isHasTlv, boolean needPushAck, QmfDownstream stream, long decodeBeginTime)
  {
    if (stream != null)
    {
      WnsLog.i("RequestManager", 
          String.format("[Session No:%d] ", new Object[] { Integer.valueOf(this.mSink != null ? this.mSink.getSessionNo() : 0) }) + 
          String.format("[S:%d] ", new Object[] { Integer.valueOf(stream.Seq) }) + 
          String.format("[C:%s] ", new Object[] { stream.ServiceCmd }) + 
          "handleResponse [WnsCode = " + stream.WnsCode + "]");

      // For TLV responses the entry is kept so onTlvRecv can find the request by seq; it is
      // removed there on the last chunk.
      Request request = this.requestMap.get(Integer.valueOf(stream.Seq));

      if(!isHasTlv) {
        this.requestMap.remove(Integer.valueOf(stream.Seq));
      }

      // A request only matches when its command equals the downstream command ignoring case, or
      // the downstream carries no command; anything else is treated as a push.
      if ((request != null) && ((request.getCommand().equalsIgnoreCase(stream.ServiceCmd)) || (TextUtils.isEmpty(stream.ServiceCmd))))
      {

        request.setHasTlv(isHasTlv);
        request.setRecvBeginTime(decodeBeginTime);
        request.setRecvTime(System.currentTimeMillis());

        if(!isHasTlv) {
          request.setRecvEndTime(System.currentTimeMillis());
        }
        // The download url comes from Extra under "app_dl_url", and a built-in message is used
        // when the server sends none; handling then continues below.
        if (stream.WnsCode == 1915)
        {
          String url = null;
          UniAttribute uniParameter = new UniAttribute();
          uniParameter.decode(stream.Extra);
          if ((!uniParameter.isEmpty()) && (uniParameter.containsKey("app_dl_url")))
          {
            url = (String)uniParameter.get("app_dl_url");
          }
          String errorMsg = "对不起，您的QQ号码没有获得内测资格，请下载外网正式版使用。";
          if (stream.WnsErrorMsg != null)
            errorMsg = stream.WnsErrorMsg;

          SessionManager.Instance().onDataReponseError(stream.WnsCode, errorMsg, url);
        }
        // The request is resent through the sink instead of being delivered; clearing the id makes
        // the next handleRequest see a mismatch (unless the hash itself is 0) and send the session
        // as changed.
        if (stream.WnsCode == 1053)
        {
          WnsLog.e("RequestManager", "handleResponse WnsCode == Error.WNS_CODE_ACC_INVALID_SESSIONHASH");
          setSessionId(0L);
          if(mSink != null) {
          mSink.reSend(request);
          }
        } else {
          // 1062 and 1065 still deliver the response below; 1065 also clears the session id and
          // drops the stored B2 ticket for this uin.
          if (stream.WnsCode == 1062) {
            WnsLog.w("RequestManager", "handleResponse WnsCode == " + 
                (int) stream.WnsCode + ", reconnect");
            if(mSink != null) {
            mSink.onSessionError(stream.WnsCode);
            }
          } else if((stream.WnsCode == 1065)){
            setSessionId(0L);
            TicketDB.deleteB2Ticket(uin);
          }

          if(request.isNeedResponse()) {
            request.setResponseUin(uin);
            request.setStream(stream);

            // Type 0 marks a whole response; onTlvRecv passes chunks with type 1.
            SessionManager.Instance().onDataResponse(request, 0);
          }
        }
      }
      else
      {
        // Example: "wns.push" has prefix "wns", so the full command is looked up and BusinessPush
        // handles it; "GroupPush.x" has prefix "GroupPush" and goes to GroupPushHandler.
        String cmd = stream.ServiceCmd;
        if ((cmd != null) && (cmd.length() > 0))
        {
          int dot = cmd.indexOf('.');
          String cmdPrefix = dot < 0 ? cmd : cmd.substring(0, dot);
          IPush push = null;
          if (!"wns".equals(cmdPrefix))
            push = this.pushMap.get(cmdPrefix);
          else {
            push = this.pushMap.get(cmd);
          }

          if (push != null)
          {
            // Pushes are dispatched only when a servant exists for this uin or the anonymous uin;
            // otherwise they are logged and dropped unacknowledged.
            if ((WnsBinder.Instance.bizServantFor(uin) != null)
                || (WnsBinder.Instance.bizServantFor(Const.Login.AnonymousUin) != null))
            {
              WnsLog.w("RequestManager", "is push message coming");
              // GroupPush is handled asynchronously; in the background a wake lock (lifetime from
              // config "WakeLockHandlePushLife", default 1000) keeps the device awake until the
              // callback acks and releases it, while in the foreground seq -1 is released.
              if (("GroupPush".equals(cmdPrefix)) )
              {
                int wakeLockSeq = -1;
                if (!WnsGlobal.isForeground()) 
                {
                  wakeLockSeq = WakeLockManager.getInstance().acquire(Global
                      .getContext(), ConfigManager.getInstance()
                      .getSetting()
                      .getLong("WakeLockHandlePushLife", 1000L));
                }
                // The anonymous callback can only capture a final local, so the reassigned
                // wakeLockSeq is copied.
                final int wakeLockSeqCopy = wakeLockSeq;
                push.handlePushAsync(stream, new IPush.HandlePushCallback()
                {
                  @Override
                  public void handledSucc()
                  {
                    if (needPushAck)
                      RequestManager.this.sendPushAck(stream);

                    WakeLockManager.getInstance().release(wakeLockSeqCopy);
                  }
                });
              }
              else
              {

                // The ack is sent only when the handler reports the push handled and the packet
                // asked for one.
                boolean handled = push.handlePush(stream);
                if ((handled) && (needPushAck))
                  sendPushAck(stream);
              }
            }
            else
            {
              WnsLog.e("RequestManager", "receive others push ,uin=" + uin);
            }
          }
          else {
            WnsLog.e("RequestManager", " got a unknown message1: cmd=" + stream.ServiceCmd + ", seqNo=" + stream.Seq);
          }

        }
        else
        {
          WnsLog.e("RequestManager", " got a unknown message2: cmd=" + stream.ServiceCmd + ", seqNo=" + stream.Seq);
        }
      }
    }
    else
      WnsLog.w("RequestManager", "handleResponse : null QmfDownstream.");
  }

  /**
   * The ack carries the string stored under "PUSH_ATTACH" in Extra (null when absent) and the
   * current time in seconds.
   */
  private void sendPushAck(QmfDownstream downStream) {
    UniAttribute uniParameter = new UniAttribute();
    uniParameter.decode(downStream.Extra);

    String ack = null;
    if ((!uniParameter.isEmpty()) && (uniParameter.containsKey(KEY_EXTRA_PUSHACK))) {
      ack = (String)uniParameter.get(KEY_EXTRA_PUSHACK);      
    }

    SessionManager.Instance().pushAck(downStream.Uin, downStream.ServiceCmd, downStream.Seq, System.currentTimeMillis() / 1000L, ack);

  }

  /**
   * Removes before failing, so a late reply for this cookie no longer matches and is routed as a
   * push.
   */
  public void notifyReadTimeout(int cookie)
  {
    Request request = this.requestMap.remove(Integer.valueOf(cookie));
    if (request != null)
    {
      request.requestFailed(515, "read time out");
    }
  }

  /**
   * Extends a tracked request once so at least half of the configured "RequestTimeout" remains.
   * Example: timeout 60000, 50000 elapsed gives leftTime 10000; a setting of 60000 gives
   * guaranteeTime 30000, so 20000 is added. When leftTime already covers the guarantee nothing
   * changes and the flag stays unset, so a later call can still extend.
   */
  public void addReadTimeout(int cookie)
  {
    Request request = this.requestMap.get(Integer.valueOf(cookie));
    if ((request != null) && (!request.hasAddTimeOut()))
    {
      int leftTime = request.getReqeustTimeOut() - (int)(System.currentTimeMillis() - request.getInitTime());
      long guaranteeTime = ConfigManager.getInstance().getSetting().getLong("RequestTimeout") / 2L;
      if (leftTime < guaranteeTime)
      {
        request.addTimeOut(guaranteeTime - leftTime);
        request.setHasAddTimeout(true);
      }
    }
  }

  /**
   * Support needs both config "EnableSessionId" == 1 and the server's flag; otherwise the id is
   * cleared so handleRequest sends 0.
   */
  public void setSessionIdSupported(boolean supported) {
    if(ConfigManager.getInstance().getSetting().getLong("EnableSessionId", 0) == 1) {
      mIsSessionIdSupported = supported;
    } else {
      mIsSessionIdSupported = false;
    }

    if(!mIsSessionIdSupported) {
      setSessionId(0);
    }
  }

  public void setSessionId(long sessionId) {
    mSessionId = sessionId;
  }

  public long getSessionId() {
    return mSessionId;
  }

  /**
   * Returns true only when a full downstream was parsed and dispatched; ping replies, synthesised
   * errors, null input and IOException return false.
   */
  public boolean OnRecv(byte[] buf)
  {
    if (buf == null) {
      return false;
    } else {
      this.parser.setDatas(buf);
      try {
        long decodeBeginTime = System.currentTimeMillis();
        QmfDownstream stream = this.parser.parse();
        if (stream == null)
        {
          if (this.parser.isPing())
          {
            // a ping reply has no downstream; drop the first waiting ping request
            Iterator<Integer> iterator = this.requestMap.keySet().iterator();
            while (iterator.hasNext())
            {
              Integer seqNo = iterator.next();
              Request request = this.requestMap.get(seqNo);
              if (request == null)
                continue;
              if ("wns.ping".equals(request.getCommand()))
              {
                this.requestMap.remove(seqNo);
                break;
              }

            }
          }
          else
          {
            // Synthesises a 601 error with the parser's seq and no command so the waiting request,
            // if any, fails through the normal handleResponse path.
            QmfDownstream downStream = new QmfDownstream();
            downStream.Seq = this.parser.getSeqNo();
            downStream.WnsCode = 601;
            downStream.WnsErrorMsg = com.tencent.wns.data.Error.getErrorMessage(601);
            handleResponse(this.parser.getUin(), this.parser.isTlvPack(), this.parser.isNeedPushAck(), downStream,
                decodeBeginTime);
          }
          return false;
        }

        // Support is refreshed from every parsed packet before dispatch, so a packet without the
        // flag clears the session id.
        setSessionIdSupported(this.parser.IsSessionIdSupported());
        if(this.parser.isOverload()) {
          SessionManager.Instance().onServerOverload();
        }
        handleResponse(this.parser.getUin(), this.parser.isTlvPack(), this.parser.isNeedPushAck(), stream, decodeBeginTime);
        return true;
      }
      catch (IOException e)
      {
        WnsLog.d("RequestManager", "OnRecv IOException");
      }

    }return false;
  }

  /**
   * Looks up the request by the seq of the last parsed packet. The last chunk removes the entry
   * before processing; decrypt or decompress failures (554, 555, 556) remove it early and report
   * the error. A request that needs no response is accepted without decoding and returns true.
   */
  public boolean onTlvRecv(boolean bCompreS, boolean bIsLast, int uncompressLen, byte[] bBuf)
  {
    Request request = this.requestMap.get(Integer.valueOf(this.parser.getSeqNo()));
    if (request == null) {
      WnsLog.e("RequestManager", "onTlvRecv request == null");
      return false;
    }
    if (true == bIsLast) {
      this.requestMap.remove(Integer.valueOf(this.parser.getSeqNo()));
      request.setRecvEndTime(System.currentTimeMillis());
    }

    if(request.isNeedResponse()) {
      // Counts the 9-byte header plus the still-encrypted chunk length.
      request.addTlvLengthAndStatistic(TLV_HEADER_LENGTH + bBuf.length);
      Cryptor cryptor = this.parser.createCryptor();
      if (cryptor == null)
      {
        WnsLog.e("RequestManager", "onTlvRecv createCryptor fail");
        return false;
      }
      byte[] DecryptTlvBuffer = cryptor.decrypt(bBuf);
      if (DecryptTlvBuffer == null)
      {
        this.requestMap.remove(Integer.valueOf(this.parser.getSeqNo()));
        request.onRequestComplete(554);
        request.notifyError(554, "onTlvRecv decrypt fail!");
        return false;
      }

      byte[] DecompressTlvBuffer = null;
      TlvResponse tlvResponse = null;
      if ((DecryptTlvBuffer != null) && (bCompreS))
      {
        ICompression compression = CompressionFactory.createCompression(CompressionFactory.METHOD.ZIP);
        if (compression == null)
        {
          WnsLog.e("RequestManager", "onTlvRecv createCompression fail");
          return false;
        }

        DecompressTlvBuffer = compression.decompress(DecryptTlvBuffer);


        if (DecompressTlvBuffer == null)
        {
          this.requestMap.remove(Integer.valueOf(this.parser.getSeqNo()));
          request.onRequestComplete(555);
          request.notifyError(555, "onTlvRecv decompress fail uncompressBuf = null!");
          return false;
        }

        // Example: a declared uncompressLen of 4096 with 4000 decompressed bytes fails with 556.
        if (uncompressLen != DecompressTlvBuffer.length)
        {
          this.requestMap.remove(Integer.valueOf(this.parser.getSeqNo()));
          request.onRequestComplete(556);
          request.notifyError(556, "onTlvRecv decompress fail uncompressLen[" + uncompressLen + "]  != uncompressBuf.length[" + DecompressTlvBuffer.length + "]");
          return false;
        }
        tlvResponse = new TlvResponse(request, bIsLast, DecompressTlvBuffer);
      } else {
        tlvResponse = new TlvResponse(request, bIsLast, DecryptTlvBuffer);
      }


      // Per-chunk TLV info is reset before dispatch so the next chunk starts its statistics
      // afresh.
      request.resetTlvInfo();
      SessionManager.Instance().onDataResponse(tlvResponse, 1);
    }

    return true;
  }

  /**
   * The weight is the number of requests still awaiting a reply.
   */
  public int getWeight()
  {
    return this.requestMap.size();
  }

  /**
   * Removes all timed-out requests first and notifies them afterwards, so a reply arriving during
   * the callbacks no longer finds them; returns the number failed with 515.
   */
  public int checkRequestsTimeout()
  {
    int timeoutCount = 0;
    ConcurrentLinkedQueue<Request> timeoutRequests = new ConcurrentLinkedQueue<Request>();
    Iterator<Integer> keyIterator = this.requestMap.keySet().iterator();
    while (keyIterator.hasNext())
    {
      Integer seqNo = keyIterator.next();
      Request request = this.requestMap.get(seqNo);
      if ((request == null) || (!request.isRequestTimeout()))
        continue;
      this.requestMap.remove(seqNo);
      timeoutRequests.add(request);
    }
    Iterator<Request> requestIterator = timeoutRequests.iterator();
    while (requestIterator.hasNext())
    {
      Request request = requestIterator.next();
      if (request == null)
        continue;
      WnsLog.e("RequestManager", "Request read time out command = " + request.getCommand() + " seqNo = " + request.getSeqNo());
      request.onRequestComplete(515);
      request.notifyError(515, "read time out");
      timeoutCount++;
    }

    timeoutRequests.clear();

    return timeoutCount;
  }

  /**
   * Empties both maps and fails every request with the given code. A request found in requestMap
   * is also removed from the pending map, so it is failed only once.
   */
  public void forceAllTimeout(int errCode, String msg)
  {
    ConcurrentLinkedQueue<Request> timeoutRequests = new ConcurrentLinkedQueue<Request>();
    Iterator<Integer> keyIterator = this.requestMap.keySet().iterator();
    while (keyIterator.hasNext())
    {
      Integer seqNo = keyIterator.next();
      if (seqNo == null)
        continue;

      Request request = this.requestMap.remove(seqNo);
      if (request != null) {
        timeoutRequests.add(request);
        removePendingRequest(request);
      }

    }

    // Removing while iterating is allowed because ConcurrentHashMap iterators are weakly
    // consistent and never throw ConcurrentModificationException.
    Iterator pendingIterator = this.allPendingRequestMap.entrySet().iterator();
    Map.Entry<Integer, Request> entry = null;
    Request req = null;
    while(pendingIterator.hasNext()) {

      entry = (Map.Entry)pendingIterator.next();
      req = entry.getValue();
      if(req != null) {
        removePendingRequest(req);
        timeoutRequests.add(req);
      }
    }

    Iterator<Request> requestIterator = timeoutRequests.iterator();
    while (requestIterator.hasNext())
    {
      Request request = requestIterator.next();
      if (request == null)
        continue;
      WnsLog.e("RequestManager", "forceAllTimeout requestMap request = " + request.getCommand() + " error code = " + errCode);
      request.requestFailed(errCode, msg);
    }

    timeoutRequests.clear();
  }

  public boolean isEmpty()
  {
    return this.requestMap.isEmpty();
  }

  /**
   * Returns the live map, not a copy; changes by callers affect tracking here.
   */
  public ConcurrentHashMap<Integer, Request> getRequestMap()
  {
    return this.requestMap;
  }

  /**
   * Clears requestMap: requests the sink reports as not fully sent are cached in SessionManager
   * for resend, while sent ones fail with 532 because their reply is lost; with no sink, all fail.
   * Then every pending request is moved to the cache.
   */
  public void remainRequest()
  {
    Iterator<Integer> keyIterator = this.requestMap.keySet().iterator();
    while (keyIterator.hasNext())
    {
      Integer seqNo = keyIterator.next();
      Request request = this.requestMap.remove(seqNo);
      if (request != null) {
        if (this.mSink != null && !this.mSink.isSendDone(seqNo)) {
          WnsLog.e("RequestManager", "remainRequest remain  request = " + request.getCommand() + ",seqNo = " + request.getSeqNo());
          SessionManager.Instance().addCacheRequest(request);
        }
        else
        {
          WnsLog.e("RequestManager", "remainRequest timeout  request = " + request.getCommand() + ",seqNo = " + request.getSeqNo() + ",mSink=" + mSink);

          request.requestFailed(532, "send done but network broken");
        }

        removePendingRequest(request);


      }

    }

    Iterator<Map.Entry<Integer, Request>> iterator = allPendingRequestMap.entrySet().iterator();
    Map.Entry<Integer, Request> entry = null;
    while(iterator.hasNext()) {
      entry = iterator.next();
      removePendingRequest(entry.getValue());
      SessionManager.Instance().addCacheRequest(entry.getValue());
    }
  }

  /**
   * True for an empty map; false as soon as one tracked request has not been marked sent by
   * onSendEnd.
   */
  public boolean isAllSendDone()
  {
    Iterator<Integer> keyIterator = this.requestMap.keySet().iterator();
    while (keyIterator.hasNext())
    {
      Integer seqNo = keyIterator.next();
      Request request = this.requestMap.get(seqNo);
      if ((request != null) && (!request.isSent()))
        return false;
    }
    return true;
  }

  /**
   * Returns whether the cookie is still tracked; the timestamp is set only in that case.
   */
  public boolean onSendBegin(int cookie)
  {
    if (this.requestMap.containsKey(Integer.valueOf(cookie)))
    {
      Request request = this.requestMap.get(Integer.valueOf(cookie));
      if (request != null)
        request.setSendBeginTime(System.currentTimeMillis());

      return true;
    }
    return false;
  }

  /**
   * Marks the request sent, which isAllSendDone and remainRequest depend on.
   */
  public boolean onSendEnd(int cookie)
  {
    if (this.requestMap.containsKey(Integer.valueOf(cookie)))
    {
      Request request = this.requestMap.get(Integer.valueOf(cookie));
      if (request != null)
      {
        request.setSendEndTime(System.currentTimeMillis());
        request.sent(true);
      }
      return true;
    }
    return false;
  }

  /**
   * Removes at most one "wns.handshake" entry, the first met in iteration order.
   */
  public void removeHandshakeRequest()
  {
    Iterator<Integer> keyIterator = this.requestMap.keySet().iterator();
    while (keyIterator.hasNext())
    {
      Integer seqNo = keyIterator.next();
      Request request = this.requestMap.get(seqNo);
      if ((request == null) || (!"wns.handshake".equals(request.getCommand())))
        continue;
      this.requestMap.remove(seqNo);
      break;
    }
  }

  /**
   * A request with the same seq replaces the earlier entry.
   */
  public void addPendingRequest(Request req) {

    if(req!=null) {
      this.allPendingRequestMap.put(req.getSeqNo(), req);
    }
  }

  /**
   * Returns the removed entry, or null when the request is null or was not pending.
   */
  public Request removePendingRequest(Request req) {
    Request pRequest = null;

    if(req !=null) {
      pRequest = this.allPendingRequestMap.remove(req.getSeqNo());
    } 
    return pRequest;
  }

  public Request getPendingRequest(Request req) {
    return req==null? null : this.allPendingRequestMap.get(req.getSeqNo());
  }
}

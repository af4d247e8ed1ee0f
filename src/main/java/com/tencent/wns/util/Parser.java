/*
 * Decodes one downstream packet held in a byte array. It checks a fixed header, records its flag
 * bits, uin and ticket bytes in fields, and picks a Cryptor from the encryption type. It then
 * decrypts the body, decompresses it if flagged, and JCE-decodes it into a QmfDownstream.
 * headerLength counts the bytes consumed and marks where the body starts. The instance is
 * stateful: the getters and the no-argument createCryptor() reflect the last packet, and fields
 * skipped by an early return keep values from an earlier one.
 */
package com.tencent.wns.util;

import com.tencent.base.data.Convert;
import com.tencent.base.util.Utils;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.WnsCmdMap;
import com.tencent.wns.data.protocol.Stream;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.util.compress.CompressionFactory;
import com.tencent.wns.util.crypt.Cryptor;
import com.tencent.wns.util.crypt.EmptyCryptor;
import com.tencent.wns.util.crypt.NoneCryptor;
import com.tencent.wns.util.crypt.WNSCryptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

public class Parser {

	/**
	 * Bit masks tested against the 4-byte flag word. A set PING_MASK stops parsing before the
	 * other bits are recorded.
	 */
	private static final int SUPPORT_SHORT_CMD = 0x200;
	private final static String TAG = Parser.class.getName();

	private static final int TLV_MASK = 0x10;
	private static final int SEESION_ID_MASK = 0x20;
	private static final int OVERLOAD_MASK = 0x40;
	private static final int PUSHACK_MASK = 0x80; // bit7, serverPush推送是否需要回包

	private static final int PING_MASK = 0x100;
	int seqNo = 0;

	long mUin = 0;
	boolean mIsTlvPack = false;
	byte mEnc = 1; // 1=B2票据,2=empty,3=ST,其它=none
	boolean mIsSessionIdSupported = false;
	private boolean mIsOverLoad = false;
	private boolean needPushAck;//bit7位为1表示需要回包 
	private boolean mIsPing = false;//表示是它服务端发的保活包，不是业务wup包
	/**
	 * Ticket bytes copied from the header. When the encryption type is 1, createCryptor compares
	 * them with the stored B2 tickets.
	 */
	byte[] b2 = null;
	private byte[] datas;

	/**
	 * the construtor to set the datas
	 * 
	 * @param datas
	 */
	public Parser(byte[] datas) {
		this.datas = datas;
	}
	public Parser() {
	}
	public long getUin() {
		return mUin;
	}

	public boolean isTlvPack() {
		return mIsTlvPack;
	}

	public int getSeqNo() {
		return seqNo;
	}

	public boolean IsSessionIdSupported() {
		return mIsSessionIdSupported;
	}

	public boolean isOverload() {
		return mIsOverLoad;
	}

	public boolean isPing() {
		return mIsPing;
	}
	
	/**
	 * the method to parse the datas
	 * 
	 * @return the QmfDownstream object
	 */
	public QmfDownstream parse() throws IOException  {
		// Cleared first so a ping result never carries over to the next packet.
		mIsPing = false;
		if (null == datas) {
			return null;
		}

		ByteArrayInputStream reader = new ByteArrayInputStream(datas);
		int headerLength = 0;
		// Fixed header layout: 4-byte marker, 4 ignored bytes, version, encryption type, 4-byte
		// flags, 4 ignored bytes, 8-byte uin, 2-byte B2 length, then the B2 bytes. The part before
		// the B2 data is 28 bytes.
		byte[] wns = Convert.readByte(reader, 4); // 0
		headerLength += 4;
		if (!Convert.compare(wns, Stream.WNS)) {
			// 包头标识不匹配，这包不是我们的包
			return null;
		}
		Convert.readByte(reader, 4); // 4
		headerLength += 4;
		int version = reader.read(); // 8
		headerLength += 1;
		// mEnc is stored before the ping check, so even a ping changes the type used later by
		// createCryptor().
		byte enc = mEnc = (byte) reader.read(); // 9
		headerLength += 1;
		byte[] flagBuf = Convert.readByte(reader, 4);
		headerLength += 4;
		int flag = Convert.bytesToInt(flagBuf);

		//判断服务端发送的ping请求回包
		if ((flag & PING_MASK) == PING_MASK) {
			//ping包直接丢弃
			WnsLog.i(TAG, "this is ping request");
			mIsPing = true;
			// Returning here leaves the TLV, session, overload, push-ack and uin fields as the
			// previous packet set them.
			return null;
		}

		if ((flag & TLV_MASK) == TLV_MASK) {
			mIsTlvPack = true;
		} else {
			mIsTlvPack = false;
		}

		if ((flag & SEESION_ID_MASK) == SEESION_ID_MASK) {
			mIsSessionIdSupported = true;
		} else {
			mIsSessionIdSupported = false;
		}

		if ((flag & OVERLOAD_MASK) == OVERLOAD_MASK) {
			mIsOverLoad = true;
		} else {
			mIsOverLoad = false;
		}

		// Sets a switch on the shared WnsCmdMap instance, so every non-ping packet overrides it
		// for all users of that map.
		if(Utils.Bit.has(flag, SUPPORT_SHORT_CMD)) {
			WnsCmdMap.instance().setEnableShortCommand(true);
		} else {
			WnsCmdMap.instance().setEnableShortCommand(false);
		}

		if ((flag & PUSHACK_MASK) == PUSHACK_MASK) {
			needPushAck = true;
		} else {
			needPushAck = false;
		}

		Convert.readByte(reader, 4);
		headerLength += 4;

		byte[] uin = new byte[8];
		Convert.readBytes(reader, uin, 0, 8);
		long luin = Convert.bytesToLong(uin);
		headerLength += 8; // 要加入uin的字节数

		mUin = luin;

		byte[] b2len = new byte[2];
		Convert.readBytes(reader, b2len, 0, 2);
		int ib2len = Convert.bytesToUshort(b2len);
		headerLength += 2;

		// Rejects a B2 length longer than the bytes left after the 28-byte prefix. For example, a
		// 40-byte packet leaves 12, so a length of 16 returns null before the array is allocated.
		if (ib2len < 0 || ib2len > datas.length - headerLength) {
			WnsLog.e(TAG, "b2 length out of range, b2len = " + ib2len + ", datas.len = " + datas.length);
			return null;
		}

		this.b2 = new byte[ib2len];
		Convert.readBytes(reader, b2, 0, ib2len);
		headerLength += ib2len;
		/*
		 * 根据b2，确定应该使用哪个ticket
		 */
		Cryptor cryptor = null;
		cryptor = createCryptor(enc, luin);
		if (null == cryptor) {
			WnsLog.e(TAG, "createCryptor fail");
			return null;
		}

		// With a 16-byte B2 and version 3, the body starts at offset 28 + 16 + 8 = 52. With
		// version 2 it starts at 48.
		headerLength = readExtraData(reader, headerLength, version);
		QmfDownstream downStream = extraDownStream(this.datas, headerLength, cryptor, luin, flag);
		if (downStream == null) {
			WnsLog.e(TAG, "[C:" + seqNo + "]downstream is null, headerLen =" + headerLength + ", flag = "
					+ flag + "enc = " + enc + " , datas=" + Convert.bytesToHexStr(datas));
			return null;
		}
		// When the decoded Seq is below 1 and differs from the header's sequence number, the
		// header value replaces it. For example, header 57 with body 0 gives 57, while body 60 is
		// kept.
		if (version > 2) {
			if ((downStream.Seq != this.seqNo) && (downStream.Seq < 1)) {
				downStream.Seq = seqNo;
			}
		}
		return downStream;
	}

	private int readExtraData(ByteArrayInputStream reader, int headerLength, int version) throws IOException {
		// Other versions consume nothing extra. Only versions 3 and 4 update seqNo, so for the
		// rest it keeps its previous value.
		switch (version) {
			case 2 : //兼容version2
				Convert.readByte(reader, 4);
				headerLength += 4;
				break;
			case 3 :
			case 4 :
				Convert.readByte(reader, 4);
				headerLength += 4;
				byte[] seqNo = Convert.readByte(reader, 4);
				this.seqNo = Convert.bytesToInt(seqNo);
				headerLength += 4;
		}
		return headerLength;
	}

	private QmfDownstream extraDownStream(byte[] datas, int headerLength, Cryptor cryptor, long
		luin, int flag) {
		QmfDownstream downStream = null;
		if (cryptor != null && datas != null) {
			// Guards the copy below against a negative length. headerLength equal to datas.length
			// gives an empty body.
			if (headerLength < 0 || headerLength > datas.length) {
				WnsLog.e(Parser.TAG, "header length out of range, headerLen = " + headerLength + ", data.len = " + datas.length);
				return null;
			}
			byte[] bussiBuffer = new byte[datas.length - headerLength];
			System.arraycopy(datas, headerLength, bussiBuffer, 0, datas.length - headerLength);

			byte[] outbuf = cryptor.decrypt(bussiBuffer);
			if (outbuf != null) {
				byte[] decompressBuf = null;
				// The compression bit decides whether a codec runs at all. Within it the ZIP bit
				// takes precedence over SNAPPY, and with neither bit set the NONE codec is still
				// invoked.
				if (Utils.Bit.has(flag, Stream.FLAG_COMPRESS)) { // 是否压缩
					if (Utils.Bit.has(flag, Stream.FLAG_ZIP)) { // gzip压缩
						decompressBuf = CompressionFactory.createCompression(CompressionFactory.METHOD.ZIP).decompress(outbuf);
					} else if (Utils.Bit.has(flag, Stream.FLAG_SNAPPY)) {// snappy压缩
						decompressBuf = CompressionFactory.createCompression(CompressionFactory.METHOD.SNAPPY).decompress(outbuf);
					} else {// 没压缩
						decompressBuf = CompressionFactory.createCompression(CompressionFactory.METHOD.NONE).decompress(outbuf);
					}
					downStream = WupTool.decodeWup(QmfDownstream.class, decompressBuf);
				} else {
					downStream = WupTool.decodeWup(QmfDownstream.class, outbuf);
				}
			} else {
				WnsLog.e(Parser.TAG, "decrypt failed , data.len = " + (datas != null ? datas.length : 0));
			}
		}
		return downStream;
	}

	/**
	 * the method to set the datas
	 * 
	 * @param data
	 */
	public void setDatas(byte[] data) {
		this.datas = data;
	}

	/**
	 * Chooses the key by encType: 1 uses a B2 ticket's B2Gt, 2 an EmptyCryptor, 3 the A2 ticket's
	 * ST key, and anything else a NoneCryptor. It returns null when type 1 or 3 finds no usable
	 * key.
	 */
	public Cryptor createCryptor(byte encType, long uin) {
		Cryptor cryptor = null;
		if (encType == 1) {

			if (b2 == null) {
				WnsLog.e(Parser.TAG, "create Cryptor fail B2 is NULL");
			} 
			else
			{
				B2Ticket b2TicketLastLocal = TicketDB.getLocalB2Ticket(uin);
				B2Ticket b2TicketOldLocal  = TicketDB.get_Last_LocalB2Ticket(uin);
				
				// The received B2 is matched first against the latest stored ticket, then against
				// the previous one. If neither matches, the latest ticket's key is still used when
				// present.
				if(b2TicketLastLocal!=null && Arrays.equals(b2,b2TicketLastLocal.getB2())){
					//b2和最新ticket相等
					if(b2TicketLastLocal.getB2Gt() != null) {
						cryptor = new WNSCryptor(encType, b2TicketLastLocal.getB2Gt());
					}
				}
				else
				{
					if(b2TicketOldLocal!=null&&Arrays.equals(b2, b2TicketOldLocal.getB2())){
						//b2和旧ticket相等
						WnsLog.e(Parser.TAG,"B2 change, use old B2 ticket!");
						if(b2TicketOldLocal.getB2Gt() != null) {
							cryptor = new WNSCryptor(encType, b2TicketOldLocal.getB2Gt());
						}
					}
					else
					{
						//b2和新旧ticket都不相等，匹配不上
						WnsLog.e(Parser.TAG,"B2 not match use new B2 ticket!");
						if(b2TicketLastLocal!=null && b2TicketLastLocal.getB2Gt() != null) {
							cryptor = new WNSCryptor(encType, b2TicketLastLocal.getB2Gt());
						}
					}
				}
			} 
		}  
		else if (encType == 2) {
			cryptor = new EmptyCryptor();
		} else if (encType == 3) {
			A2Ticket a2ticket = TicketDB.getLocalA2Ticket(uin);
			if (a2ticket != null && a2ticket.getStKey() != null) {
				cryptor = new WNSCryptor(encType, a2ticket.getStKey());
			}
		} else {
			cryptor = new NoneCryptor();
		}
		return cryptor;
	}
	
	/**
	 * Meaningful only after parse(), since it uses the encryption type and uin stored from the
	 * last packet.
	 */
	public Cryptor createCryptor(){
		return createCryptor(mEnc,mUin);
	}

	public boolean isNeedPushAck() {
		return needPushAck;
	}
	public void setNeedPushAck(boolean needPushAck) {
		this.needPushAck=needPushAck;
	}
}

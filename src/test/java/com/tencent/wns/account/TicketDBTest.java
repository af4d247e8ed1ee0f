package com.tencent.wns.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.tencent.base.Global;
import com.tencent.wns.account.storage.AbsStorage;
import com.tencent.wns.account.storage.DBStorage;
import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.AccountInfo;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.PushData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketDBTest {

	private static byte[] bytes(String s) {
		return s.getBytes();
	}

	private static PushData push(long time) {
		PushData d = PushData.create();
		d.setTime(time);
		d.setAddTime(time);
		d.setData(bytes("push" + time));
		return d;
	}

	/**
	 * What TicketDB and its storage save is read back by a second storage on the same database
	 * (a reload): A2, the latest B2 under its login type (the replaced one stays in memory as the
	 * previous B2), and the pushes left after deleting by time.
	 */
	@Test
	public void ticketsAndPushesSurviveReload() {
		B2Ticket first = new B2Ticket(123, bytes("b2-one"), bytes("gt-one-0123456789"), bytes("uid"));
		B2Ticket second = new B2Ticket(123, bytes("b2-two"), bytes("gt-two-0123456789"), bytes("uid"));
		// Saving a second B2 for the same uin and login type keeps the first in memory as the
		// previous one.
		TicketDB.saveB2Ticket(123, first, 1);
		TicketDB.saveB2Ticket(123, second, 1);
		assertSame(second, TicketDB.getLocalB2Ticket(123));
		assertSame(first, TicketDB.get_Last_LocalB2Ticket(123));

		A2Ticket a2 = new A2Ticket();
		a2.setA2(bytes("a2"));
		a2.setSkey(bytes("@skey"));
		AbsStorage storage = TicketDB.getStorage();
		storage.updateA2Ticket("10001", a2);
		storage.addPushData(123, push(100), (byte) 1);
		storage.addPushData(123, push(200), (byte) 1);
		// Pushes with time up to 100 are deleted: one of the two goes, and 200 stays.
		assertEquals(1, storage.delOldPushDataByTime(123, 100));

		// A new DBStorage reads the database again instead of TicketDB's in-memory copies.
		DBStorage reloaded = new DBStorage(Global.getContext());
		B2Ticket b2 = reloaded.getB2Ticket("123", 1);
		assertArrayEquals(second.getB2(), b2.getB2());
		assertArrayEquals(second.getB2Gt(), b2.getB2Gt());
		// The B2 was saved only under login type 1, so type 0 finds nothing.
		assertEquals(null, reloaded.getB2Ticket("123", 0));
		A2Ticket readA2 = reloaded.getA2Ticket("10001");
		assertArrayEquals(a2.getA2(), readA2.getA2());
		assertArrayEquals(a2.getSkey(), readA2.getSkey());
		PushData[] left = reloaded.getAllPushData(123);
		assertEquals(1, left.length);
		assertEquals(200, left[0].getTime());
		reloaded.destroy();
	}

	/** User info saved again for the same uin under another account name updates that uin's row. */
	@Test
	public void userInfoMatchingByUinIsUpdated() {
		DBStorage storage = new DBStorage(Global.getContext());
		AccountInfo info = new AccountInfo();
		info.setNameAccount("alice");
		info.setUin(123);
		storage.updateUserInfo(info);
		info.setNameAccount("alice@mail");
		storage.updateUserInfo(info);
		// Rows match by uin, not by name, so there is still one row, now renamed.
		assertEquals(1, storage.getUserInfoList().size());
		assertEquals("alice@mail", storage.getUserInfoList().get(0).getNameAccount());
		storage.destroy();
	}
}

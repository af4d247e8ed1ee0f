package com.tencent.wns.wtlogin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tencent.wns.account.TicketDB;
import com.tencent.wns.data.A2Ticket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WtLoginTaskTest {

	/**
	 * A refresh sign-in (action 102) ends through the helper callback with the account and its
	 * tickets, and the service's ticket store then finds the same A2 locally.
	 */
	@Test
	public void refreshLoginHandsBackTickets() throws Exception {
		final BlockingQueue<WtLoginResult> results = new ArrayBlockingQueue<WtLoginResult>(1);
		WtLoginTask task = new WtLoginTask("10001", 102, null, 549000910L, 549000910L, 1L, null);
		task.setListener(new WtLoginListener() {
			@Override
			public void onWtLoginComplete(WtLoginTask t, WtLoginResult r) {
				results.add(r);
			}
		});
		task.start();

		WtLoginResult r = results.poll(10, TimeUnit.SECONDS);
		assertNotNull(r);
		assertEquals(0, r.getErrCode());
		assertEquals(10001L, r.getAccountInfo().getUin());
		assertEquals(16, r.getA2Ticket().getStKey().length);
		A2Ticket local = TicketDB.getLocalA2Ticket(10001L);
		assertArrayEquals(r.getA2Ticket().getA2(), local.getA2());
	}
}

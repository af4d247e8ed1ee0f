package com.tencent.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.wns.data.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalTest {

	/**
	 * The app is started through BaseApplication (robolectric.properties), whose onCreate
	 * initialises Global before anything reads it, as Const.Push needs.
	 */
	@Test
	public void baseApplicationInitialisesGlobal() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
		assertEquals(RuntimeEnvironment.getApplication(), Global.getContext());
		assertNotNull(Global.getHostInterface());
		// The action is built from the package name: com.example would give
		// com.example.wns.push.recv. Global must therefore hold the context before Const.Push is
		// first read.
		assertEquals(Global.getContext().getPackageName() + ".wns.push.recv", Const.Push.BROADCASTER_WNS_RECV_PUSH);
	}
}

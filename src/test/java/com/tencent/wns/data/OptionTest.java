package com.tencent.wns.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.base.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionTest {

	/**
	 * Both ways of saving reach the preferences file: commit on the returned editor, and a later
	 * Option.commit(); remove drops a value.
	 */
	@Test
	public void valuesPersistThroughSharedEditor() {
		Option.putString("name", "wns").commit();
		Option.putLong("time", 42L);
		Option.putInt("count", 7);
		Option.remove("gone");
		Option.commit();

		SharedPreferences file = Global.getContext().getSharedPreferences("wns_option", Context.MODE_PRIVATE);
		assertEquals("wns", file.getString("name", null));
		assertEquals(42L, file.getLong("time", 0));
		assertEquals(7, Option.getInt("count", 0));

		Option.remove("name").commit();
		assertEquals("none", Option.getString("name", "none"));
	}
}

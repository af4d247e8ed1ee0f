package com.tencent.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class SafeModeMapFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The tag and config files must survive a restart with their types; a null string removes the
	 * key, so getUpdateUrl falls back to its default.
	 */
	@Test
	public void committedValuesReloadTypedAndNullRemoves() throws Exception {
		String path = new File(tmp.getRoot(), "SAFE_MODE_TAG_NEW.safe").getPath();
		SafeModeMapFile file = new SafeModeMapFile(path);
		file.putBoolean("enterTag", true);
		file.putLong("displayTag", 7);
		file.putString("url", "x");
		// Putting null removes the key, so a later read returns the caller's default.
		file.putString("url", null);
		file.putString("scene", "DB_FAIL");
		file.commit();

		SafeModeMapFile again = new SafeModeMapFile(path);
		assertTrue(again.getBoolean("enterTag", false));
		// Stored with putLong and read with getInt: 7 fits in an int and comes back unchanged.
		assertEquals(7, again.getInt("displayTag", -1));
		assertEquals("def", again.getString("url", "def"));
		// A string value read as a long yields the default rather than throwing.
		assertEquals(-1, again.getLong("scene", -1));
		again.clear().commit();
		assertTrue(new SafeModeMapFile(path).isEmpty());
		// Once commit has finished, no .tmp file is left beside the real one.
		assertFalse(new File(path + ".tmp").exists());
	}
}

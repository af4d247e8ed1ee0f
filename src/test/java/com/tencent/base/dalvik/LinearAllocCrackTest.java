package com.tencent.base.dalvik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.base.dalvik.DvmResult.LinearAllocResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinearAllocCrackTest {

	/**
	 * Above Android 3.0 there is no LinearAlloc to resize: the answer says so through the logger,
	 * without the native library. The map of this process parses and holds its heap.
	 */
	@Test
	public void noResizeNeededAndOwnHeapFound() {
		final List<String> logged = new ArrayList<String>();
		// The logger is static, so the finally block resets it to null and later tests do not
		// write into this list.
		LinearAllocCrack.setDebugOutput(new IDvmLogger() {
			public void dvmDebugOutput(int priority, String tag, String msg, Throwable tr) {
				logged.add(msg);
			}
		});
		try {
			assertEquals(LinearAllocResult.SUCCESS_NO_NEED,
					LinearAllocCrack.resizeLinearAlloc(RuntimeEnvironment.getApplication()));
		} finally {
			LinearAllocCrack.setDebugOutput(null);
		}
		// Exactly one line is logged: the no-need path logs once and nothing else.
		assertEquals(1, logged.size());
		assertTrue(logged.get(0).startsWith("no need to resize LinearAlloc"));
		// The same message is also kept in the in-memory log that getAllLogs returns.
		assertTrue(LinearAllocCrack.getAllLogs().contains(logged.get(0)));

		List<MemoryMap> maps = MemoryMap.getSelfMap();
		// Sorted by start address first, so findFirst returns the lowest-addressed heap mapping.
		MemoryMap.sortByStartAddr(maps);
		MemoryMap heap = MemoryMap.findFirst(maps, LinearAllocCrack.MMAP_PROCESS_HEAP);
		assertNotNull(heap);
		assertTrue(heap.getEndAddr() > heap.getStartAddr());
		// rw-p means read, write and private, with no execute bit.
		assertEquals(MemoryMap.Perm.Read | MemoryMap.Perm.Write | MemoryMap.Perm.Private, heap.getPerms());
	}

	/** The maps file gives addresses and offset in hex, the inode in decimal. */
	@Test
	public void mapLineParses() throws Exception {
		File f = File.createTempFile("maps", null);
		f.deleteOnExit();
		// 0001f000 is hex (0x1f000 = 126976), while 101327 is the inode in decimal.
		Files.write(f.toPath(), "7f00a000-7f00c000 r-xp 0001f000 fe:00 101327 /usr/lib/libc.so\n".getBytes("UTF-8"));
		MemoryMap m = MemoryMap.readAsMap(f.getPath()).get(0);
		assertEquals(0x7f00a000L, m.getStartAddr());
		assertEquals(0x1f000L, m.getOffset());
		assertEquals(101327, m.getInode());
		assertEquals("/usr/lib/libc.so", m.getPathName());
	}
}

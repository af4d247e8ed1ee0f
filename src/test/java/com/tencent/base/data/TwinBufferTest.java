package com.tencent.base.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TwinBufferTest {

	/**
	 * A producer still adding to a buffer while it is exported (as one holding the old write
	 * buffer after a swap does) loses nothing: each element comes out in this or the next export.
	 */
	@Test
	public void addsDuringExportAreExportedLater() throws Exception {
		// The race does not show on every run, so it is repeated ten times.
		for (int round = 0; round < 10; round++) {
			final TwinBuffer.OnlyBuffer<Integer> buffer = new TwinBuffer.OnlyBuffer<Integer>();
			final int count = 100000;
			Thread producer = new Thread(() -> {
				for (int i = 0; i < count; i++) {
					buffer.add(i);
				}
			});
			producer.start();
			int exported = 0;
			// Exports run over and over while the producer is still adding, so the adds race with
			// exportAll.
			while (producer.isAlive()) {
				exported += buffer.exportAll().size();
			}
			producer.join();
			// This last export after join collects what the loop's final export missed.
			exported += buffer.exportAll().size();
			assertEquals(count, exported);
		}
	}
}

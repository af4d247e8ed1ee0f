/*
 * Runs three tasks for the same account through the WtHelper singleton, ends only the first by its
 * task id, and checks which listeners fired and in what order.
 */
package com.tencent.wns.wtlogin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WtHelperTest {

	/** Tasks with the id of a running one join it: each listener given hears its end once. */
	@Test
	public void duplicateTasksJoinTheRunningTask() {
		final List<String> heard = new CopyOnWriteArrayList<String>();
		WtBaseTask[] tasks = new WtBaseTask[3];
		for (int i = 0; i < tasks.length; i++) {
			final String name = "task" + i;
			tasks[i] = new WtBaseTask();
			tasks[i].setNameAccount("10001");
			// Task 1 gets no listener, so only task0 and task2 can appear in heard.
			if (i != 1) {
				tasks[i].setListener(new WtBaseListener() {
					public void onTaskComplete(WtBaseTask task, WtBaseResult result) {
						heard.add(name);
					}
				});
			}
			WtHelper.getInstance().execute(tasks[i]);
		}
		// Only task0's id is ended; task2 is heard because it joined task0, and the assertion also
		// fixes the order as the order of execute calls.
		WtHelper.getInstance().endTask(tasks[0].getTaskId(), null);
		assertEquals(Arrays.asList("task0", "task2"), heard);
	}
}

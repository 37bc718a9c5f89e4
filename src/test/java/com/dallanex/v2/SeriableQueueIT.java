/*
 * Tests SeriableQueue through its public calls only. The name passed in is a path prefix, and the
 * queue's file is that prefix plus ".seri". The first test closes and reopens the queue and
 * expects all 1500 entries back, ahead of three new ones. The second test expects pushes to go on
 * working when that file cannot be created.
 */
package com.dallanex.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 持久化队列: 超过内存上限的部分写入NAME.seri, 关闭后重开按入队顺序取回; 写不了文件时留在内存
 */
public class SeriableQueueIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void entriesPastTheMemoryLimitComeBackInOrderAfterReopen() {
		String name = new File(tmp.getRoot(), "q").getPath();
		SeriableQueue q = new SeriableQueue(name);
		for (int i = 0; i < 1500; i++) {
			q.push(i);
		}
		q.close();
		assertTrue(new File(name + ".seri").exists());
		// The reopened queue must report the 1500 entries that were read back before anything new
		// is pushed. The three later pushes must then pop after them.
		q = new SeriableQueue(name);
		assertEquals(1500, q.size());
		for (int i = 1500; i < 1503; i++) {
			q.push(i);
		}
		for (int i = 0; i < 1503; i++) {
			assertEquals(i, q.pop());
		}
		assertTrue(q.isEmpty());
	}

	@Test
	public void entriesStayInMemoryWhenTheSpillFileCannotBeWritten() {
		String name = new File(tmp.getRoot(), "q").getPath();
		SeriableQueue q = new SeriableQueue(name);
		// A directory now sits on the spill path, so any attempt to write that file as a regular
		// file fails.
		assertTrue(new File(name + ".seri").mkdir());
		q.push(1);
		// Pushing an array is expected to enqueue its elements one by one, because 2 and 3 are
		// popped separately below.
		q.push(new Integer[] { 2, 3 });
		for (int i = 1; i <= 3; i++) {
			assertEquals(i, q.pop());
		}
	}
}

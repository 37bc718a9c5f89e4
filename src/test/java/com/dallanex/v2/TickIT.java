/*
 * Tests scheduling in two ways. The first test starts a child server with configured ticks and
 * counts their output lines across reloads. Later tests call the TickServer singleton in this JVM,
 * so every test uses its own tick name and removes it at the end. The last test computes
 * CronTickInf next run times from GregorianCalendar values in the default time zone.
 */
package com.dallanex.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 定时任务: 配置中的Tick、TickServer.addTick/removeTick、CronTickInf的下次执行时间
 */
public class TickIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * spec must close the Tick start tag with ">" and may add child elements, as the cron spec
	 * does. TestTick is expected to print "tick NAME" on each run.
	 */
	private static String tick(String name, String spec) {
		return "<Tick name=\"" + name + "\" class=\"com.dallanex.test.TestTick\" " + spec
				+ "<Parameters><Parameter name=\"name\" value=\"" + name + "\"/></Parameters></Tick>";
	}

	private File config(String ticks) throws Exception {
		ServerProcess.write(new File(tmp.getRoot(), "server.xml"), "<Server><Ticks>" + ticks + "</Ticks></Server>");
		return tmp.getRoot();
	}

	private static int count(ServerProcess server, String text) {
		// Same counting as ServerProcess.await: pieces minus one is the number of whole "text\n"
		// lines.
		return server.output().split(text + "\n", -1).length - 1;
	}

	@Test
	public void configuredTicksRunOnTimeAcrossReloadsAndStopWhenRemoved() throws Exception {
		String every = tick("every", "interval=\"1\">");
		String cron = tick("cron", "tick-type=\"Cron\"><seconds>*</seconds>");
		// About 1.5 s plus three reloads 1 s apart gives roughly 4.5 s. A tick once a second
		// should run 3 to 5 times, and rewriting an unchanged configuration must neither restart
		// nor duplicate it.
		try (ServerProcess server = new ServerProcess(config(every + cron), "server")) {
			Thread.sleep(1500);
			for (int i = 0; i < 3; i++) {
				config(every + cron);
				Thread.sleep(1000);
			}
			int n = count(server, "tick every"), c = count(server, "tick cron");
			assertTrue(server.output(), 3 <= n && n <= 5);
			assertTrue(server.output(), 3 <= c && c <= 5);
			// After "every" is removed, its count must stay fixed for 2 s while cron keeps running
			// at least twice more.
			config(cron);
			server.await("Tick[every] closed.", 5000);
			n = count(server, "tick every");
			Thread.sleep(2000);
			assertEquals(n, count(server, "tick every"));
			assertTrue(count(server, "tick cron") >= c + 2);
		}
	}

	/**
	 * Throws on the first run only, so later runs show that an exception does not cancel the
	 * schedule.
	 */
	private static TickIntf throwingOnFirstRun(AtomicInteger runs) {
		return () -> {
			if (runs.incrementAndGet() == 1)
				throw new IllegalStateException("第一次执行出错");
		};
	}

	@Test
	public void addedTicksKeepTheirIntervalAfterAThrowUntilRemoved() throws Exception {
		AtomicInteger runs = new AtomicInteger(), skipRuns = new AtomicInteger();
		// 执行后才重新排期的类型, 和执行前就重新排期的类型
		TickServer.getInstance().addTick("added", throwingOnFirstRun(runs), TickType.Timer_WithFixedDelay, 200);
		TickServer.getInstance().addTick("skip", throwingOnFirstRun(skipRuns), TickType.Timer_AtFixedRate_OnDoing_Skip, 200);
		// At 200 ms for 1.1 s, about 5 runs are expected. After removal, a 500 ms wait must add
		// none.
		Thread.sleep(1100);
		TickServer.getInstance().removeTick("added");
		TickServer.getInstance().removeTick("skip");
		int n = runs.get();
		assertTrue("runs: " + n, 4 <= n && n <= 6);
		assertTrue("runs: " + skipRuns.get(), skipRuns.get() >= 4);
		Thread.sleep(500);
		assertEquals(n, runs.get());
	}

	@Test
	public void cronTickOutlastingItsSecondRunsAgainOnceItEnds() throws Exception {
		CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
		AtomicInteger runs = new AtomicInteger();
		TickServer.getInstance().addTick("slow", () -> {
			if (runs.incrementAndGet() == 1) {
				started.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		}, cron("*", "*", "*", "*", "*", "*", "*", "*"));
		assertTrue(started.await(3, TimeUnit.SECONDS));
		// 其后两秒的执行都在等待第一次结束
		Thread.sleep(2300);
		// Runs due during the 2.3 s while the first run is blocked must not start alongside it.
		assertEquals(1, runs.get());
		release.countDown();
		Thread.sleep(300);
		TickServer.getInstance().removeTick("slow");
		// Within 300 ms of release, the waiting runs must have started, giving at least 3 runs in
		// all.
		assertTrue("runs: " + runs.get(), runs.get() >= 3);
	}

	/**
	 * Years is always "*". For start and end dates, "*" means no bound, and other values are given
	 * as yyyyMMdd.
	 */
	private static CronTickInf cron(String seconds, String minutes, String hours, String daysofmonth, String months,
			String daysofweek, String startDate, String endDate) {
		CronTickInf cron = new CronTickInf();
		cron.setSeconds(seconds);
		cron.setMinutes(minutes);
		cron.setHours(hours);
		cron.setDaysofmonth(daysofmonth);
		cron.setMonths(months);
		cron.setDaysofweek(daysofweek);
		cron.setYears("*");
		cron.setStartDate(startDate);
		cron.setEndDate(endDate);
		return cron;
	}

	/**
	 * m is 1-based and is turned into Calendar's 0-based month. The result is epoch milliseconds,
	 * and Long.MAX_VALUE means never.
	 */
	private static long next(CronTickInf cron, int y, int m, int d, int h, int mi, int s) {
		return cron.getNextRunTime(new GregorianCalendar(y, m - 1, d, h, mi, s));
	}

	private static long at(int y, int m, int d, int h, int mi) {
		return new GregorianCalendar(y, m - 1, d, h, mi, 0).getTimeInMillis();
	}

	@Test
	public void cronNextRunTimes() {
		CronTickInf everyMinute = cron("0", "*", "*", "*", "*", "*", "*", "*");
		// 10:30:15 has passed second 0 of minute 30, so the next match is 10:31:00.
		assertEquals(at(2026, 12, 10, 10, 31), next(everyMinute, 2026, 12, 10, 10, 30, 15));
		CronTickInf office = cron("0", "0", "9-17", "*", "*", "*", "*", "*");
		assertEquals(at(2026, 12, 10, 11, 0), next(office, 2026, 12, 10, 10, 30, 0));
		// 17:30 is after the last match at 17:00, so the next run is the following day at 9:00.
		assertEquals(at(2026, 12, 11, 9, 0), next(office, 2026, 12, 10, 17, 30, 0));
		// 该月没有的日期: 31日、30日、2月29日
		assertEquals(at(2027, 3, 31, 0, 0), next(cron("0", "0", "0", "31", "*", "*", "*", "*"), 2027, 1, 31, 12, 0, 0));
		// From 30 January, February has no 30th, so the next run is 30 March. From 29 February
		// 2028, 2029 to 2031 are not leap years, so the next is 2032.
		assertEquals(at(2027, 3, 30, 0, 0), next(cron("0", "0", "0", "30", "*", "*", "*", "*"), 2027, 1, 30, 12, 0, 0));
		assertEquals(at(2032, 2, 29, 0, 0), next(cron("0", "0", "0", "29", "2", "*", "*", "*"), 2028, 2, 29, 12, 0, 0));
		// 周一至周五(daysofweek以0为周日)9-17点, 周六10:30问: 周一9:00
		assertEquals(at(2026, 12, 14, 9, 0), next(cron("0", "0", "9-17", "*", "*", "1-5", "*", "*"), 2026, 12, 12, 10, 30, 0));
		// 开始日期在将来: 当天最早的时间
		assertEquals(at(2026, 12, 15, 9, 0), next(cron("0", "0", "9-17", "*", "*", "*", "20261215", "*"), 2026, 12, 10, 10, 30, 0));
		// An end date already passed means the tick never runs again.
		assertEquals(Long.MAX_VALUE, next(cron("0", "*", "*", "*", "*", "*", "*", "20200101"), 2026, 12, 10, 10, 30, 0));
		// 不会再匹配的时间: 4月31日; 12月问今年的1月1日
		assertEquals(Long.MAX_VALUE, next(cron("0", "0", "0", "31", "4", "*", "*", "*"), 2026, 12, 10, 10, 30, 0));
		CronTickInf past = cron("0", "0", "0", "1", "1", "*", "*", "*");
		past.setYears("2026");
		assertEquals(Long.MAX_VALUE, next(past, 2026, 12, 10, 10, 30, 0));
	}
}

/*
 * Stores a cron-like schedule as sorted arrays of allowed values per Calendar field and finds the
 * next matching instant. The setters parse "*", single values, a-b ranges and comma lists, shift
 * months and weekdays into Calendar numbering, and clip values to each field's range, while
 * startDate and endDate bound runs by date. getNextRunTime steps the fields from seconds up to
 * years, carrying into the next field on wraparound. It then advances whole days until the weekday
 * matches as well, and Long.MAX_VALUE means no later run exists.
 */
package com.dallanex.v2;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class CronTickInf {

	private static final int fieldList[] = { Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR };

	/**
	 * Indexed by Calendar field constant; each set entry is an ascending array in Calendar
	 * numbering, e.g. months 0 to 11 and weekdays 1 to 7.
	 */
	private int[][] crontab = new int[Calendar.FIELD_COUNT][];
	/**
	 * Inclusive bounds as yyyymmdd integers such as 20240315; both stay 0 until their setters run,
	 * and an endDate of 0 makes isOver true for every date.
	 */
	private int startDate, endDate;

	public CronTickInf() {
	}

	public CronTickInf cloneIt() {
		CronTickInf cti = new CronTickInf();
		cti.startDate = this.startDate;
		cti.endDate = this.endDate;
		for (int i = 0; i < this.crontab.length; i++) {
			if (this.crontab[i] == null)
				continue;
			cti.crontab[i] = new int[this.crontab[i].length];
			for (int j = 0; j < this.crontab[i].length; j++) {
				cti.crontab[i][j] = this.crontab[i][j];
			}
		}
		return cti;
	}

	/**
	 * Against another CronTickInf, all field arrays and both dates must match; against a Calendar,
	 * true means second through year each lie in their allowed sets, with day of week left
	 * unchecked.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof CronTickInf) {
			CronTickInf cti = (CronTickInf) obj;
			for (int i = 0; i < this.crontab.length; i++) {
				if (!Arrays.equals(this.crontab[i], cti.crontab[i]))
					return false;
			}
			if (cti.startDate != this.startDate)
				return false;
			if (cti.endDate != this.endDate)
				return false;
			return true;
		} else if (obj instanceof Calendar) {
			Calendar cal = (Calendar) obj;
			return isMatch(cal, Calendar.SECOND) && isMatch(cal, Calendar.MINUTE) && isMatch(cal, Calendar.HOUR_OF_DAY) && isMatch(cal, Calendar.DAY_OF_MONTH) && isMatch(cal, Calendar.MONTH) && isMatch(cal, Calendar.YEAR);
		}
		return false;
	}

	public long getNextRunTime() {
		Calendar cal = Calendar.getInstance();
		return this.getNextRunTime(cal);
	}

	public long getNextRunTime(Calendar cal) {
		if (isOver(cal))
			return Long.MAX_VALUE;

		long curr = trimCalendar(cal);
		long next = Long.MAX_VALUE;
		fields: for (int i = 0; i < fieldList.length; i++) {
			// Keeps stepping field i to its next allowed value; e.g. with seconds {0,30} at
			// 12:00:45, seconds wrap to 0 giving 12:00:00, which is not after curr, so the minute
			// field is tried next and 12:01:00 is reached.
			for (;;) {
				int nextValue = getNextValue(cal, fieldList[i]);
				if (fieldList[i] == Calendar.MONTH || fieldList[i] == Calendar.YEAR) {
					// 换月、换年时先取1日, 再取不超过月末的日期, 避免该月没有的日期(如2月30日)被顺延到下月
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.set(fieldList[i], nextValue);
					cal.set(Calendar.DAY_OF_MONTH, Math.min(this.crontab[Calendar.DAY_OF_MONTH][0], cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
				} else
				cal.set(fieldList[i], nextValue);
				if (isOver(cal))
					return Long.MAX_VALUE;
				next = cal.getTimeInMillis();
				if (next <= curr)
					break;
				if (this.equals(cal))
					break fields;
				curr = next;
			}

			if (fieldList[i] == Calendar.YEAR)
				// 年份已轮回仍没有匹配的时间, 以后不会再执行
				return Long.MAX_VALUE;
		}

		if (isMatch(cal, Calendar.DAY_OF_WEEK))
			return next;

		for (;;) {
			int week = cal.get(Calendar.DAY_OF_WEEK);
			int nextWeek = getNextValue(cal, Calendar.DAY_OF_WEEK);
			// Days to the next allowed weekday modulo 7, e.g. Friday (6) to Monday (2) gives -4,
			// corrected to 3; 0 arises only when the current weekday is the sole allowed one, and
			// becomes a full week.
			int offset = nextWeek - week;
			if (offset == 0)
				offset = 7;
			else if (offset < 0)
				offset = 7 + offset;
			cal.add(Calendar.DATE, offset);
			// 换到另一天, 从当天最早的时间开始
			cal.set(Calendar.HOUR_OF_DAY, this.crontab[Calendar.HOUR_OF_DAY][0]);
			cal.set(Calendar.MINUTE, this.crontab[Calendar.MINUTE][0]);
			cal.set(Calendar.SECOND, this.crontab[Calendar.SECOND][0]);
			if (isOver(cal))
				return Long.MAX_VALUE;
			// The jump can land on a day of month or month outside the schedule, so stepping
			// continues until all six fields match or endDate is passed.
			if (this.equals(cal))
				return cal.getTimeInMillis();
		}

	}

	public void setDaysofmonth(String daysofmonth) {
		setTimeTag(Calendar.DAY_OF_MONTH, daysofmonth, 1, 31, 0);
	}

	public void setDaysofweek(String daysofweek) {
		// Offset 1 turns weekdays written 0 to 6 into Calendar's 1 (Sunday) to 7.
		setTimeTag(Calendar.DAY_OF_WEEK, daysofweek, 1, 7, 1);
	}

	public void setEndDate(String endDate) {
		if (endDate == null || endDate.trim().length() != 8)
			this.endDate = 21001231;
		else {
			try {
				this.endDate = Integer.parseInt(endDate);
			} catch (NumberFormatException e) {
				this.endDate = 21001231;
			}

		}
	}

	public void setHours(String hours) {
		setTimeTag(Calendar.HOUR_OF_DAY, hours, 0, 23, 0);
	}

	public void setMinutes(String minutes) {
		setTimeTag(Calendar.MINUTE, minutes, 0, 59, 0);
	}

	public void setMonths(String months) {
		// Offset -1 turns months written 1 to 12 into Calendar's 0 to 11.
		setTimeTag(Calendar.MONTH, months, 0, 11, -1);
	}

	public void setSeconds(String seconds) {
		setTimeTag(Calendar.SECOND, seconds, 0, 59, 0);
	}

	public void setStartDate(String startDate) {
		if (startDate == null || startDate.trim().length() != 8)
			this.startDate = 19700101;
		else {
			try {
				this.startDate = Integer.parseInt(startDate);
			} catch (NumberFormatException e) {
				this.startDate = 19700101;
			}
		}
	}

	public void setYears(String years) {
		setTimeTag(Calendar.YEAR, years, 2007, 2100, 0);
	}

	/**
	 * A lone "*" fills every value from minV to maxV with no offset; otherwise parsed values are
	 * shifted by offset and trimmed from both ends of the sorted set until all lie within
	 * minV..maxV.
	 */
	private void setTimeTag(int field, String token, int minV, int maxV, int offset) {
		if (token.equals("*")) {
			this.crontab[field] = new int[maxV - minV + 1];
			for (int i = 0; i < this.crontab[field].length; i++) {
				this.crontab[field][i] = minV + i;
			}
			return;
		}
		TreeSet<Integer> set = new TreeSet<Integer>();
		parseToken(set, token, offset);
		while (set.size() > 0) {
			Integer min = set.first();
			if (min.intValue() < minV) {
				set.remove(min);
				continue;
			}
			Integer max = set.last();
			if (max.intValue() > maxV) {
				set.remove(max);
				continue;
			}
			break;
		}
		this.crontab[field] = new int[set.size()];
		Iterator<Integer> it = set.iterator();
		for (int i = 0; it.hasNext(); i++) {
			this.crontab[field][i] = it.next().intValue();
		}
	}

	/**
	 * Splits on commas first, recursing into each part, then handles an inclusive a-b range; e.g.
	 * months "1-3" with offset -1 add 0, 1 and 2.
	 */
	private void parseToken(TreeSet<Integer> set, String token, int offset) {
		int index = token.indexOf(",");
		if (index > 0) {
			StringTokenizer tokenizer = new StringTokenizer(token, ",");
			while (tokenizer.hasMoreElements()) {
				parseToken(set, tokenizer.nextToken(), offset);
			}
			return;
		}
		index = token.indexOf("-");
		if (index > 0) {
			int start = Integer.parseInt(token.substring(0, index));
			int end = Integer.parseInt(token.substring(index + 1));
			for (int i = start; i <= end; i++) {
				set.add(i + offset);
			}
			return;
		}
		set.add(Integer.parseInt(token) + offset);
	}

	private int getNextValue(Calendar cal, int field) {
		int value = cal.get(field);
		int[] sortedArray = this.crontab[field];
		return getNextValue(sortedArray, value);
	}

	/**
	 * Returns the smallest allowed value strictly greater than value, wrapping to the first; e.g.
	 * {0,15,30,45} with 20 gives insertion point 2 and so 30, while 45 wraps to 0.
	 */
	private int getNextValue(int[] sortedArray, int value) {
		int idx = Arrays.binarySearch(sortedArray, value);
		int nextValue;
		if (idx >= 0) {
			if (idx + 1 < sortedArray.length)
				nextValue = sortedArray[idx + 1];
			else
				nextValue = sortedArray[0];
		} else {
			int i = -idx - 1;
			if (i < sortedArray.length)
				nextValue = sortedArray[i];
			else
				nextValue = sortedArray[0];
		}
		return nextValue;
	}

	private boolean isMatch(Calendar cal, int field) {
		int value = cal.get(field);
		int[] sortedArray = this.crontab[field];
		int idx = Arrays.binarySearch(sortedArray, value);
		if (idx >= 0)
			return true;
		return false;
	}

	private boolean isOver(Calendar cal) {
		int yyyy = cal.get(Calendar.YEAR);
		int mm = cal.get(Calendar.MONTH) + 1;
		int dd = cal.get(Calendar.DAY_OF_MONTH);
		int yyyymmdd = yyyy * 10000 + mm * 100 + dd;
		if (yyyymmdd > this.endDate)
			return true;
		return false;
	}

	/**
	 * Example: with startDate 20240315 the month becomes 2 in Calendar numbering and cal ends at
	 * 2024-03-14 23:59:59.
	 */
	private long trimCalendar(Calendar cal) {
		long curr = (cal.getTimeInMillis() / 1000) * 1000;
		cal.setTimeInMillis(curr);
		int yyyy = cal.get(Calendar.YEAR);
		int mm = cal.get(Calendar.MONTH) + 1;
		int dd = cal.get(Calendar.DAY_OF_MONTH);
		int yyyymmdd = yyyy * 10000 + mm * 100 + dd;
		if (yyyymmdd >= this.startDate)
			return curr;
		yyyy = startDate / 10000;
		mm = ((startDate % 10000) / 100) - 1;
		dd = startDate % 100;
		cal.set(Calendar.YEAR, yyyy);
		cal.set(Calendar.MONTH, mm);
		cal.set(Calendar.DAY_OF_MONTH, dd);
		// 从开始日期前一秒算起, 开始日期当天最早的时间也可选中
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.add(Calendar.SECOND, -1);
		return cal.getTimeInMillis();
	}
}

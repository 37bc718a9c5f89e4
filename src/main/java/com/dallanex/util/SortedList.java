/*
 * Keeps Comparable elements in ascending compareTo order in a linked list. Elements equal under
 * equals are dropped, and elements that only compare as equal are all kept.
 */
package com.dallanex.util;

import java.util.Collection;
import java.util.LinkedList;

/**
 * 按compareTo排序的列表,equals相同的元素只保留一个
 */
public class SortedList {
	private final LinkedList<Comparable> list = new LinkedList<Comparable>();

	/**
	 * 按顺序插入,已有equals相同的元素时不加入
	 */
	public void add(Comparable o) {
		if (list.contains(o)) {
			return;
		}
		int i = 0;
		// The scan stops at the first element greater than o, so an element that compares equal is
		// placed after the existing ones. Adding 2 to [1, 2, 3], where the new 2 is not equals to
		// the old one, gives [1, 2, 2', 3].
		while (i < list.size() && list.get(i).compareTo(o) <= 0) {
			i++;
		}
		list.add(i, o);
	}

	public void addAll(Collection<? extends Comparable> c) {
		for (Comparable o : c) {
			add(o);
		}
	}

	/**
	 * On an empty list, LinkedList.getFirst throws NoSuchElementException, and so does
	 * removeFirst.
	 */
	public Object first() {
		return list.getFirst();
	}

	public Object removeFirst() {
		return list.removeFirst();
	}

	public boolean remove(Object o) {
		return list.remove(o);
	}

	public int size() {
		return list.size();
	}
}

/*
 * Fixed-capacity slot array of links that also tracks the oldest and newest link by connect time.
 * Mutating methods synchronize on a private lock; first and last are slot indices, -1 when empty,
 * rescanned by connect time when their slot is removed.
 */
package com.dallanex.v2;

import com.dallanex.util.Log4j;

import java.util.NoSuchElementException;

public class ArrayLinkPool {
	private static final Log4j log=new Log4j();
	private Link[] links;
	private int capacity;
	private int size=0,first=-1,last=-1;
	private Object lock=new Object();
	public ArrayLinkPool(int c) {
		capacity=c;
		links=new Link[c];
	}
	/**
	 * Filling an empty slot grows size; replacing an occupied one closes the old link. The new
	 * link always becomes last, and becomes first only when it is the sole link.
	 */
	public void set(int index, Link link) {
		synchronized(lock){
			// 保存数据
			if(links[index]==null){
				size++;
			}else{
				log.debug("关闭原有连接: "+links[index]);
				links[index].close();
			}
			links[index]=link;
			// 设置链表
			if(size==1){
				first=index;
			}
			last=index;
		}
	}
	public int add(Link link) {
		synchronized(lock){
			// A full pool throws; otherwise the lowest empty slot is used, and the nested set call
			// re-enters the same lock.
			if(size>=capacity){ 
				throw new ArrayIndexOutOfBoundsException("maxSize="+capacity);
			}
			for(int i=0;i<capacity;i++){
				if(links[i]==null){
					set(i,link);
					return i;
				}
			}
			// 在多线程环境下，不应执行到此点
			return -1;
		}
	}
	public Link get(int index) {
		return links[index];
	}
	public Link getLast(){
		synchronized(lock){
			if(last<0){
				throw new NoSuchElementException();
			}
			return links[last];
		}
	}
	public Link removeFirst() {
		synchronized(lock){
			if(first<0){
				throw new NoSuchElementException();
			}
			return remove(first);
		}
	}
	public Link remove(int index) {
		synchronized(lock){
			// 保存数据
			if(links[index]!=null){ 
				size--;
			}
			Link link=links[index];
			links[index]=null;
			// 设置链表
			if(size==0){
				last=-1;
				first=-1;
				return link;
			}
			if(index==first){
				if(size==1){
					first=last;
					return link;
				}
				first=-1;
				for(int i=0;i<capacity;i++){
					if(links[i]!=null){
						if(first==-1||links[first].getConnectTime()>links[i].getConnectTime()){
							first=i;
						}
					}
				}
			}
			// Example: links connected at times 10, 20, 30 in slots 0, 1, 2; removing slot 2
			// leaves size 2, and the scan picks slot 1 as last.
			if(index==last){
				if(size==1){
					last=first;
					return link;
				}
				last=-1;
				for(int i=0;i<capacity;i++){
					if(links[i]!=null){
						if(last==-1||links[last].getConnectTime()<links[i].getConnectTime()){
							last=i;
						}
					}
				}
			}
			return link;
		}
	}
	public int remove(Link link){
		for(int i=0;i<capacity;i++){
			if(links[i]==link){
				remove(i);
				return i;
			}
		}
		return -1;
	}
	public void setTimeout(int to){
		for(int i=0;i<capacity;i++){
			if(links[i]!=null){
				links[i].setTimeout(to);
			}
		}
	}
	public void close(int index){
		synchronized(lock){
			if(links[index]!=null){
				links[index].close();
			}
		}
	}
	public void close(){
		synchronized(lock){
			for(int i=0;i<capacity;i++){
				if(links[i]!=null){
					links[i].close();
				}
			}
		}
	}
	public Link[] getPoolArray(){
		return links;
	}
	public int size(){
		return size;
	}
	public int getCapacity() {
		return capacity;
	}
	public void setCapacity(int c) {
		if(c==capacity){
			return;
		}else if(c>capacity){
			synchronized(lock){
				Link[] list = new Link[c];
				System.arraycopy(links, 0, list, 0, capacity);
				capacity = c;
				links = list;
			}
		}else if(c<capacity){
			// Shrinking keeps the first c live links in slot order, packs them into slots 0 to j-1
			// and closes the rest, so indices held by callers may change; live slots 0, 2, 3 with
			// c=2 become slots 0 and 1, and slot 3's link is closed.
			synchronized(lock){
				Link[] list = new Link[c];
				int j=0;
				for(int i=0;i<capacity;i++){
					if(j<c && links[i]!=null){
						list[j++]=links[i];
					}else if(links[i]!=null){
						links[i].close();
					}
				}
				capacity = c;
				links = list;
				// 压缩后重新计算数量及最早、最近的连接
				size=j;
				first=-1;
				last=-1;
				for(int i=0;i<j;i++){
					if(first==-1||links[first].getConnectTime()>links[i].getConnectTime()){
						first=i;
					}
					if(last==-1||links[last].getConnectTime()<links[i].getConnectTime()){
						last=i;
					}
				}
			}
		}
	}
}

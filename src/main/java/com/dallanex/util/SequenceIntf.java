/*
 * Declares a source of successive long sequence numbers.
 */
package com.dallanex.util;

/**
 * 序列号生成接口
 */
public interface SequenceIntf {
	long nextSeq();
}

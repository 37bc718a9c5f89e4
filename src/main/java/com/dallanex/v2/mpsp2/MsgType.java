/*
 * Message type codes: each constant carries one byte, and valueOf(int) maps a code back, throwing
 * IllegalArgumentException for an unknown one.
 */
package com.dallanex.v2.mpsp2;

public enum MsgType {

	Business((byte)0x00),

	LoginMT((byte)0x10),

	LoginMO((byte)0x20),

	LoginMTMO((byte)0x30),

	Logout((byte)0x40),

	Active((byte)0x50),

	PinKey((byte)0x60),

	MacKey((byte)0x70),

	Shutdown((byte)0xF0);

	private byte type;

	private MsgType(int type) {
		this.type = (byte)type;
	}

	public byte getByte() {
		return type;
	}

	/**
	 * Expects the unsigned value: Shutdown.getByte() is -16, so pass b & 0xFF to get 240.
	 */
	public static MsgType valueOf(int b) throws IllegalArgumentException {
		switch (b) {
		case 0x00:
			return Business;
		case 0x10:
			return LoginMT;
		case 0x20:
			return LoginMO;
		case 0x30:
			return LoginMTMO;
		case 0x40:
			return Logout;
		case 0x50:
			return Active;
		case 0x60:
			return PinKey;
		case 0x70:
			return MacKey;
		case 0xF0:
			return Shutdown;
		default:
			throw new IllegalArgumentException("未知消息类型：" + b);
		}
	}

}

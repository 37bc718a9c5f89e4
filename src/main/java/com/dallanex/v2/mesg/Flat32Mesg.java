/*
 * Builds a fixed-width text message behind a 32-byte UH32Header. A subclass supplies the body
 * through getBody, often from text gathered by the append calls and read back with toByteArray,
 * and getBytes passes that body to the header's fill to get the framed bytes. All append calls
 * share one buffer, so reset must run before an instance is reused for another message.
 */
package com.dallanex.v2.mesg;

import com.dallanex.util.Formatter;
import com.dallanex.v2.Message;

import java.io.IOException;

/** 定长消息，使用32位消息头 */
public abstract class Flat32Mesg implements Message {
    /**
     * Holds the text from every append call, in call order; only reset empties it.
     */
    private final StringBuffer buf = new StringBuffer();
    private final UH32Header   header;

    protected abstract byte[] getBody();

    public Flat32Mesg(String fcode) {
        header = new UH32Header(fcode);
    }

    public Flat32Mesg(boolean strLen, String fcode) {
        header = new UH32Header(strLen, fcode);
    }

    public Flat32Mesg(UH32Header uh32) {
        header = uh32;
    }

    public byte[] getBytes() throws IOException {
        return header.fill(getBody());
    }

    public String toString() {
        return new String(getBody());
    }

    public String getFunCode() {
        return header.getFunCode();
    }

    public void reset() {
        buf.delete(0, buf.length());
    }

    public Flat32Mesg append(byte[] bs) {
        // The bytes are decoded with the platform default charset, and toByteArray encodes with
        // that same charset again.
        return append(new String(bs));
    }

    public Flat32Mesg append(String str) {
        buf.append(str);
        return this;
    }

    public Flat32Mesg append(String str, int len) {
        // Text fields go through Formatter.lalign and numbers, in the next method, through
        // Formatter.ralign, each at the given width.
        String fmt = Formatter.lalign(str, len);
        return append(fmt);
    }

    public Flat32Mesg append(long n, int len) {
        String fmt = Formatter.ralign(String.valueOf(n), len);
        return append(fmt);
    }

    protected byte[] toByteArray() {
        return buf.toString().getBytes();
    }

    public static final String FC_ACTIVE     = "9999";  // 心跳
    public static final String FC_ACTIVE_PDB = "9998";  // 心跳 PDB
    public static final String FC_ACTIVE_GDB = "9997";  // 心跳 GDB

}

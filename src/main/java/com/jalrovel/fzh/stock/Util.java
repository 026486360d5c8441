package com.jalrovel.fzh.stock;

/**
 * Byte helpers for the quote protocol. Every multi-byte number on the wire is little-endian,
 * both ways: intToHByte writes and byteToN* read least-significant byte first, and intToHInt
 * swaps the bytes of an int so that DataOutputStream.writeInt (big-endian) puts it on the wire
 * little-endian.
 */
public class Util {

	public static int byteToNInt(byte[] buf, int off, int len) {
		int v = 0;
		for (int i = len - 1; i >= 0; i--) {
			v = (v << 8) | (buf[off + i] & 0xff);
		}
		return v;
	}

	public static short byteToNShort(byte[] buf, int off, int len) {
		return (short) byteToNInt(buf, off, len);
	}

	public static float byteToNFloat(byte[] buf, int off, int len) {
		return Float.intBitsToFloat(byteToNInt(buf, off, len));
	}

	public static void intToHByte(long value, int off, int len, byte[] buf) {
		for (int i = 0; i < len; i++) {
			buf[off + i] = (byte) (value >> (8 * i));
		}
	}

	public static int intToHInt(int v) {
		return Integer.reverseBytes(v);
	}

	/** bits[i] = bit i of s (0 or 1), bit 0 the least significant. */
	public static byte[] shortToByteBit(short s) {
		byte[] bits = new byte[16];
		for (int i = 0; i < 16; i++) {
			bits[i] = (byte) ((s >> i) & 1);
		}
		return bits;
	}

	/** Compares the first n bytes like C strncmp; 0 when equal. */
	public static int strcmp(byte[] a, byte[] b, int n) {
		for (int i = 0; i < n; i++) {
			int ca = i < a.length ? a[i] & 0xff : 0;
			int cb = i < b.length ? b[i] & 0xff : 0;
			if (ca != cb) {
				return ca - cb;
			}
			if (ca == 0) {
				return 0;
			}
		}
		return 0;
	}
}

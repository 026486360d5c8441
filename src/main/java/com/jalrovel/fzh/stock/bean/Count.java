package com.jalrovel.fzh.stock.bean;

/**
 * Sync ids for requests. Only the low 16 bits of an id travel in AssisID and come back in the
 * answer, so the id wraps within 1..0xFFFF to stay equal to the key the task is stored under.
 */
public class Count {
	private static long synCount = 0;

	public static synchronized long getSynCount() {
		synCount++;
		if (synCount > 0xFFFF) {
			synCount = 1;
		}
		return synCount;
	}
}

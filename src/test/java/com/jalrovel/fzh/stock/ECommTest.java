/*
 * Tests EComm's send queue without a socket. setUp sets the static m_bConnect to true and points
 * m_out at a byte buffer, so SendIt queues a request and SendBufTop writes the head of the queue
 * into the buffer. tearDown resets both static flags so later tests do not see a connected EComm.
 * Each written request is a 29-byte header followed by its body.
 */
package com.jalrovel.fzh.stock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalrovel.fzh.service.StockTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** EComm's send queue, written to a stream in place of the socket. */
@RunWith(RobolectricTestRunner.class)
public class ECommTest {
	private final EComm conn = new EComm();
	private final ByteArrayOutputStream wire = new ByteArrayOutputStream();

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(EComm.class, "m_bConnect", true);
		ReflectionHelpers.setField(conn, "m_out", new DataOutputStream(wire));
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(EComm.class, "m_bConnect", false);
		ReflectionHelpers.setStaticField(EComm.class, "m_bIdle", true);
	}

	private static byte[] body(int req) {
		// A 10-byte body whose first 2 bytes hold the request number, so a sent body shows which
		// request went.
		byte[] b = new byte[10];
		Util.intToHByte(req, 0, 2, b);
		return b;
	}

	/** The body of the one request on the wire, after its 29-byte header. */
	private byte[] sentBody() {
		byte[] w = wire.toByteArray();
		// Assumes that the buffer holds exactly one request.
		return Arrays.copyOfRange(w, 29, w.length);
	}

	@Test
	public void heartbeatLeavesTheQueuedRequestAlone() {
		conn.SendIt(body(4204), 10, (short) 0, 1011, new StockTask());
		conn.SendIt(body(4207), 10, (short) 0, 1011, new StockTask());
		conn.SendBufTop(); // 4204 goes, 4207 stays queued
		// The heartbeat is queued with length 2 and no task; the next send must still be 4207, not
		// the heartbeat or an overwritten entry.
		conn.SendIt(body(0x1071), 2, (short) 0, 0, null); // the heartbeat thread's call
		// Clears the buffer so only the next write is checked.
		wire.reset();
		conn.SendBufTop();
		assertArrayEquals(body(4207), sentBody());
	}

	@Test
	public void writeRetriedAfterAFailureSendsTheSameHeader() {
		// Every write fails, as on a socket that is reconnecting.
		ReflectionHelpers.setField(conn, "m_out", new DataOutputStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("reconnecting");
			}
		}));
		conn.SendIt(body(4204), 10, (short) 7, 1011, new StockTask());
		// A failed write returns -1 and leaves the request queued.
		assertEquals(-1, conn.SendBufTop());
		ReflectionHelpers.setField(conn, "m_out", new DataOutputStream(wire));
		assertEquals(0, conn.SendBufTop());
		byte[] w = wire.toByteArray();
		// Exactly one copy is written, with MainID 7 at bytes 12–15 and body length 10 at bytes
		// 20–23, both little-endian.
		assertEquals(29 + 10, w.length);
		assertArrayEquals(new byte[] { 7, 0, 0, 0 }, Arrays.copyOfRange(w, 12, 16)); // MainID, little-endian
		assertArrayEquals(new byte[] { 10, 0, 0, 0 }, Arrays.copyOfRange(w, 20, 24)); // PacketLen
	}
}

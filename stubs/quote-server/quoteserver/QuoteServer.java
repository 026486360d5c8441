/*
 * Stand-in for the quote server that can't be had here (see the class comment below).
 */
package quoteserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;

import quoteserver.Data.Inst;

/**
 * Stand-in for the quote server that can't be had here. It listens on 127.0.0.1 and answers the
 * client's binary requests (heartbeat 0x1071, 13, 1102, 1104, 4202-4207, 15, 16; framing and layouts
 * as in the client's EComm/EGetData/StockService) with answers computed from instruments.txt.
 * Every request gets exactly one answer, in order, with the AssisID, MainID and Priority echoed;
 * bodies above 4 KB are zlib-compressed. All numbers are little-endian.
 *
 * Standalone: java -cp DIR quoteserver.QuoteServer [port] [dataFile]
 */
public class QuoteServer {
	static final int DEFAULT_PORT = 18899;
	private static final int COMPRESS_ABOVE = 4096;

	private final Data data;
	private final ServerSocket server;
	private final Set<Socket> clients = new HashSet<Socket>();
	private volatile boolean closed;

	public static QuoteServer start(int port, File dataFile) throws IOException {
		return new QuoteServer(port, Data.load(dataFile));
	}

	private QuoteServer(int port, Data data) throws IOException {
		this.data = data;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		Thread t = new Thread(this::acceptLoop, "quote-server");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Closes the current client sockets and keeps listening. */
	public void dropConnections() {
		synchronized (clients) {
			for (Socket s : clients)
				try {
					s.close();
				} catch (IOException e) {
				}
			clients.clear();
		}
	}

	public void close() {
		closed = true;
		try {
			server.close();
		} catch (IOException e) {
		}
		dropConnections();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File file = new File(args.length > 1 ? args[1] : "stubs/quote-server/instruments.txt");
		QuoteServer s = start(port, file);
		System.out.println("quote server on 127.0.0.1:" + s.getPort() + " with " + s.data.all.size()
				+ " instruments from " + file);
		while (true)
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
	}

	private void acceptLoop() {
		while (!closed) {
			try {
				final Socket s = server.accept();
				s.setTcpNoDelay(true);
				synchronized (clients) {
					clients.add(s);
				}
				Thread t = new Thread(() -> serve(s), "quote-server-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed, or a failed accept: keep listening unless closed
			}
		}
	}

	/** Reads 29-byte request headers and their bodies, and writes one answer for each. */
	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			byte[] head = new byte[29];
			while (true) {
				in.readFully(head);
				int mainId = le(head, 12), assisId = le(head, 16), len = le(head, 20);
				if (len < 0 || len > 65536)
					break;
				byte[] body = new byte[len];
				in.readFully(body);
				out.write(packet(body, mainId, assisId, head[28]));
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			synchronized (clients) {
				clients.remove(s);
			}
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static int le(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	/** The 37-byte answer header and the (maybe compressed) body. */
	byte[] packet(byte[] body, int mainId, int assisId, byte priority) {
		Req r = new Req(body);
		short req = (short) r.i16(0);
		byte[] raw;
		try {
			raw = answer(req, r);
		} catch (RuntimeException e) { // still one answer per request
			e.printStackTrace();
			raw = new byte[2];
		}
		byte[] wire = raw;
		boolean zip = raw.length > COMPRESS_ABOVE;
		if (zip) {
			Deflater d = new Deflater();
			d.setInput(raw);
			d.finish();
			Buf z = new Buf();
			byte[] buf = new byte[4096];
			while (!d.finished())
				z.write(buf, 0, d.deflate(buf));
			d.end();
			wire = z.toByteArray();
		}
		Buf h = new Buf();
		h.i32(0).i32(0).i32(wire.length).i32(raw.length);
		h.u8(0).u8(zip ? 1 : 0).u8(0).u8(0);
		h.i32(0).i32(mainId).i32(assisId).u8(priority).i32(req);
		h.bytes(wire, wire.length);
		return h.toByteArray();
	}

	/** The answer body of one request; never empty. */
	byte[] answer(short req, Req r) {
		Buf b = new Buf();
		switch (req) {
		case 13:
			hostInfo(b);
			break;
		case 1102: {
			List<Inst> m = data.markets.get(r.i16(2));
			b.i16(m == null ? 0 : m.size());
			break;
		}
		case 1104:
			codeList(b, r.i16(2), r.i16(4));
			break;
		case 4202: {
			int n = Math.min(Math.min(r.i16(2), 100), (r.length() - 4) / 7);
			b.i16(Math.max(n, 0));
			for (int i = 0; i < n; i++) {
				int setcode = r.u8(4 + 7 * i);
				byte[] code = r.bytes(5 + 7 * i, 6);
				quote(b, data.find(setcode, code), setcode, code, 4202);
			}
			break;
		}
		case 4203:
			ranking(b, r.i16(2), r.i16(4), r.i16(6), r.i16(8), r.i16(10));
			break;
		case 4204: {
			int setcode = r.i16(2);
			byte[] code = r.bytes(4, 6);
			b.i16(setcode).bytes(code, 6);
			quote(b, data.find(setcode, code), setcode, code, 4204);
			break;
		}
		case 4205:
			minutes(b, data.find(r.i16(2), r.bytes(4, 6)));
			break;
		case 4206:
			kline(b, data.find(r.i16(2), r.bytes(4, 6)), r.i16(10), r.i16(12), r.i16(14), r.i16(16));
			break;
		case 4207:
			ticks(b, data.find(r.i16(2), r.bytes(4, 6)), r.i16(10), r.i16(12));
			break;
		case 15:
		case 16:
			perStock(b, req, r);
			break;
		default: // heartbeat 0x1071 and anything else: a zero count
			b.i16(0);
		}
		return b.toByteArray();
	}

	/** 13: host info, 97 bytes; errflag 0, the clock, session tables, a stable code-table date. */
	private void hostInfo(Buf b) {
		LocalDateTime now = LocalDateTime.now();
		b.u8(0).i16(now.getYear()).u8(now.getDayOfMonth()).u8(now.getMonthValue());
		b.u8(now.getMinute()).u8(now.getHour()).u8(0).u8(now.getSecond());
		for (int k = 0; k < 2; k++)
			for (int v : new int[] { 570, 690, 780, 900, 900, 900, 900, 900 })
				b.i16(v);
		b.u8(0); // byesterday
		b.i32(data.infdate).i32(0).i32(data.infdate).i32(0);
		b.zeros(10);
		b.bytes("127.0.0.1".getBytes(), 21);
		b.zeros(8);
	}

	/** 1104: 29-byte code records of one market from startxh on. */
	private void codeList(Buf b, int setcode, int start) {
		List<Inst> m = data.markets.get(setcode);
		int from = Math.max(0, start), to = m == null ? 0 : Math.min(m.size(), from + 1000);
		b.i16(Math.max(0, to - from));
		for (int i = from; i < to; i++) {
			Inst s = m.get(i);
			b.bytes(Data.code6(s.code), 6).i16(s.unit).bytes(s.name.getBytes(Data.GBK), 8);
			b.i32(s.unit).u8(s.precise).f32(s.close).i16(s.fin.isEmpty() ? 0 : 1).i16(s.xr.size());
		}
	}

	/**
	 * A quote record (151 bytes, from setcode to RestVol). Slot +64 is Yield (f32) in 4202, VolInStock
	 * (i32) in 4204, and in 4203 VolInStock for markets 3-10, else Yield; as the client parses them.
	 */
	private void quote(Buf b, Inst s, int setcode, byte[] code, int req) {
		b.i16(setcode).bytes(code, 6);
		if (s == null) {
			b.zeros(151 - 8);
			return;
		}
		b.i32(s.itemNum).f32(s.close).f32(s.open).f32(s.max).f32(s.min).f32(s.now).f32(s.buyp[0]).f32(s.sellp[0]);
		b.i32(s.volume).i32(s.nowVol).f32(s.amount).i32(s.inside).i32(s.outside).f32(s.tickDiff);
		boolean volInStock = req == 4204 || (req == 4203 && setcode >= 3 && setcode <= 10);
		if (volInStock)
			b.i32(s.oi);
		else
			b.f32(0); // Yield
		for (float v : s.buyp)
			b.f32(v);
		for (int v : s.buyv)
			b.i32(v);
		for (float v : s.sellp)
			b.f32(v);
		for (int v : s.sellv)
			b.i32(v);
		b.u8(s.inOut).i16(0);
	}

	/** 4203: the instruments of a set, sorted by a column, one page of at most 100 rows. */
	private void ranking(Buf b, int set, int coltype, int startxh, int wantnum, int sorttype) {
		List<Inst> rows = new ArrayList<Inst>();
		for (Inst s : data.all)
			if (s.is(set))
				rows.add(s);
		Comparator<Inst> c;
		if (coltype == 0)
			c = Comparator.comparing((Inst s) -> s.code).thenComparingInt(s -> s.setcode);
		else if (coltype == 6)
			c = Comparator.comparingDouble(s -> s.now);
		else // 14, and 12 as the 涨幅 headers send it: change %
			c = Comparator.comparingDouble(Inst::change);
		rows.sort(sorttype == 2 ? c : c.reversed());
		int from = Math.min(Math.max(0, startxh), rows.size());
		int to = Math.min(rows.size(), from + Math.min(Math.max(0, wantnum), 100));
		b.i16(to - from);
		for (Inst s : rows.subList(from, to))
			quote(b, s, s.setcode, Data.code6(s.code), 4203);
	}

	/** 4205: one 26-byte record per session minute. */
	private void minutes(Buf b, Inst s) {
		if (s == null) {
			b.i16(0);
			return;
		}
		boolean index = s.is(11) || s.is(30);
		b.i16(s.minutes.length);
		for (int i = 0; i < s.minutes.length; i++) {
			b.i16(s.minutes[i]).f32(s.mPrice[i]).f32(s.mAvg[i]);
			// an index sends the minute's amount / 100 (the client divides by 100 again)
			b.i32(index ? (int) (s.mAmount[i] / 100) : (int) s.mVol[i]);
			if (index)
				b.i32(s.buyv[0]).i32(s.sellv[0]);
			else
				b.i32((int) s.mOut[i]).i32((int) s.mIn[i]);
			b.f32(s.close > 0 ? Math.round((s.mAvg[i] - s.close) / s.close * 10000) : 0); // Lead
		}
	}

	/** 4206: 36-byte bars, oldest first; startxh counts back from the newest bar. */
	private void kline(Buf b, Inst s, int period, int mulnum, int startxh, int wantnum) {
		List<double[]> bars = s == null ? new ArrayList<double[]>() : data.kline(s, period, mulnum);
		int to = Math.max(0, bars.size() - Math.max(0, startxh));
		int from = wantnum > 0 ? Math.max(0, to - wantnum) : 0;
		b.i16(to - from);
		for (double[] k : bars.subList(from, to)) {
			b.i32((int) k[0]).i32((int) k[1]).f32((float) k[2]).f32((float) k[3]).f32((float) k[4]).f32((float) k[5]);
			b.f32((float) k[7]).i32((int) k[6]).i32((int) Math.round(k[8])); // YClose: the client reads an int
		}
	}

	/** 4207: 12-byte ticks; startxh counts back from the newest, the page is oldest first. */
	private void ticks(Buf b, Inst s, int startxh, int wantnum) {
		List<float[]> t = s == null ? new ArrayList<float[]>() : s.trades;
		int to = Math.max(0, t.size() - Math.max(0, startxh));
		int from = Math.max(0, to - Math.max(0, wantnum));
		b.i16(to - from);
		float last = s == null ? 0 : s.close;
		for (int i = 0; i < to; i++) {
			float[] k = t.get(i);
			if (i >= from)
				b.i16((int) k[0]).f32(k[1]).i32((int) k[2]).i16(k[1] < last ? 1 : 0);
			last = k[1];
		}
	}

	/** 15 (ex-rights) and 16 (finance): one record per non-empty 7-byte entry. */
	private void perStock(Buf b, short req, Req r) {
		int n = Math.min(Math.min(r.i16(2), 80), (r.length() - 4) / 7);
		Buf recs = new Buf();
		int count = 0;
		for (int i = 0; i < n; i++) {
			int setcode = r.u8(4 + 7 * i);
			byte[] code = r.bytes(5 + 7 * i, 6);
			if (code[0] == 0)
				continue;
			count++;
			Inst s = data.find(setcode, code);
			recs.u8(setcode).bytes(code, 6);
			if (req == 15) {
				recs.i16(s == null ? 0 : s.xr.size());
				if (s != null)
					for (double[] x : s.xr) {
						recs.u8(setcode).u8(0).bytes(code, 6).i32((int) x[0]).u8((int) x[1]);
						recs.f32((float) x[2]).f32((float) x[3]).f32((float) x[4]).f32((float) x[5]);
					}
			} else if (s == null) {
				recs.zeros(143 - 7);
			} else {
				recs.f32((float) data.fin(s, "ActiveCapital")).i16((int) data.fin(s, "J_addr")).i16((int) data.fin(s, "J_hy"));
				recs.i32((int) data.fin(s, "J_gxrq")).i32((int) data.fin(s, "J_start"));
				for (String f : Data.FIN)
					recs.f32((float) data.fin(s, f));
			}
		}
		b.i16(count);
		byte[] rb = recs.toByteArray();
		b.bytes(rb, rb.length);
	}

	/** A request body read with bounds: missing bytes read as 0 (bodies can arrive cut short). */
	static class Req {
		private final byte[] b;

		Req(byte[] b) {
			this.b = b;
		}

		int length() {
			return b.length;
		}

		int u8(int off) {
			return off < b.length ? b[off] & 0xff : 0;
		}

		int i16(int off) {
			return (short) (u8(off) | u8(off + 1) << 8);
		}

		byte[] bytes(int off, int n) {
			byte[] r = new byte[n];
			for (int i = 0; i < n; i++)
				r[i] = (byte) u8(off + i);
			return r;
		}
	}

	/** Little-endian writer. */
	static class Buf extends ByteArrayOutputStream {
		Buf u8(int v) {
			write(v);
			return this;
		}

		Buf i16(int v) {
			return u8(v).u8(v >> 8);
		}

		Buf i32(int v) {
			return i16(v).i16(v >> 16);
		}

		Buf f32(float v) {
			return i32(Float.floatToIntBits(v));
		}

		/** n bytes: b's first bytes, NUL-padded */
		Buf bytes(byte[] b, int n) {
			for (int i = 0; i < n; i++)
				write(i < b.length ? b[i] : 0);
			return this;
		}

		Buf zeros(int n) {
			return bytes(new byte[0], n);
		}
	}
}

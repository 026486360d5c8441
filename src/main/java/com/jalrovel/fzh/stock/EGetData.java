package com.jalrovel.fzh.stock;

import android.util.Log;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.bean.FType;
import com.jalrovel.fzh.stock.bean.autobase_req;
import com.jalrovel.fzh.stock.bean.cwdata;
import com.jalrovel.fzh.stock.bean.emb_code_ans;
import com.jalrovel.fzh.stock.bean.emb_code_req;
import com.jalrovel.fzh.stock.bean.emb_combhq_ans;
import com.jalrovel.fzh.stock.bean.emb_combhq_req;
import com.jalrovel.fzh.stock.bean.emb_fxt_ans;
import com.jalrovel.fzh.stock.bean.emb_fxt_req;
import com.jalrovel.fzh.stock.bean.emb_gghq_ans;
import com.jalrovel.fzh.stock.bean.emb_gghq_req;
import com.jalrovel.fzh.stock.bean.emb_inmode_ans;
import com.jalrovel.fzh.stock.bean.emb_inmode_req;
import com.jalrovel.fzh.stock.bean.emb_multihq_ans;
import com.jalrovel.fzh.stock.bean.emb_multihq_req;
import com.jalrovel.fzh.stock.bean.emb_tick_ans;
import com.jalrovel.fzh.stock.bean.emb_tick_req;
import com.jalrovel.fzh.stock.bean.emb_zst_ans;
import com.jalrovel.fzh.stock.bean.emb_zst_req;
import com.jalrovel.fzh.stock.bean.gqbq_data;
import com.jalrovel.fzh.stock.bean.hostmore_ans;
import com.jalrovel.fzh.stock.bean.hostmore_req;
import com.jalrovel.fzh.stock.bean.remote_baseinfo2;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_codeinfo_local;
import com.jalrovel.fzh.stock.bean.sim_fxt;
import com.jalrovel.fzh.stock.bean.sim_hqinfo;
import com.jalrovel.fzh.stock.bean.sim_tick;
import com.jalrovel.fzh.stock.bean.sim_zst;
import com.jalrovel.fzh.utils.PreferencesUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The tables, counts and m_InModeAns are static, so every instance reads and writes the same data.
 * Only the request buffer, the reply buffer, the listener and the view type belong to one
 * instance.
 */
public class EGetData {
	/**
	 * Recomputed by the chain parsers as a sum of per-setcode counts from m_InModeAns, taken after
	 * each reply is parsed.
	 */
	public static int m_nWillNum = 0;
	/**
	 * One count per setcode slot 0 to 10. Slot 2 is never filled by the loaders here because their
	 * count array leaves index 2 at zero. Translate, GetIndex(String) and SetCurrStockData size or
	 * bound their work by these counts, so each value must match the length of the head row it
	 * describes.
	 */
	public static int[] m_StockNum = new int[11];
	/**
	 * Holds the per-setcode counts (szstocknum, shstocknum, sfstocknum and so on) that define the
	 * flat index layout, plus the host date and time fields. doUpdateMemoryCodes swaps in a whole
	 * new object, so a caller that keeps a reference to the old one sees stale counts.
	 */
	public static emb_inmode_ans m_InModeAns = new emb_inmode_ans();
	/**
	 * Row per setcode. Element k is a sim_codeinfo whose index field is set to k by every filler,
	 * and GetMemStkInfo(int) relies on that when it matches positions.
	 */
	public static sim_codeinfo[][] head = new sim_codeinfo[11][];
	/**
	 * Parallel to head, with the same row lengths. Element k holds the latest quote for head
	 * element k, and it is mirrored with Close, setcode and code when the code lists are parsed.
	 */
	public static sim_hqinfo[][] hqhead = new sim_hqinfo[11][];

	/**
	 * Lookup rows for GetSpellCode. Row First - 216 and column Second - 161 give the output
	 * character, and the caller checks the row against pytable.length and the column against 94
	 * before indexing. The characters are copied as they stand, including '?'.
	 */
	public static String[] pytable = {
            "cjwgnspgcgne?y?btyyzdxykygt?jnmjqmbsgzscyjsyy?pgkbzgy?ywjkgkljswkpjqhy?w?dzlsgmrypywwcckznkyyg",
            "ttnjjeykkzytcjnmcylqlypyqfqrpzslwbtgkjfyxjwzltbncxjjjjtxdttsqzycdxxhgck?phffss?ybgmxlpbyll?hlx",
            "s?zm?jhsojnghdzqyklgjh?gqzhxqgkezzwyscscjxyeyxadzpmdjsmzjzqjyzc?j?wqjbdzpxgznzcpwhkxhqkmwfbpby",
            "dtjzzkqxylygxfptyjyyzpszlfchmqshgmxxsxj??dcsbbqbefsjyhxwgzkpylqbgldlcdtnmaydtkssngycsgxlyzaypn",
            "ptsdkdylhgymydcqpy?jndqjwxqxfyyfjlejbzrxccqwqqsbzkymgplbmjrqcflnymyqmtqtybcjthztqfrxqhxmjjcjly",
            "xgjmshzkbswyemyltxfsydsglycjqxsjnqbsctyhbftdcyzdjwyghqfrxwckqkxebptlpxjzsrmebwhjlbjslyysmdxlcl",
            "qkxlhxjrzjmfqhxhwywsbhtrxxglhqhfnm?ikldyxzpylgg?mtcfpajjzyljtyanjgbjplqgdzyqyaxbkysecjsznslyzh",
            "zxlzcghpxzhznytdsbcjkdlzayfmydlebdgqyzkxgldndnyskjshdlyxbzgyxypkdjmmzngmmclgnzszxzjfznmlzzthcs",
            "ydbdllscddnlkjykjsycjlkwhqasdknhcsganhdaashtcplcpqybsdmpjlpzjoqlcdhjjysprchr?jnlhlyyqyhwzptczg",
            "wwmzffjqqqqyxaclbhkdjxdgmmydjxzllsygxgkjrywzwyclzmssjzldbydcfcxyhlxchyzjq??qagmnyxpfrkssbjlyxy",
            "syglnscmhcwwmnzjjlxxhchsy??xtxrycyxbyhcsmxjsznpwgpxxtaybgajcxly?dccwzocwkccsbnhcpdyznfcyytyckx",
            "kybsqkkytqqxftwchcykelzqbsqyjqcclmthsywhmktlkjlycxwhyqqhtqh?pq?qscfymmdmgbwhwlgsllysdlmlxpthmj",
            "hwljzyhzjxktxjlhxrswlwzjcbxmhzqxsdzpmgfcsglsxymjshxpjxwmyqksmyplrthbxftpmhyxlchlhlzylxgsssstcl",
            "sldclrpbhzhxyy?hb?gdmycnqqwlqhjj?ywjzyejjdhpblqxtqkwhdchqxagtlxljxmsl?htzkzjecxjcjnmfby?sfywyb",
            "jzgnysdzsqyrsljpclpwxsdwejbjcbcnaytwgmpapclyqpclzxsbnmsggfnzjjbzsf?yntxhplqkzczwalsbccjx?yzgwk",
            "ypsgxfzfcdk?jgxtlqfsgdslqwzkxtmhsbgzmjzrglyjbpmlmsxlzjqqhz?j?zydjwb?jklddpmjegxyhylxhlqyqhkycw",
            "cjmyyxnatjhyccxzpcqlbzwwytwsqcmlpmyrjcccxfpznzzljplxxyztzlgdldcklyrzzgqtgjhhgjljaxfgfjzslcfdqz",
            "lclgjdjcsnclljpjqdcclcjxmyzftsxgcgsbrzxjqqctzhgyqtjqqlzxjylylbcyamcstylpdjbyregklzyzhlyszqlznw",
            "czcll?jjjjjkdgjzolbbzp?glghtgzxyghzmycnqsycyhbhgxknmtxyxnjskyzzzjzlqjdfcjxdygjqjjpmgwgjjjpkqsb",
            "gbmmcjssclpqpbxcdyyky?cjddyygywbhjrtgznyqldkljszzgzqzjgdykshpzmtlcpwnjafyzdjcnmwescyglbtzcgmss",
            "llyxqsxs?sjsbb?gghfjlypmzjnlyywdqshzxtyywhmzyhywdbxbtlmsyyyfsxj??dxxlhjhf?sazqhfzmzcztqcxzxrtt",
            "djhnnyzqqmtqdmmg?ydxmjgdhcdyzbffallztdltfxmxqzdngwqdbdczjdxbzgsqqddjcmbkzffxmkdmdsyyszcmljdsyn",
            "sbrskmkmpcklgdbqtfzswtfgglyplljzhgj?gypzltcsmcnbtjbqfhdhbyzgkpbpymtdssxtbnpdkleycjnycdykztdhqh",
            "sdzsctarlltkzlgec?lkjlqjaqnbdkkg?pjtzqksecshalqfmmgjnlyjbbtmlyzxdtjpldlpcqdhzycbzsczbzmsljflkr",
            "zjsnfrgjhxpdhyjybzgdlqcsezg?lblgyxtwmabchecmwyjyzlljjyhlg?djlslygkdzpzxjyyzlwcxszfgwyydlyhcljs",
            "cmbjhblyclylblydpdqysxqzbqtdkyxjy?cnrjmpdjgklcljbzxbjddbblblczqrppxjcjlzcshltoljnmdddlngkaqhqh",
            "jgykheznmshrp?qqjchgmfprxhjgdychgklyrzqlcyzjnzsqtkqjymszxwlcfqqqxyfggyptqwlmcrnfkkfsyylqbmqamm",
            "myxctpshcptxxzzsmphpshmclmldqfyqxszyjdjjzzhqpdszglstjbckbxyqzjsgpsxqzqzrqtbdkyxzkhhgflbcsmdldg",
            "dzdblzyycxn?csybzbfglzzxswmsccmqnjqsbdqsjtxxmbltxzclzshzcxrqjgjylxzfjphy?zqqydfqjjlzznzjgdgz?g",
            "ctxlzylctlkphtxhtlbjxjlxscdqxcbbtjdqzfsltjbtkqbxxjjljchczdbzjdczjdcprnpqcjpfjzlclzxzdmxmphjsgz",
            "gszzqlylwtjpfsyasmcjbtzkycwmytzsjjlzc?lwzmalbxyfbpnlsfhtgjwejjxxglljstgshjqlzfkcgnndszfdeqfhbs",
            "aqtgylbxmmygszldydq?jjrgbjtkgdhgkblqkbdmbylxwcxyttybkmrtjzxqjbhlmhmjjzmqasldcyxyqdlqcafywyxqhz"
    };

	/**
	 * Scratch space shared by every request builder on this instance. Each builder overwrites it
	 * from offset 0 and passes only the length it wrote, so a payload plus its header must fit in
	 * 4096 bytes or System.arraycopy throws.
	 */
	private byte[] m_ReqBuffer = new byte[4096];
	/**
	 * Passed unchanged as the view-type argument to every SendIt call made by this instance.
	 */
	private int taskViewType = 1;
	/**
	 * Handed to StockService.SendIt by each request method except GetHostMoreInfo, which takes its
	 * own listener argument. The no-argument constructor leaves it null until setUiListener is
	 * called.
	 */
	private UIListener uiListener;

	public EGetData() {

	}

	public EGetData(UIListener uiListener) {
		this.uiListener = uiListener;
	}

	public void setUiListener(UIListener uiListener) {
		this.uiListener = uiListener;
	}

	/**
	 * Parses a tick block from the given buffer, not from m_lpBuf. A 2-byte count is followed by
	 * 12-byte records (short minute, float price, int volume, short flag). The count is clamped to
	 * what the buffer can hold: a 50-byte buffer whose header says 10 yields (50 - 2) / 12 = 4
	 * ticks, and a negative header yields an empty array.
	 */
	public static sim_tick[] GetPKData(byte[] lpBuf) {
		int nf = 0;
		int size = Util.byteToNInt(lpBuf, nf, 2);
		nf = nf + 2;
		// The clamp keeps the read cursor inside lpBuf even when the header count exceeds the
		// bytes that actually arrived.
		size = Math.max(0, Math.min(size, (lpBuf.length - nf) / 12));
		sim_tick[] atick = new sim_tick[size];
		for (int i = 0; i < size; i++) {
			sim_tick tick = new sim_tick();
			tick.Minute = Util.byteToNShort(lpBuf, nf, 2);
			nf = nf + 2;
			tick.Now = Util.byteToNFloat(lpBuf, nf, 4);
			nf = nf + 4;
			tick.NowVol = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			tick.InOutFlag = Util.byteToNShort(lpBuf, nf, 2);
			nf = nf + 2;
			atick[i] = tick;
		}
		return atick;
	}

	/**
	 * Sends request 4201 with setcode, starting position and wanted count, each written as a
	 * 2-byte field for 8 bytes in all. The length actually sent comes from req.sizeof(). The reply
	 * is decoded by GetStockChainAck, which needs head[setcode] already allocated. Returns true
	 * without waiting for the reply.
	 */
	public boolean GetStockChain(short setcode, short startx, short num) {
		Log.i("tag", "开始查询股票代码链数据......");
		int nf = 0;
		emb_code_req req = new emb_code_req();
		req.req = 4201;
		req.setcode = setcode;
		req.startxh = startx;
		req.wantnum = num;
		Util.intToHByte(req.req, nf, 2, m_ReqBuffer);
		nf += 2;
		Util.intToHByte(req.setcode, nf, 2, m_ReqBuffer);
		nf += 2;
		Util.intToHByte(req.startxh, nf, 2, m_ReqBuffer);
		nf += 2;
		Util.intToHByte(req.wantnum, nf, 2, m_ReqBuffer);
		nf += 2;
		StockService.SendIt(uiListener, m_ReqBuffer, req.sizeof(), 0, 0,
				taskViewType, 4201);
		Log.i("gupiaolian", "发送股票链数据请求...");
		return true;
	}

	/**
	 * The initializer calls the getter before the field has been assigned, so the field starts as
	 * null. Every parser that reads it therefore needs a reply to be installed with setM_lpBuf
	 * first.
	 */
	private byte[] m_lpBuf = getM_lpBuf();

	public byte[] getM_lpBuf() {

		return m_lpBuf;
	}

	/**
	 * Synchronized on this instance like the ACK parsers, so replacing the buffer waits until a
	 * parse running on the same object has finished.
	 */
	public synchronized void setM_lpBuf(byte[] m_lpBuf) {
		this.m_lpBuf = m_lpBuf;
	}

	/**
	 * Request 4200 layout: 2-byte code, 1-byte inmode (8), 11 bytes copied from qs_Id, 4-byte
	 * client version (4000) and 4-byte unused field, which is 22 bytes. The reply is parsed by
	 * GetBaseInfoAck.
	 */
	public boolean GetBaseInfo() {
		Log.i("getdata", "获取基本信息");
		int nf = 0;
		emb_inmode_req req = new emb_inmode_req();
		req.req = 4200;
		req.clientver = 4000;
		req.inmode = 8;
		Util.intToHByte(req.req, nf, 2, m_ReqBuffer);
		nf += 2;
		m_ReqBuffer[nf] = req.inmode;
		nf += 1;
		System.arraycopy(req.qs_Id, 0, m_ReqBuffer, nf, 11);
		nf += 11;
		Util.intToHByte(req.clientver, nf, 4, m_ReqBuffer);
		nf += 4;
		Util.intToHByte(req.unused, nf, 4, m_ReqBuffer);
		nf += 4;
		StockService.SendIt(uiListener, m_ReqBuffer, req.sizeof(), 0, 0,
				taskViewType, 4200);
		return true;
	}

	/**
	 * Sends a 3-byte request (2-byte code 13 plus one verflag byte) through the listener passed
	 * in, not the stored field. It is tagged 4200, the same tag GetBaseInfo uses, and its reply is
	 * parsed by GetHostMoreInfoACK.
	 */
	public boolean GetHostMoreInfo(UIListener uiListener, byte verflag) {
		Log.i("getdata", "获取主站信息 ");
		int nf = 0;
		hostmore_req req = new hostmore_req();
		req.req = 13;
		req.verflag = verflag;
		Util.intToHByte(req.req, nf, 2, m_ReqBuffer);
		nf += 2;
		m_ReqBuffer[nf] = req.verflag;
		nf += 1;
		StockService.SendIt(uiListener, m_ReqBuffer, 3, 0, 0, taskViewType,
				4200);
		return true;
	}

	/**
	 * A leading byte of 0 means success here; any other value returns false and leaves all globals
	 * untouched. A successful reply takes 97 bytes: 1 flag, 2 year, 6 single date and time bytes,
	 * 32 for two blocks of eight shorts, 1 yesterday flag, 16 for four ints, 10 single flag bytes,
	 * a 21-byte host name and 8 yesterday bytes.
	 */
	public synchronized boolean GetHostMoreInfoACK() {
		boolean result = false;
		int nf = 0;
		byte[] lpBuf = getM_lpBuf();
		byte errflag = lpBuf[nf];

		if (errflag == 0) {
			nf++;
			hostmore_ans ans = new hostmore_ans();
			// The date and time bytes are read in the order the wire holds them: day before month
			// and minute before hour. Reordering these reads would shift every later field.
			ans.da_year = Util.byteToNShort(lpBuf, nf, 2);
			nf = nf + 2;
			ans.da_day = lpBuf[nf];
			nf++;
			ans.da_mon = lpBuf[nf];
			nf++;
			ans.ti_min = lpBuf[nf];
			nf++;
			ans.ti_hour = lpBuf[nf];
			nf++;
			ans.ti_hund = lpBuf[nf];
			nf++;
			ans.ti_sec = lpBuf[nf];
			nf++;

			// Two consecutive blocks of eight 2-byte values fill sz and then sh.
			for (int i = 0; i < 8; i++) {
				ans.sz[i] = Util.byteToNShort(lpBuf, nf, 2);
				nf = nf + 2;
			}
			for (int i = 0; i < 8; i++) {
				ans.sh[i] = Util.byteToNShort(lpBuf, nf, 2);
				nf = nf + 2;
			}
			ans.byesterday = lpBuf[nf];
			nf++;
			// The yesterday byte is turned into the global boolean straight away, so the flag is
			// set even though later fields are still being read.
			if (ans.byesterday == 0)
				Global.g_bYesterdayFlag = false;
			else
				Global.g_bYesterdayFlag = true;
			ans.szinfdate = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			ans.szinfhms = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			ans.shinfdate = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			ans.shinfhms = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			ans.bserv1 = lpBuf[nf];
			nf++;
			ans.bserv2 = lpBuf[nf];
			nf++;
			ans.bserv3 = lpBuf[nf];
			nf++;
			ans.nUrgentNum = lpBuf[nf];
			nf++;
			ans.linuxcheck = lpBuf[nf];
			nf++;
			ans.bbigjbm = lpBuf[nf];
			nf++;
			ans.b5mmp = lpBuf[nf];
			nf++;
			ans.bcanuserurgent = lpBuf[nf];
			nf++;
			ans.hasBakHostFile = lpBuf[nf];
			nf++;
			ans.webpage = lpBuf[nf];
			nf++;
			// Fixed-width byte fields are copied raw with no terminator handling. The destination
			// arrays must already have at least 21 and 8 bytes.
			System.arraycopy(lpBuf, nf, ans.hostname, 0, 21);
			nf = nf + 21;
			System.arraycopy(lpBuf, nf, ans.byesterdays, 0, 8);
			nf = nf + 8;
			// Published globally before the copy below. GetStockNumACK later reads szinfdate from
			// this object to build its follow-up requests.
			Global.g_hostmore_ans = ans;

			// Assigns the sz and sh array references rather than copying elements, so m_InModeAns
			// and the global answer share the same arrays afterwards.
			m_InModeAns.sz = ans.sz;
			m_InModeAns.sh = ans.sh;
			m_InModeAns.shinfdate = ans.shinfdate;
			m_InModeAns.shinfhms = ans.shinfhms;
			m_InModeAns.szinfdate = ans.szinfdate;
			m_InModeAns.szinfhms = ans.szinfhms;
			m_InModeAns.byesterday = ans.byesterday;

			// Only the last of the eight yesterday bytes decides g_bXhYesterdayFlag.
			if (ans.byesterdays[7] == 0)
				Global.g_bXhYesterdayFlag = false;
			else
				Global.g_bXhYesterdayFlag = true;
			return true;
		}
		return result;
	}

	/**
	 * Request 1102 is 8 bytes: 2-byte code, 2-byte setcode and a 4-byte date value. The setcode is
	 * stored in Global.g_setcode because the reply does not carry it and GetStockNumACK uses the
	 * global to choose which row to allocate. A second call made before the first reply is parsed
	 * therefore redirects that reply.
	 */
	public boolean GetStockNum(short setcode, long rq) {
		int nf = 0;

		Util.intToHByte(1102, nf, 2, m_ReqBuffer);
		nf += 2;
		Util.intToHByte(setcode, nf, 2, m_ReqBuffer);
		nf += 2;
		Util.intToHByte(rq, nf, 4, m_ReqBuffer);
		nf += 4;
		StockService.SendIt(uiListener, m_ReqBuffer, 8, 0, 0, taskViewType,
				1102);
		Global.g_setcode = setcode;
		return true;
	}

	/**
	 * Reads a 2-byte count, allocates a fresh head row and hqhead row of that size for
	 * Global.g_setcode, and records the count. It then immediately requests the next setcode, so
	 * each reply drives the chain 0, 1, 3, 4, 5, 6, 7 and finishes by asking for setcode 0 codes
	 * through GetNewGPInf. Setcode 2 and setcodes 8 to 10 are never requested by this chain.
	 */
	public synchronized void GetStockNumACK() {
		int nf = 0;
		byte[] lpBuf = getM_lpBuf();
		short codenum = Util.byteToNShort(lpBuf, nf, 2);
		// Adds to the running total without resetting it here, so a repeated chain adds the same
		// counts again.
		Global.all_hq_code_count += codenum;
		// Replaces any earlier row for this setcode, discarding previously parsed codes and quotes
		// for it.
		head[Global.g_setcode] = new sim_codeinfo[codenum];
		hqhead[Global.g_setcode] = new sim_hqinfo[codenum];
		for (int i = 0; i < codenum; i++) {
			head[Global.g_setcode][i] = new sim_codeinfo();
			hqhead[Global.g_setcode][i] = new sim_hqinfo();
		}
		m_StockNum[Global.g_setcode] = codenum;
		if (Global.g_setcode == 0) {

			m_InModeAns.szstocknum = codenum;
			// Each later request also passes szinfdate, whatever setcode it asks for.
			GetStockNum((short) 1, Global.g_hostmore_ans.szinfdate);

		} else if (Global.g_setcode == 1) {
			m_InModeAns.shstocknum = codenum;
			GetStockNum((short) 3, Global.g_hostmore_ans.szinfdate);

		} else if (Global.g_setcode == 3) {

			m_InModeAns.sfstocknum = codenum;
			GetStockNum((short) 4, Global.g_hostmore_ans.szinfdate);
		} else if (Global.g_setcode == 4) {
			m_InModeAns.scstocknum = codenum;
			GetStockNum((short) 5, Global.g_hostmore_ans.szinfdate);
		} else if (Global.g_setcode == 5) {

			m_InModeAns.dcstocknum = codenum;

			GetStockNum((short) 6, Global.g_hostmore_ans.szinfdate);
		} else if (Global.g_setcode == 6) {

			m_InModeAns.zcstocknum = codenum;

			GetStockNum((short) 7, Global.g_hostmore_ans.szinfdate);
		} else if (Global.g_setcode == 7) {
			m_InModeAns.bhstocknum = codenum;
			// After setcode 7 the chain switches to fetching code details for setcode 0 from
			// position 0.
			GetNewGPInf((short) 0, (short) 0);
		}

	}

	/**
	 * The reverse convention from the host reply: a nonzero first byte means success, and 0
	 * returns -1. A successful reply is 71 bytes: 1 flag, 12 for error number, date and time, 32
	 * for the two short blocks, 1 yesterday byte, 16 for four ints, 1 urgent count, two 2-byte
	 * stock counts and 4 unused. The method then rebuilds rows 0 and 1 only.
	 */
	public synchronized short GetBaseInfoAck() {
		Log.i("gupiaolian", "解析股票基本数据...");
		int nf = 0;
		byte[] lpBuf = getM_lpBuf();
		emb_inmode_ans ans = m_InModeAns;
		ans.ch = lpBuf[nf];
		nf++;
		if (ans.ch != 0) {
			ans.err_no = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			ans.date = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			ans.time = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			for (int k = 0; k < 8; k++) {
				ans.sz[k] = Util.byteToNShort(lpBuf, nf, 2);
				nf = nf + 2;
			}
			for (int k = 0; k < 8; k++) {
				ans.sh[k] = Util.byteToNShort(lpBuf, nf, 2);
				nf = nf + 2;
			}
			ans.byesterday = lpBuf[nf];
			if (ans.byesterday == 0)
				Global.g_bYesterdayFlag = false;
			else
				Global.g_bYesterdayFlag = true;
			nf++;
			ans.szinfdate = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			ans.szinfhms = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			ans.shinfdate = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			ans.shinfhms = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			ans.nUrgentNum = lpBuf[nf];
			nf++;
			ans.szstocknum = Util.byteToNShort(lpBuf, nf, 2);
			nf = nf + 2;
			ans.shstocknum = Util.byteToNShort(lpBuf, nf, 2);
			nf = nf + 2;
			ans.unused = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
		} else {
			Log.i("gupiaolian", "解析股票基本数据失败 ...");
			return -1;
		}
		// Rows 0 and 1 are rebuilt at the parsed sizes and each slot gets a new object. The chain
		// parsers write fields into existing elements without null checks, so they depend on this
		// allocation.
		head[0] = new sim_codeinfo[ans.szstocknum];
		head[1] = new sim_codeinfo[ans.shstocknum];
		hqhead[0] = new sim_hqinfo[ans.szstocknum];
		hqhead[1] = new sim_hqinfo[ans.shstocknum];
		for (int k = 0; k < ans.szstocknum; k++) {
			head[0][k] = new sim_codeinfo();
			hqhead[0][k] = new sim_hqinfo();
		}
		for (int k = 0; k < ans.shstocknum; k++) {
			head[1][k] = new sim_codeinfo();
			hqhead[1][k] = new sim_hqinfo();
		}
		// m_StockNum for rows 0 and 1 is synced with the new counts so that GetIndex(String) and
		// Translate walk the right lengths.
		m_StockNum[0] = m_InModeAns.szstocknum;
		m_StockNum[1] = m_InModeAns.shstocknum;
		return 0;
	}


	/**
	 * Each record is 26 bytes: short setcode, 6-byte code, short unit, 8-byte name, int volume
	 * base and float close. Records are written into head[setcode] starting at noffset and the
	 * loop stops at the end of the row. With a row of 100, noffset 90 and a header of 20,
	 * positions 90 to 99 are filled but 20 is still returned.
	 */
	public synchronized short GetStockChainAck(short setcode, short noffset) {
		int nf = 0;
		byte[] lpBuf = getM_lpBuf();
		emb_code_ans ans = new emb_code_ans();
		ans.stknum = Util.byteToNShort(lpBuf, nf, 2);
		nf = nf + 2;
		int i = 0;
		// The length test only stops at exact equality, so noffset must not already be past the
		// row length.
		while (i < ans.stknum && head[setcode].length != noffset + i) {
			head[setcode][noffset + i].setcode = Util
					.byteToNShort(lpBuf, nf, 2);
			nf = nf + 2;
			System.arraycopy(lpBuf, nf, head[setcode][noffset + i].Code, 0, 6);
			nf = nf + 6;
			head[setcode][noffset + i].Unit = Util.byteToNShort(lpBuf, nf, 2);
			nf = nf + 2;
			System.arraycopy(lpBuf, nf, head[setcode][noffset + i].Name, 0, 8);
			nf = nf + 8;
			head[setcode][noffset + i].VolBase = Util
					.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			head[setcode][noffset + i].Close = Util.byteToNFloat(lpBuf, nf, 4);
			nf = nf + 4;
			// The close and code are mirrored into hqhead so that ReadCurrStockData has a usable
			// close before any quote arrives.
			hqhead[setcode][noffset + i].Close = head[setcode][noffset + i].Close;
			hqhead[setcode][noffset + i].setcode = setcode;
			System.arraycopy(head[setcode][noffset + i].Code, 0,
					hqhead[setcode][noffset + i].code, 0, 6);
			// The position within the row becomes the entry's index, which GetMemStkInfo(int) and
			// GetIndex use to convert between row and flat positions.
			head[setcode][noffset + i].index = noffset + i;
			i++;
		}
		// Only the two counts are summed here, while GetNewGPInfACK also adds sfstocknum.
		m_nWillNum = m_InModeAns.szstocknum + m_InModeAns.shstocknum;
		return ans.stknum;
	}

	/**
	 * Request 1104 is 6 bytes (code, setcode, start position) with no wanted count. It is tagged
	 * 4201 like GetStockChain, and its reply is parsed by GetNewGPInfACK.
	 */
	public boolean GetNewGPInf(short setcode, short startx) {
		int nf = 0;
		emb_code_req req = new emb_code_req();
		req.req = 1104;
		req.setcode = setcode;
		req.startxh = startx;
		Util.intToHByte(req.req, nf, 2, m_ReqBuffer);
		nf = nf + 2;
		Util.intToHByte(req.setcode, nf, 2, m_ReqBuffer);
		nf = nf + 2;
		Util.intToHByte(req.startxh, nf, 2, m_ReqBuffer);
		nf = nf + 2;
		StockService.SendIt(uiListener, m_ReqBuffer, 6, 0, 0, taskViewType, 
				4201);
		return true;
	}


	/**
	 * Same walk as GetStockChainAck, but each record is 29 bytes with no setcode on the wire:
	 * 6-byte code, short unit, 8-byte name, int volume base, 1-byte precision, float close and two
	 * short counters. The setcode comes from the parameter, so the caller must pass the one that
	 * was requested.
	 */
	public synchronized short GetNewGPInfACK(short setcode, short noffset) {
		int nf = 0;
		byte[] lpBuf = getM_lpBuf();
		emb_code_ans ans = new emb_code_ans();
		ans.stknum = Util.byteToNShort(lpBuf, nf, 2);
		nf = nf + 2;
		int i = 0;
		while (i < ans.stknum && head[setcode].length != noffset + i) {
			System.arraycopy(lpBuf, nf, head[setcode][noffset + i].Code, 0, 6);
			nf = nf + 6;
			head[setcode][noffset + i].Unit = Util.byteToNShort(lpBuf, nf, 2);
			nf = nf + 2;
			System.arraycopy(lpBuf, nf, head[setcode][noffset + i].Name, 0, 8);
			nf = nf + 8;
			head[setcode][noffset + i].VolBase = Util
					.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			head[setcode][noffset + i].precise = lpBuf[nf];
			nf++;
			head[setcode][noffset + i].Close = Util.byteToNFloat(lpBuf, nf, 4);
			nf = nf + 4;
			head[setcode][noffset + i].BaseFreshCount = Util.byteToNShort(lpBuf,
					nf, 2);
			nf += 2;
			head[setcode][noffset + i].GbbqFreshCount = Util.byteToNShort(lpBuf,
					nf, 2);
			nf += 2;

			hqhead[setcode][noffset + i].Close = head[setcode][noffset + i].Close;
			hqhead[setcode][noffset + i].setcode = setcode;
			head[setcode][noffset + i].setcode = setcode;
			System.arraycopy(head[setcode][noffset + i].Code, 0, hqhead[setcode][noffset + i].code, 0, 6);
			head[setcode][noffset + i].index = noffset + i;
			i++;
		}
		// Unlike GetStockChainAck, this sum includes sfstocknum.
		m_nWillNum = m_InModeAns.szstocknum + m_InModeAns.shstocknum
				+ m_InModeAns.sfstocknum;
		return ans.stknum;
	}


	/**
	 * Request 4202 always asks for 200 items whatever len is. The codehead bytes are copied raw
	 * after the 4-byte header, and the packet sent is 4 + len bytes. The reply is parsed by
	 * GetStockHqAck.
	 */
	@SuppressWarnings("static-access")
	public boolean GetStockHq(byte[] codehead, int len) {
		int nf = 0;
		emb_combhq_req req = new emb_combhq_req();
		req.req = 4202;
		req.wantnum = 200;
		Util.intToHByte(req.req, nf, 2, m_ReqBuffer);
		nf += 2;
		Util.intToHByte(req.wantnum, nf, 2, m_ReqBuffer);
		nf += 2;
		System.arraycopy(codehead, 0, m_ReqBuffer, nf, len);
		StockService.SendIt(uiListener, m_ReqBuffer, nf + len,
				Global.g_nMainID, Global.g_nAssisID, taskViewType, 4202);
		return true;
	}

	/**
	 * Each record is 113 bytes: 10 for setcode, code and a 2-byte item count, 52 for seven floats,
	 * two ints, a float amount, two ints and a float tick difference, 48 for three price and
	 * volume levels on each side, then a 1-byte flag and a 2-byte rest volume. Every element of
	 * hqp must already exist.
	 */
	public synchronized short GetStockHqAck(sim_hqinfo[] hqp) {
		int nf = 0;

		byte[] lpBuf = getM_lpBuf();
		emb_combhq_ans ans = new emb_combhq_ans();
		ans.num = Util.byteToNShort(lpBuf, nf, 2);
		nf = nf + 2;
		// Stops at the caller's array length, so any records beyond it are left unread, and the
		// value returned is the number actually filled.
		int count = Math.min(ans.num, hqp.length);
		for (int i = 0; i < count; i++) {
			hqp[i].setcode = Util.byteToNShort(lpBuf, nf, 2);
			nf = nf + 2;
			System.arraycopy(lpBuf, nf, hqp[i].code, 0, 6);
			nf = nf + 6;
			hqp[i].ItemNum = Util.byteToNShort(lpBuf, nf,
					2);
			nf = nf + 2;
			hqp[i].Now = Util.byteToNFloat(lpBuf, nf, 4);
			nf = nf + 4;
			hqp[i].Close = Util.byteToNFloat(lpBuf, nf, 4);
			nf = nf + 4;
			hqp[i].Open = Util.byteToNFloat(lpBuf, nf, 4);
			nf = nf + 4;
			hqp[i].Max = Util.byteToNFloat(lpBuf, nf, 4);
			nf = nf + 4;
			hqp[i].Min = Util.byteToNFloat(lpBuf, nf, 4);
			nf = nf + 4;
			hqp[i].Buy = Util.byteToNFloat(lpBuf, nf, 4);
			nf = nf + 4;
			hqp[i].Sell = Util.byteToNFloat(lpBuf, nf, 4);
			nf = nf + 4;
			hqp[i].Volume = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			hqp[i].NowVol = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			hqp[i].Amount = Util.byteToNFloat(lpBuf, nf, 4);
			nf = nf + 4;
			hqp[i].Inside = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			hqp[i].Outside = Util.byteToNInt(lpBuf, nf, 4);
			nf = nf + 4;
			hqp[i].TickDiff = Util.byteToNFloat(lpBuf, nf, 4);
			nf = nf + 4;
			for (int j = 0; j < 3; j++) {
				hqp[i].Buyp[j] = Util.byteToNFloat(lpBuf, nf, 4);
				nf = nf + 4;
			}
			for (int j = 0; j < 3; j++) {
				hqp[i].Buyv[j] = Util.byteToNInt(lpBuf, nf, 4);
				nf = nf + 4;
			}
			for (int j = 0; j < 3; j++) {
				hqp[i].Sellp[j] = Util.byteToNFloat(lpBuf, nf, 4);
				nf = nf + 4;
			}
			for (int j = 0; j < 3; j++) {
				hqp[i].Sellv[j] = Util.byteToNInt(lpBuf, nf, 4);
				nf = nf + 4;
			}

			hqp[i].InOutFlag = lpBuf[nf];
			nf++;
			hqp[i].RestVol = Util.byteToNShort(lpBuf, nf,
					2);
			nf = nf + 2;

		}
		return (short) count;
	}

	/**
	 * Request 4205 is 10 bytes: code, setcode and the first 6 bytes of code. A code array shorter
	 * than 6 makes System.arraycopy throw. The reply is parsed by GetZstReqAck or
	 * GetMinuteDataACK.
	 */
	@SuppressWarnings("static-access")
	public boolean GetZstReq(short setcode, byte[] code) {
		short nf = 0;
		emb_zst_req req = new emb_zst_req();
		req.req = 4205;
		req.setcode = setcode;
		Util.intToHByte(req.req, nf, 2, m_ReqBuffer);
		nf = 2;
		Util.intToHByte(req.setcode, nf, 2, m_ReqBuffer);
		nf += 2;
		System.arraycopy(code, 0, m_ReqBuffer, nf, 6);
		StockService.SendIt(uiListener, m_ReqBuffer, 6 + nf,
				Global.g_nMainID, Global.g_nAssisID, taskViewType, 4205);
		return true;
	}

	/**
	 * Each minute record is 26 bytes: a short minute followed by float price, float average, three
	 * ints and a float. Filling stops at the array length, and the method returns 0 however many
	 * records were read; GetMinuteDataACK returns the count instead.
	 */
	public synchronized short GetZstReqAck(sim_zst[] pZst) {
		int nf = 0;
		emb_zst_ans ans = new emb_zst_ans();

		ans.num = Util.byteToNShort(m_lpBuf, nf, 2);
		nf = 2;
		for (int i = 0; i < ans.num; i++) {
			// Guards the write so that a reply longer than the caller's array does not index past
			// its end.
			if (pZst.length == i) {
				break;
			}
			pZst[i].Minute = Util.byteToNShort(m_lpBuf, nf, 2);
			nf = nf + 2;
			pZst[i].Now = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf = nf + 4;
			pZst[i].Average = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf = nf + 4;
			pZst[i].NowVol = Util.byteToNInt(m_lpBuf, nf, 4);
			nf = nf + 4;
			pZst[i].Buyv = Util.byteToNInt(m_lpBuf, nf, 4);
			nf = nf + 4;
			pZst[i].Sellv = Util.byteToNInt(m_lpBuf, nf, 4);
			nf = nf + 4;
			pZst[i].Lead = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf = nf + 4;
		}
		return 0;
	}

	/**
	 * Request 4206 is 18 bytes: code, setcode, 6-byte code, line type, multiplier, start position
	 * and wanted count, each numeric field taking 2 bytes. The int arguments are cast to short, so
	 * values outside the short range wrap. Unlike the other senders, Type is passed where they
	 * pass g_nMainID. Returns false only when scode is null.
	 */
	@SuppressWarnings("static-access")
	public boolean GetAnalyData(sim_codeinfo scode, int offset, int ItemNum,
			int Type, int mulnum, sim_fxt[] AnalyDatap) {
		boolean result = false;
		if (scode != null) {
			int nf = 0;
			emb_fxt_req req = new emb_fxt_req();
			req.req = 4206;
			req.setcode = scode.setcode;
			System.arraycopy(scode.Code, 0, req.code, 0, 6);
			req.linetype = (short) Type;
			req.mulnum = (short) mulnum;
			req.startxh = (short) offset;
			req.wantnum = (short) ItemNum;

			Util.intToHByte(req.req, nf, 2, m_ReqBuffer);
			nf = 2;
			Util.intToHByte(req.setcode, nf, 2, m_ReqBuffer);
			nf = nf + 2;
			System.arraycopy(scode.Code, 0, m_ReqBuffer, nf, 6);
			nf = nf + 6;
			Util.intToHByte(req.linetype, nf, 2, m_ReqBuffer);
			nf = nf + 2;
			Util.intToHByte(req.mulnum, nf, 2, m_ReqBuffer);
			nf = nf + 2;
			Util.intToHByte(req.startxh, nf, 2, m_ReqBuffer);
			nf = nf + 2;
			Util.intToHByte(req.wantnum, nf, 2, m_ReqBuffer);
			nf = nf + 2;

			StockService
					.SendIt(uiListener, m_ReqBuffer, nf, Type,
							Global.g_nAssisID, taskViewType, 4206);
			result = true;
		}
		return result;
	}

	/**
	 * Each bar record is 36 bytes: int date, int minute, five floats for open, high, low, close
	 * and amount, then int volume and a 4-byte previous close. Bars whose close is not positive do
	 * not advance the write slot. With closes 10, 0 and 11, the slots end up holding 10 and 11 and
	 * the method returns 2.
	 */
	public synchronized short GetAnalyDataACK(sim_codeinfo m_pStkInfo,
			sim_fxt[] pAnalyData) {
		int nf = 0;
		short index = 0;
		emb_fxt_ans ans = new emb_fxt_ans();
		ans.num = Util.byteToNShort(m_lpBuf, nf, 2);
		nf = nf + 2;
		for (int i = 0; i < ans.num; i++) {
			// Checking index rather than i stops reading once the caller's array is full, even if
			// records remain.
			if (pAnalyData.length == index) {
				break;
			}
			pAnalyData[index].ymd = Util.byteToNInt(m_lpBuf, nf, 4);
			nf = nf + 4;

			pAnalyData[index].minute = Util.byteToNInt(m_lpBuf, nf, 4);
			nf = nf + 4;
			pAnalyData[index].Open = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf = nf + 4;
			pAnalyData[index].High = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf = nf + 4;
			pAnalyData[index].Low = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf = nf + 4;
			pAnalyData[index].Close = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf = nf + 4;
			pAnalyData[index].Amount = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf = nf + 4;
			pAnalyData[index].Volume = Util.byteToNInt(m_lpBuf, nf, 4);
			nf = nf + 4;
			pAnalyData[index].YClose = Util.byteToNInt(m_lpBuf, nf, 4);
			nf = nf + 4;

			// records without a positive close are overwritten by the next one
			if (pAnalyData[index].Close <= 0) {
				continue;
			}
			index++;
		}
		return index;
	}

	/**
	 * Returns 0 for a null code, the same as a real setcode 0 entry.
	 */
	public short GetDomain(sim_codeinfo scode) {
		short setcode = 0;
		if (scode != null) {
			setcode = scode.setcode;
		}
		return setcode;
	}

	/**
	 * Maps a flat index back to a code entry. The segments run in setcode order 0, 1, 3, 4, 5, 6,
	 * 7, 8, 9, 10, each as long as its count in m_InModeAns. With 100, 50 and 20 in the first
	 * three, index 160 falls in setcode 3 at local position 10. Any exception, such as a row that
	 * was never allocated, is logged and yields null.
	 */
	public synchronized sim_codeinfo GetMemStkInfo(int index) {
		
		try{
		short setcode = 0;
		// The thresholds are tested from the last segment down, so the first test that passes
		// picks the segment and the later branches only see smaller indices.
		if (index >= m_InModeAns.szstocknum + m_InModeAns.shstocknum
				+ m_InModeAns.sfstocknum + m_InModeAns.scstocknum
				+ m_InModeAns.dcstocknum + m_InModeAns.zcstocknum + m_InModeAns.bhstocknum
				+ m_InModeAns.sjstocknum + m_InModeAns.ldjstocknum) {
			setcode = 10;
			// The scan only confirms that some entry carries the wanted index. The entry returned
			// is then taken directly by position, not the one that matched.
			for (int i = 0; i < m_InModeAns.tjstocknum; i++) {
				if (index - m_InModeAns.shstocknum - m_InModeAns.szstocknum
						- m_InModeAns.sfstocknum - m_InModeAns.scstocknum
						- m_InModeAns.dcstocknum - m_InModeAns.zcstocknum - m_InModeAns.bhstocknum
						- m_InModeAns.sjstocknum - m_InModeAns.ldjstocknum == head[setcode][i].index)

					
					return head[setcode][index - m_InModeAns.shstocknum
							- m_InModeAns.szstocknum - m_InModeAns.sfstocknum
							- m_InModeAns.scstocknum - m_InModeAns.dcstocknum   -m_InModeAns.zcstocknum
							- m_InModeAns.bhstocknum - m_InModeAns.sjstocknum
							- m_InModeAns.ldjstocknum ];
			}
		} else if (index >= m_InModeAns.szstocknum + m_InModeAns.shstocknum
				+ m_InModeAns.sfstocknum + m_InModeAns.scstocknum
				+ m_InModeAns.dcstocknum + m_InModeAns.zcstocknum + m_InModeAns.bhstocknum
				+ m_InModeAns.sjstocknum) {
			setcode = 9;
			for (int i = 0; i < m_InModeAns.ldjstocknum; i++) {
				if (index - m_InModeAns.shstocknum - m_InModeAns.szstocknum
						- m_InModeAns.sfstocknum - m_InModeAns.scstocknum
						- m_InModeAns.dcstocknum - m_InModeAns.zcstocknum - m_InModeAns.bhstocknum
						- m_InModeAns.sjstocknum == head[setcode][i].index) {
					return head[setcode][index - m_InModeAns.shstocknum
							- m_InModeAns.szstocknum - m_InModeAns.sfstocknum
							- m_InModeAns.scstocknum - m_InModeAns.dcstocknum - m_InModeAns.zcstocknum
							- m_InModeAns.bhstocknum - m_InModeAns.sjstocknum];
				}
			}
		} else if (index >= m_InModeAns.szstocknum + m_InModeAns.shstocknum
				+ m_InModeAns.sfstocknum + m_InModeAns.scstocknum
				+ m_InModeAns.dcstocknum + m_InModeAns.zcstocknum + m_InModeAns.bhstocknum) {
			setcode = 8;
			for (int i = 0; i < m_InModeAns.sjstocknum; i++) {
				if (index - m_InModeAns.shstocknum - m_InModeAns.szstocknum
						- m_InModeAns.sfstocknum - m_InModeAns.scstocknum
						- m_InModeAns.dcstocknum - m_InModeAns.zcstocknum - m_InModeAns.bhstocknum == head[setcode][i].index) {
					return head[setcode][index - m_InModeAns.shstocknum
							- m_InModeAns.szstocknum - m_InModeAns.sfstocknum
							- m_InModeAns.scstocknum - m_InModeAns.dcstocknum - m_InModeAns.zcstocknum - m_InModeAns.bhstocknum];
				}
			}
		} else if (index >= m_InModeAns.szstocknum + m_InModeAns.shstocknum
				+ m_InModeAns.sfstocknum + m_InModeAns.scstocknum
				+ m_InModeAns.dcstocknum + m_InModeAns.zcstocknum) {
			setcode = 7;
			for (int i = 0; i < m_InModeAns.bhstocknum; i++) {
				if (index - m_InModeAns.shstocknum - m_InModeAns.szstocknum
						- m_InModeAns.sfstocknum - m_InModeAns.scstocknum
						- m_InModeAns.dcstocknum - m_InModeAns.zcstocknum == head[setcode][i].index) {
					return head[setcode][index - m_InModeAns.shstocknum
							- m_InModeAns.szstocknum - m_InModeAns.sfstocknum
							- m_InModeAns.scstocknum - m_InModeAns.dcstocknum-m_InModeAns.zcstocknum];
				}
			}
		}
		else if (index >= m_InModeAns.szstocknum + m_InModeAns.shstocknum
				+ m_InModeAns.sfstocknum + m_InModeAns.scstocknum
				+ m_InModeAns.dcstocknum) {
			setcode = 6;
			for (int i = 0; i < m_InModeAns.zcstocknum; i++) {
				if (index - m_InModeAns.shstocknum - m_InModeAns.szstocknum
						- m_InModeAns.sfstocknum - m_InModeAns.scstocknum
						- m_InModeAns.dcstocknum  == head[setcode][i].index) {
					return head[setcode][index - m_InModeAns.shstocknum
							- m_InModeAns.szstocknum - m_InModeAns.sfstocknum
							- m_InModeAns.scstocknum - m_InModeAns.dcstocknum];
				}
			}
		}
		else if (index >= m_InModeAns.szstocknum + m_InModeAns.shstocknum
				+ m_InModeAns.sfstocknum + m_InModeAns.scstocknum) {
			setcode = 5;
			for (int i = 0; i < m_InModeAns.dcstocknum; i++) {
				if (index - m_InModeAns.shstocknum - m_InModeAns.szstocknum
						- m_InModeAns.sfstocknum - m_InModeAns.scstocknum == head[setcode][i].index) {
					return head[setcode][index - m_InModeAns.shstocknum
							- m_InModeAns.szstocknum - m_InModeAns.sfstocknum
							- m_InModeAns.scstocknum];
				}
			}
		} else if (index >= m_InModeAns.szstocknum + m_InModeAns.shstocknum
				+ m_InModeAns.sfstocknum) {
			setcode = 4;
			for (int i = 0; i < m_InModeAns.scstocknum; i++) {
				if (index - m_InModeAns.shstocknum - m_InModeAns.szstocknum
						- m_InModeAns.sfstocknum == head[setcode][i].index) {
					return head[setcode][index - m_InModeAns.shstocknum
							- m_InModeAns.szstocknum - m_InModeAns.sfstocknum];
				}
			}
		} else if (index >= m_InModeAns.szstocknum + m_InModeAns.shstocknum) {
			setcode = 3;

			for (int i = 0; i < m_InModeAns.sfstocknum; i++) {
				if (index - m_InModeAns.shstocknum - m_InModeAns.szstocknum == head[setcode][i].index) {
					return head[setcode][index - m_InModeAns.szstocknum - m_InModeAns.shstocknum];
				}
			}
		} else if (index >= m_InModeAns.szstocknum
				&& index < m_InModeAns.szstocknum + m_InModeAns.shstocknum) {
			setcode = 1;
			for (int i = 0; i < m_InModeAns.shstocknum; i++) {
				if (index - m_InModeAns.szstocknum == head[setcode][i].index) {
					return head[setcode][index - m_InModeAns.szstocknum];
				}
			}
		} else {
			// Everything below szstocknum lands here, including negative indices. A negative index
			// matches no stored index, so the method returns null.
			setcode = 0;
			for (int i = 0; i < m_InModeAns.szstocknum; i++) {
				if (index == head[setcode][i].index) {
					return head[setcode][index];
				}
			}
		}}catch(Exception e){
			Log.i("egetdata", e.toString());
		}
		return null;
	}

	/**
	 * Direct row and position access with no checks, so an unallocated row or an out-of-range
	 * index throws.
	 */
	public synchronized sim_codeinfo GetMemStkInfo(short setcode, int index) {
		return head[setcode][index];
	}

	/**
	 * Returns false when the code is not found in the given setcode, and otherwise copies the
	 * cached quote into hq.
	 */
	public boolean ReadCurrStockDataForCode(sim_hqinfo hq, String Code,
			short setcode) {
		sim_codeinfo scode = GetMemStkInfo(setcode, Code);

		if (scode == null) {
			return false;
		} else {
			ReadCurrStockData(scode, hq);
		}
		return true;
	}

	/**
	 * Copies the cached quote at the entry's setcode and index into m_Hq. The four level arrays
	 * are assigned by reference, so m_Hq shares them with the cache. Yield and VolInStock are not
	 * copied.
	 */
	public synchronized boolean ReadCurrStockData(sim_codeinfo m_pStkInfo,
			sim_hqinfo m_Hq) {
		if (m_pStkInfo == null) {
			return false;
		} else {

			m_Hq.Amount = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].Amount;
			m_Hq.Buy = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].Buy;
			m_Hq.Buyp = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].Buyp;
			m_Hq.Buyv = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].Buyv;
			m_Hq.Close = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].Close;
			m_Hq.Now = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].Now;
			m_Hq.NowVol = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].NowVol;
			m_Hq.Open = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].Open;
			m_Hq.Outside = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].Outside;
			m_Hq.Inside = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].Inside;
			m_Hq.InOutFlag = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].InOutFlag;
			m_Hq.ItemNum = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].ItemNum;
			m_Hq.Max = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].Max;
			m_Hq.Min = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].Min;
			m_Hq.RestVol = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].RestVol;

			m_Hq.Sell = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].Sell;
			m_Hq.Sellp = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].Sellp;
			m_Hq.Sellv = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].Sellv;
			m_Hq.TickDiff = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].TickDiff;
			m_Hq.Volume = hqhead[m_pStkInfo.setcode][m_pStkInfo.index].Volume;
			return true;
		}

	}

	/**
	 * Builds the same 10-byte request 4205 as GetZstReq, but from a code entry. Returns false only
	 * for a null entry.
	 */
	public boolean GetMinuteData(sim_codeinfo scode, boolean bhq) {
		boolean result = false;
		int nf = 0;
		if (scode != null) {
			emb_zst_req req = new emb_zst_req();
			req.req = 4205;
			req.setcode = scode.setcode;
			System.arraycopy(scode.Code, 0, req.code, 0, 6);
			Util.intToHByte(req.req, nf, 2, m_ReqBuffer);
			nf = 2;
			Util.intToHByte(req.setcode, nf, 2, m_ReqBuffer);
			nf = nf + 2;
			System.arraycopy(scode.Code, 0, m_ReqBuffer, nf, 6);
			nf = nf + 6;
			StockService.SendIt(uiListener, m_ReqBuffer, nf,
					Global.g_nMainID, Global.g_nAssisID, taskViewType,
					4205);

			result = true;
		}
		return result;
	}

	/**
	 * Parses the same 26-byte minute records as GetZstReqAck, clamped to the caller's array
	 * length, and returns the number filled.
	 */
	public synchronized short GetMinuteDataACK(sim_codeinfo scode,
			sim_zst[] minute_data) {
		int nf = 0;
		emb_zst_ans ans = new emb_zst_ans();
		ans.num = Util.byteToNShort(m_lpBuf, nf, 2);
		nf += 2;

		int count = Math.min(ans.num, minute_data.length);
		for (int i = 0; i < count; i++) {
			minute_data[i].Minute = Util.byteToNShort(m_lpBuf, nf, 2);
			nf += 2;
			minute_data[i].Now = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;
			minute_data[i].Average = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;
			minute_data[i].NowVol = Util.byteToNInt(m_lpBuf, nf, 4);
			nf += 4;
			minute_data[i].Buyv = Util.byteToNInt(m_lpBuf, nf, 4);
			nf += 4;
			minute_data[i].Sellv = Util.byteToNInt(m_lpBuf, nf, 4);
			nf += 4;
			minute_data[i].Lead = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;
		}

		return (short) count;
	}

	/**
	 * Inverse of GetMemStkInfo(int): finds the entry in its row and adds the counts of all earlier
	 * segments. For setcode 3 with position 10 and counts 100 and 50 before it, the result is 160.
	 * Codes shorter than 6 bytes are zero-padded first.
	 */
	public synchronized int GetIndex(int setcode, byte[] code) {
		sim_codeinfo p = null;
		int base = 0;
		try{
		// Padding to 6 bytes lets a short code pass the length check in GetMemStkInfo(short,
		// byte[]). The padding bytes are zeros, so such a code only matches a stored code whose
		// trailing bytes are also zero.
		if (code.length < 6) {
			byte[] tmpcode = new byte[6];
			System.arraycopy(code, 0, tmpcode, 0, code.length);
			code = tmpcode;
		}

		if (setcode <= 10) {
			p = GetMemStkInfo((short) setcode, code);

			if (p != null) {
				if (setcode == 0) {
					base = p.index;
				} else if (setcode == 1) {
					base = p.index + m_InModeAns.szstocknum;
				} else if (setcode == 3) {
					base = p.index + m_InModeAns.szstocknum
							+ m_InModeAns.shstocknum;
				} else if (setcode == 4) {
					base = p.index + m_InModeAns.szstocknum
							+ m_InModeAns.shstocknum + m_InModeAns.sfstocknum;
				} else if (setcode == 5) {
					base = p.index + m_InModeAns.szstocknum
							+ m_InModeAns.shstocknum + m_InModeAns.sfstocknum
							+ m_InModeAns.scstocknum;
				} else if (setcode == 6) {
					base = p.index + m_InModeAns.szstocknum
							+ m_InModeAns.shstocknum + m_InModeAns.sfstocknum
							+ m_InModeAns.scstocknum + m_InModeAns.dcstocknum;
				} else if (setcode == 7) {
					base = p.index + m_InModeAns.szstocknum
							+ m_InModeAns.shstocknum + m_InModeAns.sfstocknum
							+ m_InModeAns.scstocknum + m_InModeAns.dcstocknum + m_InModeAns.zcstocknum;
				} else if (setcode == 8) {
					base = p.index + m_InModeAns.szstocknum
							+ m_InModeAns.shstocknum + m_InModeAns.sfstocknum
							+ m_InModeAns.scstocknum + m_InModeAns.dcstocknum + m_InModeAns.zcstocknum + m_InModeAns.bhstocknum;
				} else if (setcode == 9) {
					base = p.index + m_InModeAns.szstocknum
							+ m_InModeAns.shstocknum + m_InModeAns.sfstocknum
							+ m_InModeAns.scstocknum + m_InModeAns.dcstocknum + m_InModeAns.zcstocknum + m_InModeAns.bhstocknum
							+ m_InModeAns.sjstocknum;
				} else if (setcode == 10) {
					base = p.index + m_InModeAns.szstocknum
							+ m_InModeAns.shstocknum + m_InModeAns.sfstocknum
							+ m_InModeAns.scstocknum + m_InModeAns.dcstocknum + m_InModeAns.zcstocknum + m_InModeAns.bhstocknum
							+ m_InModeAns.sjstocknum + m_InModeAns.ldjstocknum;

				}

				// Setcode 2 and negative setcodes match no branch, so 0 is returned even when the
				// lookup succeeded.
				return base;
			}

		}
		}catch(Exception e){
			Log.i("egetdata", e.toString());
		}
		// A failed lookup also returns 0, which is indistinguishable from the first entry of
		// setcode 0.
		return base;
	}

	public int GetIndex(short setcode, String code) {
		return GetIndex(setcode, code.getBytes());
	}

	/**
	 * Searches rows 0 and 1 only and compares as many bytes as the string encodes to, using
	 * Util.strcmp. It bounds the loops by m_StockNum rather than m_InModeAns. Returns the flat
	 * index, where row-1 positions are offset by the row-0 count, or -1 when the code is absent.
	 */
	public synchronized int GetIndex(String code) {
		byte[] b = code.getBytes();
		int i = 0;
		for (i = 0; i < m_StockNum[0]; i++) {
			if (Util.strcmp(head[0][i].Code, b, b.length) == 0) {
				return i;
			}

		}

		for (i = 0; i < m_StockNum[1]; i++) {
			if (Util.strcmp(head[1][i].Code, b, b.length) == 0) {
				return m_StockNum[0] + i;
			}
		}
		return -1;
	}

	/**
	 * When bzhishu is false, only rows 0 and 1 are searched by content. When it is true, the first
	 * character chooses the setcode: '0' or '9' selects 1 and '3' selects 0, and any other
	 * character gives -1. An empty string throws from charAt.
	 */
	public int GetIndex(String code, boolean bzhishu) {
		int base = 0;
		if (bzhishu == false) {
			base = GetIndex(code);
		} else if (code.charAt(0) == '0' || code.charAt(0) == '9') {
			base = GetIndex((short) 1, code);
		} else if (code.charAt(0) == '3') {
			base = GetIndex((short) 0, code);
		} else {
			base = -1;
		}
		return base;
	}

	/**
	 * Converts the bytes with the platform default charset before delegating.
	 */
	public int GetIndex(byte[] code, boolean bzhishu) {
		return GetIndex(new String(code), bzhishu);
	}

	public sim_codeinfo GetMemStkInfo(short setcode, String szCode) {
		return GetMemStkInfo(setcode, szCode.getBytes());
	}

	/**
	 * Linear search over the first 6 bytes of each entry in rows 0 and 1, bounded by the
	 * m_InModeAns counts.
	 */
	public synchronized sim_codeinfo GetMemStkInfo(byte[] Code) {
		for (short i = 0; i < m_InModeAns.szstocknum; i++) {

			if (Util.strcmp(head[0][i].Code, Code, 6) == 0)
				return head[0][i];
		}
		for (short i = 0; i < m_InModeAns.shstocknum; i++) {
			if (Util.strcmp(head[1][i].Code, Code, 6) == 0)
				return head[1][i];
		}
		return null;
	}

	/**
	 * Returns null for codes shorter than 6 bytes or whose whole content is the string 999999.
	 * Setcodes 0, 1 and 3 to 10 are searched by a linear 6-byte comparison in their own row, and
	 * setcode -1 goes through the flat index. Any other setcode falls back to searching rows 0 and
	 * 1.
	 */
	public synchronized sim_codeinfo GetMemStkInfo(short setcode, byte[] code) {
		sim_codeinfo found = null;
		int codenum = 0;
		// The comparison uses the whole array, so a code longer than 6 bytes that merely starts
		// with 999999 still gets searched.
		if(code.length >= 6 && !new String(code).equals("999999"))	{						
			int flag = 0 ;
			if (setcode == 0 || setcode == 1||setcode==3||
					   setcode==4||setcode==5||setcode==6||setcode==7
					   ||setcode==8||setcode==9||setcode==10)
					{					
				// The row is bounded by the count in m_InModeAns, not by the array length, so the
				// two must agree or the scan reads past the row.
				switch(setcode)
				{
				case 0:
					codenum=m_InModeAns.szstocknum;
					break;
				case 1:
					codenum=m_InModeAns.shstocknum;
					break;
				case 3:
					codenum=m_InModeAns.sfstocknum;
					break;
				case 4:
					codenum=m_InModeAns.scstocknum;
					break;
				case 5:
					codenum=m_InModeAns.dcstocknum;
					break;
				case 6:
					codenum=m_InModeAns.zcstocknum;
					break;
				case 7:
					codenum=m_InModeAns.bhstocknum;
					break;
				case 8:
					codenum=m_InModeAns.sjstocknum;
					break;
				case 9:
					codenum=m_InModeAns.ldjstocknum;
					break;
				case 10:
					codenum=m_InModeAns.tjstocknum;
					break;
				}
				// flag becomes 1 on each equal byte and 0 at the first difference, so after the
				// inner loop it is 1 only when all 6 bytes matched.
				for (int i = 0; i < codenum; i++) {
					for (int j = 0; j < 6; j++) {
						if( head[setcode][i] != null && head[setcode][i].Code!=null)
						{
							if ( head[setcode][i].Code[j] != code[j]) {
							flag = 0;
							break;
						}
						
						else
							flag = 1;
						}
					}
					if (flag == 1) {
						return head[setcode][i];
					}
				}
				return found;

			}
			else if (setcode == -1) {
				// With setcode -1, the setcode is inferred from the code's first character by
				// GetIndex(byte[], true) and the entry is then resolved through the flat index.
				int index = GetIndex(code, true);
				found = GetMemStkInfo(index);
			}
			else
			{
				found=GetMemStkInfo(code);
			}
		}
		
		return found;
	}

	/**
	 * Request 4207 is 14 bytes: code, setcode, 6-byte code, start position and wanted count. The
	 * reply is parsed by GetTickDataAck. Returns false only for a null entry.
	 */
	public boolean GetTickData(sim_codeinfo scode, short startxh, short num) {
		boolean result = false;
		short nf = 0;
		if (scode != null) {

			emb_tick_req req = new emb_tick_req();
			req.req = 4207;
			System.arraycopy(scode.Code, 0, req.code, 0, 6);
			req.startxh = startxh;
			req.wantnum = num;
			Util.intToHByte(req.req, nf, 2, m_ReqBuffer);
			nf = 2;
			Util.intToHByte(scode.setcode, nf, 2, m_ReqBuffer);
			nf += 2;
			System.arraycopy(scode.Code, 0, m_ReqBuffer, nf, 6);
			nf += 6;
			Util.intToHByte(req.startxh, nf, 2, m_ReqBuffer);
			nf += 2;
			Util.intToHByte(req.wantnum, nf, 2, m_ReqBuffer);
			nf += 2;
			StockService.SendIt(uiListener, m_ReqBuffer, nf,
					Global.g_nMainID, Global.g_nAssisID, taskViewType,
					4207);
			result = true;
		}
		return result;

	}

	/**
	 * Parses 12-byte tick records into the caller's array and stops at its length, but returns the
	 * header count. A 50-element array and a header of 80 fill 50 ticks and return 80.
	 */
	public synchronized short GetTickDataAck(sim_tick[] atick) {

		emb_tick_ans ans = new emb_tick_ans();
		short nf = 0;
		ans.num = Util.byteToNShort(m_lpBuf, nf, 2);
		nf = 2;
		for (int i = 0; i < ans.num; i++) {
			if (atick.length == i) {
				break;
			}
			atick[i].Minute = Util.byteToNShort(m_lpBuf, nf, 2);
			nf += 2;
			atick[i].Now = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;
			atick[i].NowVol = Util.byteToNInt(m_lpBuf, nf, 4);
			nf += 4;
			atick[i].InOutFlag = Util.byteToNShort(m_lpBuf, nf, 2);
			nf += 2;
		}
		return ans.num;
	}

	/**
	 * Each record here is 151 bytes, which differs from GetStockHqAck. The item count takes 4
	 * bytes, close comes before the current price, an extra Yield float follows the tick
	 * difference, and there are five levels per side. After each record the cached quote is
	 * refreshed when the code exists locally. Returns the header count, not the number filled.
	 */
	public synchronized int GetMultiCurrStockDataACK(sim_hqinfo[] hqp) {
		short nf = 0;
		emb_combhq_ans ans = new emb_combhq_ans();
		ans.num = Util.byteToNShort(m_lpBuf, nf, 2);
		nf = 2;
		for (int i = 0; i < ans.num; i++) {
			if (hqp.length == i) {
				break;
			}
			hqp[i].setcode = Util.byteToNShort(m_lpBuf, nf, 2);
			nf += 2;

			System.arraycopy(m_lpBuf, nf, hqp[i].code, 0, 6);
			nf += 6;

			// Four bytes are read for the item count, so the cursor moves by 4 even though the
			// field is decoded through the short helper.
			hqp[i].ItemNum = Util.byteToNShort(m_lpBuf, nf,
					4);
			nf += 4;

			hqp[i].Close = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Open = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Max = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Min = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Now = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Buy = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Sell = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Volume = Util.byteToNInt(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].NowVol = Util.byteToNInt(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Amount = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Inside = Util.byteToNInt(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Outside = Util.byteToNInt(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].TickDiff = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Yield = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			for (int j = 0; j < 5; j++) {
				hqp[i].Buyp[j] = Util.byteToNFloat(m_lpBuf, nf, 4);
				nf += 4;
			}
			for (int j = 0; j < 5; j++) {
				hqp[i].Buyv[j] = Util.byteToNInt(m_lpBuf, nf, 4);
				nf += 4;
			}
			for (int j = 0; j < 5; j++) {
				hqp[i].Sellp[j] = Util.byteToNFloat(m_lpBuf, nf, 4);
				nf += 4;
			}
			for (int j = 0; j < 5; j++) {
				hqp[i].Sellv[j] = Util.byteToNInt(m_lpBuf, nf, 4);
				nf += 4;
			}
			hqp[i].InOutFlag = m_lpBuf[nf];
			nf++;
			hqp[i].RestVol = Util.byteToNShort(m_lpBuf, nf,
					2);
			nf += 2;

			// The first lookup only guards against an unknown code. The second repeats the search
			// to fetch the position used for the cache write.
			if (GetMemStkInfo(hqp[i].setcode, hqp[i].code) != null)
				SetCurrStockData(hqp[i].setcode, (short) GetMemStkInfo(hqp[i].setcode,
						hqp[i].code).index, hqp[i]);

		}
		return ans.num;
	}

	/**
	 * Request 4202 with a caller-chosen wanted count. It sends 4 header bytes plus the whole code
	 * block, so the block must be at most 4092 bytes.
	 */
	boolean GetMultiCurrStockData(byte[] CodeHead, short num) {
		short nf = 0;
		emb_combhq_req req = new emb_combhq_req();
		req.req = 4202;
		req.codehead = CodeHead;
		req.wantnum = num;
		Util.intToHByte(req.req, nf, 2, m_ReqBuffer);
		nf = 2;
		Util.intToHByte(req.wantnum, nf, 2, m_ReqBuffer);
		nf += 2;
		System.arraycopy(CodeHead, 0, m_ReqBuffer, nf, CodeHead.length);
		nf += CodeHead.length;
		StockService.SendIt(uiListener, m_ReqBuffer, nf,
				Global.g_nMainID, Global.g_nAssisID, taskViewType, 4202);
		return true;
	}

	/**
	 * Request 4203 is six 2-byte fields, 12 bytes in all: domain, column type, start position,
	 * wanted count and sort type. Its reply layout matches GetMultiCurrStockDataExACK.
	 */
	boolean GetMultiCurrStockDataEx(short setDomain, short coltype,
			short startxh, short wantnum, short sorttype) {
		short nf = 0;
		emb_multihq_req req = new emb_multihq_req();
		req.coltype = coltype;
		req.setDomain = setDomain;
		req.sorttype = sorttype;
		req.wantnum = wantnum;
		req.startxh = startxh;
		req.req = 4203;

		Util.intToHByte(req.req, nf, 2, m_ReqBuffer);
		nf = 2;

		Util.intToHByte(req.setDomain, nf, 2, m_ReqBuffer);
		nf += 2;

		Util.intToHByte(req.coltype, nf, 2, m_ReqBuffer);
		nf += 2;

		Util.intToHByte(req.startxh, nf, 2, m_ReqBuffer);
		nf += 2;

		Util.intToHByte(req.wantnum, nf, 2, m_ReqBuffer);
		nf += 2;

		Util.intToHByte(req.sorttype, nf, 2, m_ReqBuffer);
		nf += 2;

		StockService.SendIt(uiListener, m_ReqBuffer, nf,
				Global.g_nMainID, Global.g_nAssisID, taskViewType,
				4203);
		return true;

	}

	/**
	 * Builds the same packet as GetMultiCurrStockData, with the same length limit on the code
	 * block.
	 */
	boolean GetMultiCurrStockDataEx(byte[] CodeHead, short num) {
		short nf = 0;
		emb_combhq_req req = new emb_combhq_req();
		req.req = 4202;
		req.codehead = CodeHead;
		req.wantnum = num;
		Util.intToHByte(req.req, nf, 2, m_ReqBuffer);
		nf = 2;
		Util.intToHByte(req.wantnum, nf, 2, m_ReqBuffer);
		nf += 2;
		System.arraycopy(CodeHead, 0, m_ReqBuffer, nf, CodeHead.length);
		nf += CodeHead.length;
		StockService.SendIt(uiListener, m_ReqBuffer, nf,
				Global.g_nMainID, Global.g_nAssisID, taskViewType, 4202);
		return true;

	}

	/**
	 * Same 151-byte record walk as GetMultiCurrStockDataACK. The 4 bytes after the tick difference
	 * are read as an int VolInStock for setcodes 3 to 10 and as a float Yield otherwise, and both
	 * choices advance the cursor by 4. Returns the header count even when fewer records fit in
	 * hqp.
	 */
	public synchronized int GetMultiCurrStockDataExACK(sim_hqinfo[] hqp) {

		short nf = 0;
		emb_multihq_ans ans = new emb_multihq_ans();
		// The count is decoded from only 2 bytes even though the int helper is used.
		ans.num = Util.byteToNInt(m_lpBuf, nf, 2);
		nf = 2;
		for (int i = 0; i < Math.min(ans.num, hqp.length); i++) {

			hqp[i].setcode = Util.byteToNShort(m_lpBuf, nf, 2);
			nf += 2;

			System.arraycopy(m_lpBuf, nf, hqp[i].code, 0, 6);
			nf += 6;

			hqp[i].ItemNum = Util.byteToNInt(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Close = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Open = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Max = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Min = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Now = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Buy = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Sell = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Volume = Util.byteToNInt(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].NowVol = Util.byteToNInt(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Amount = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Inside = Util.byteToNInt(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].Outside = Util.byteToNInt(m_lpBuf, nf, 4);
			nf += 4;

			hqp[i].TickDiff = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			// The setcode just parsed from the same record decides how the shared 4-byte slot is
			// interpreted.
			if (hqp[i].setcode == 4 || hqp[i].setcode == 3
					|| hqp[i].setcode == 5||hqp[i].setcode ==6
					||hqp[i].setcode == 7
					||hqp[i].setcode == 8
					||hqp[i].setcode == 9||hqp[i].setcode ==10)
				hqp[i].VolInStock = Util.byteToNInt(m_lpBuf, nf, 4);
			else
				hqp[i].Yield = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			for (int j = 0; j < 5; j++) {
				hqp[i].Buyp[j] = Util.byteToNFloat(m_lpBuf, nf, 4);
				nf += 4;
			}
			for (int j = 0; j < 5; j++) {
				hqp[i].Buyv[j] = Util.byteToNInt(m_lpBuf, nf, 4);
				nf += 4;
			}
			for (int j = 0; j < 5; j++) {
				hqp[i].Sellp[j] = Util.byteToNFloat(m_lpBuf, nf, 4);
				nf += 4;
			}
			for (int j = 0; j < 5; j++) {
				hqp[i].Sellv[j] = Util.byteToNInt(m_lpBuf, nf, 4);
				nf += 4;
			}

			hqp[i].InOutFlag = m_lpBuf[nf];
			nf++;
			hqp[i].RestVol = Util.byteToNShort(m_lpBuf, nf,
					2);
			nf += 2;

			if (GetMemStkInfo(hqp[i].setcode, hqp[i].code) != null)
				SetCurrStockData(hqp[i].setcode, (short) GetMemStkInfo(hqp[i].setcode,
						hqp[i].code).index, hqp[i]);

		}
		return ans.num;
	}

	/**
	 * Creates a fresh cache object for the position on every call, so references handed out
	 * earlier keep their old values. The close and code from the code table are written first and
	 * then overwritten by the incoming quote. head[setcode][index] must exist, and index must lie
	 * within the row.
	 */
	public void SetCurrStockData(short setcode, short index, sim_hqinfo the_hq) {

		// A row cleared by clearHqhead is re-created at the size in m_StockNum. The other slots of
		// the re-created row stay null until they receive their own quotes.
		if (hqhead[setcode] == null) {
			hqhead[setcode] = new sim_hqinfo[m_StockNum[setcode]];
		}
		hqhead[setcode][index] = new sim_hqinfo();
		hqhead[setcode][index].Close = head[setcode][index].Close;
		hqhead[setcode][index].setcode = setcode;
		System.arraycopy(head[setcode][index].Code, 0,
				hqhead[setcode][index].code, 0, 6);
		hqhead[setcode][index].setcode = the_hq.setcode;
		System.arraycopy(the_hq.code, 0, hqhead[setcode][index].code, 0, 6);
		hqhead[setcode][index].Amount = the_hq.Amount;
		hqhead[setcode][index].Buy = the_hq.Buy;
		// The level arrays are shared by reference with the_hq, so later changes to the caller's
		// arrays show through in the cache.
		hqhead[setcode][index].Buyp = the_hq.Buyp;
		hqhead[setcode][index].Buyv = the_hq.Buyv;
		hqhead[setcode][index].Close = the_hq.Close;
		hqhead[setcode][index].Now = the_hq.Now;
		hqhead[setcode][index].NowVol = the_hq.NowVol;
		hqhead[setcode][index].Open = the_hq.Open;
		hqhead[setcode][index].Outside = the_hq.Outside;
		hqhead[setcode][index].Inside = the_hq.Inside;
		hqhead[setcode][index].InOutFlag = the_hq.InOutFlag;
		hqhead[setcode][index].ItemNum = the_hq.ItemNum;
		hqhead[setcode][index].Max = the_hq.Max;
		hqhead[setcode][index].Min = the_hq.Min;
		hqhead[setcode][index].RestVol = the_hq.RestVol;
		hqhead[setcode][index].Sell = the_hq.Sell;
		hqhead[setcode][index].Sellp = the_hq.Sellp;
		hqhead[setcode][index].Sellv = the_hq.Sellv;
		hqhead[setcode][index].TickDiff = the_hq.TickDiff;
		hqhead[setcode][index].Volume = the_hq.Volume;
	}

	/**
	 * Request 4204 is 10 bytes: code, setcode and the 6-byte code. The reply is parsed by
	 * GetCurrStockDataACK. Returns false only for a null entry.
	 */
	public boolean GetCurrStockData(sim_codeinfo scode) {
		boolean result = false;
		short nf = 0;
		if (scode != null) {

			emb_gghq_req req = new emb_gghq_req();
			req.req = 4204;
			req.setcode = scode.setcode;
			Util.intToHByte(req.req, nf, 2, m_ReqBuffer);
			nf = 2;
			Util.intToHByte(req.setcode, nf, 2, m_ReqBuffer);
			nf += 2;
			System.arraycopy(scode.Code, 0, m_ReqBuffer, nf, 6);
			nf += 6;
			StockService.SendIt(uiListener, m_ReqBuffer, nf,
					Global.g_nMainID, Global.g_nAssisID, taskViewType, 4204);
			result = true;

		}
		return result;
	}

	/**
	 * The reply starts with an 8-byte echo of setcode and code that is read into a local and
	 * dropped. A 151-byte quote record follows, in which the slot after the tick difference is
	 * always read as VolInStock. The parsed quote is copied into the cache when the code is known
	 * locally, and the method returns true.
	 */
	public synchronized boolean GetCurrStockDataACK(sim_codeinfo scode,
			sim_hqinfo hqp) {
		int nf = 0;
		emb_gghq_ans ans = new emb_gghq_ans();
		ans.setcode = Util.byteToNShort(m_lpBuf, nf, 2);
		nf = 2;
		System.arraycopy(m_lpBuf, nf, ans.code, 0, 6);
		nf += 6;
		hqp.setcode = Util.byteToNShort(m_lpBuf, nf, 2);
		nf += 2;

		System.arraycopy(m_lpBuf, nf, hqp.code, 0, 6);
		nf += 6;

		// As in the multi-quote parsers, the item count occupies 4 bytes on the wire.
		hqp.ItemNum = Util.byteToNShort(m_lpBuf, nf,
				4);
		nf += 4;
		hqp.Close = Util.byteToNFloat(m_lpBuf, nf, 4);
		nf += 4;

		hqp.Open = Util.byteToNFloat(m_lpBuf, nf, 4);
		nf += 4;

		hqp.Max = Util.byteToNFloat(m_lpBuf, nf, 4);
		nf += 4;

		hqp.Min = Util.byteToNFloat(m_lpBuf, nf, 4);
		nf += 4;

		hqp.Now = Util.byteToNFloat(m_lpBuf, nf, 4);
		nf += 4;

		hqp.Buy = Util.byteToNFloat(m_lpBuf, nf, 4);
		nf += 4;

		hqp.Sell = Util.byteToNFloat(m_lpBuf, nf, 4);
		nf += 4;

		hqp.Volume = Util.byteToNInt(m_lpBuf, nf, 4);
		nf += 4;

		hqp.NowVol = Util.byteToNInt(m_lpBuf, nf, 4);
		nf += 4;

		hqp.Amount = Util.byteToNFloat(m_lpBuf, nf, 4);
		nf += 4;

		hqp.Inside = Util.byteToNInt(m_lpBuf, nf, 4);
		nf += 4;

		hqp.Outside = Util.byteToNInt(m_lpBuf, nf, 4);
		nf += 4;

		hqp.TickDiff = Util.byteToNFloat(m_lpBuf, nf, 4);
		nf += 4;

		hqp.VolInStock = Util.byteToNInt(m_lpBuf, nf, 4);
		nf += 4;

		for (int i = 0; i < 5; i++) {
			hqp.Buyp[i] = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf = nf + 4;
		}
		for (int i = 0; i < 5; i++) {
			hqp.Buyv[i] = Util.byteToNInt(m_lpBuf, nf, 4);
			nf = nf + 4;
		}
		for (int i = 0; i < 5; i++) {
			hqp.Sellp[i] = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf = nf + 4;
		}
		for (int i = 0; i < 5; i++) {
			hqp.Sellv[i] = Util.byteToNInt(m_lpBuf, nf, 4);
			nf = nf + 4;
		}

		hqp.InOutFlag = m_lpBuf[nf];
		nf++;

		hqp.RestVol = Util.byteToNShort(m_lpBuf, nf, 2);
		nf = nf + 2;
		if (GetMemStkInfo(hqp.setcode, hqp.code) != null)
			SetCurrStockData(hqp.setcode, (short) GetMemStkInfo(hqp.setcode, hqp.code).index,
					hqp);
		return true;

	}

	/**
	 * Request 16 is a 2-byte code, a 2-byte count and the raw bytes of buf, sent as 4 + buf.length
	 * bytes. The reply is parsed by GetBaseInfACK.
	 */
	public boolean GetBaseInf(short stknum, byte[] buf) {
		short nf = 0;
		autobase_req req = new autobase_req();
		req.req = 16;
		req.stknum = stknum;
		req.buf = buf;

		Util.intToHByte(req.req, nf, 2, m_ReqBuffer);
		nf = 2;
		Util.intToHByte(req.stknum, nf, 2, m_ReqBuffer);
		nf += 2;
		System.arraycopy(req.buf, 0, m_ReqBuffer, nf, buf.length);
		nf += buf.length;
		StockService.SendIt(uiListener, m_ReqBuffer, nf,
				Global.g_nMainID, Global.g_nAssisID, taskViewType, 16);
		return true;
	}

	/**
	 * Each record is 143 bytes: a 1-byte setcode, 6-byte code, float, two shorts, two ints and
	 * thirty floats. Every record overwrites the same pbase, so only the last one survives. The
	 * method returns 1 whatever count arrives.
	 */
	public synchronized short GetBaseInfACK(remote_baseinfo2 pbase) {
		short nf = 0;
		int stknum = Util.byteToNInt(m_lpBuf, nf, 2);
		nf = 2;
		for (int i = 0; i < stknum; i++) {
			pbase.setcode = m_lpBuf[nf];
			nf++;
			System.arraycopy(m_lpBuf, nf, pbase.Code, 0, 6);
			nf += 6;
			pbase.ActiveCapital = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_addr = Util.byteToNShort(m_lpBuf, nf, 2);
			nf += 2;

			pbase.J_hy = Util.byteToNShort(m_lpBuf, nf, 2);
			nf += 2;

			pbase.J_gxrq = Util.byteToNInt(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_start = Util.byteToNInt(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_zgb = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_gjg = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_fqrfrg = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_frg = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_bg = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_hg = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_zgg = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_zzc = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_ldzc = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_gdzc = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_wxzc = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_cqtz = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_ldfz = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_cqfz = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_zbgjj = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_jzc = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_zysy = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_zyly = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_qtly = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_yyly = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_tzsy = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_btsy = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;
			pbase.J_yywsz = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_snsytz = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_lyze = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_shly = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_jly = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_wfply = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_tzmgjz = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

			pbase.J_HalfYearFlag = Util.byteToNFloat(m_lpBuf, nf, 4);
			nf += 4;

		}
		return 1;
	}

	/**
	 * Request 15 has the same layout as GetBaseInf, a code, a count and raw buf bytes. The reply
	 * is parsed by GetGbbqInfAck.
	 */
	public boolean GetGbbqInf(short stknum, byte[] buf) {
		short nf = 0;
		autobase_req req = new autobase_req();
		req.req = 15;
		req.stknum = stknum;
		req.buf = buf;
		Util.intToHByte(req.req, nf, 2, m_ReqBuffer);
		nf = 2;
		Util.intToHByte(req.stknum, nf, 2, m_ReqBuffer);
		nf += 2;
		System.arraycopy(req.buf, 0, m_ReqBuffer, nf, buf.length);
		nf += buf.length;
		StockService.SendIt(uiListener, m_ReqBuffer, nf,
				Global.g_nMainID, Global.g_nAssisID, taskViewType, 15);
		return true;
	}

	/**
	 * Per stock, a 9-byte header (1-byte setcode, 6-byte code, short event count) is followed by
	 * 29-byte event records, so three events take 9 + 87 = 96 bytes. gdata is overwritten for each
	 * stock, leaving only the last stock's data. Returns the stock count.
	 */
	public synchronized int GetGbbqInfAck(gqbq_data gdata) {

		int nf = 0;
		short stknum = Util.byteToNShort(m_lpBuf, nf, 2);

		nf += 2;
		byte[] gpcode = new byte[6];
		for (int i = 0; i < stknum; i++) {
			short setcode = m_lpBuf[nf];
			nf++;
			System.arraycopy(m_lpBuf, nf, gpcode, 0, 6);
			nf += 6;
			short freshnum = Util.byteToNShort(m_lpBuf, nf,
					2);

			nf += 2;
			// A negative event count makes this allocation throw NegativeArraySizeException.
			cwdata[] cw = new cwdata[freshnum];
			gdata.setcode = setcode;
			gdata.code = new String(gpcode);
			gdata.freshnum = freshnum;
			for (int j = 0; j < freshnum; j++) {
				cw[j] = new cwdata();
				// Only the first byte of the 2-byte setcode field is kept, and the cursor skips
				// both bytes.
				cw[j].Setcode =m_lpBuf[nf];
				nf += 2;
				System.arraycopy(m_lpBuf, nf, cw[j].Code, 0, 6);
				nf += 6;
				cw[j].Date = Util.byteToNInt(m_lpBuf, nf,
						4);

				nf += 4;
				cw[j].Type = m_lpBuf[nf];
				nf++;
				cw[j].B01 =Util.byteToNFloat(m_lpBuf, nf, 4);
				nf += 4;
				cw[j].B02 =Util.byteToNFloat(m_lpBuf, nf, 4);
				nf += 4;
				cw[j].B03 =Util.byteToNFloat(m_lpBuf, nf, 4);
				nf += 4;
				cw[j].B04 =Util.byteToNFloat(m_lpBuf, nf, 4);
				nf += 4;
			}
			gdata.cw = cw;
		}
		return stknum;
	}

	/**
	 * Writes flat indices of matching entries into p and returns how many it wrote. Setcode 0
	 * scans row 0, setcode 1 scans row 1 with indices offset by szstocknum, and setcode 3 scans
	 * both. fshort 0 keeps entries that testzs rejects, 0x99 keeps only those it accepts, and any
	 * other value filters by the type from GetStockType against the flag bits. p must be large
	 * enough for every match.
	 */
	public synchronized short FiltCode(short setcode, FType ftype, short[] p) {
		short snum = 0;
		int stype = 0;
		if (setcode == 0 || setcode == 3) {
			for (short i = 0; i < m_InModeAns.szstocknum; i++) {
				if (ftype.fshort == 0) {
					if (Public.testzs(head[0][i]))
						continue;
					p[snum++] = i;
				} else if (ftype.fshort == 0x99) {
					if (Public.testzs(head[0][i])) {
						p[snum++] = i;
					}
				} else {
					if (Public.testzs(head[0][i]))
						continue;
					// Row 0 recognizes types 0, 1, 2, 3, 6, 7 and 8, and every other type is
					// governed by the qtstk flag.
					stype = Public.GetStockType((short) 0, head[0][i].Code);
					switch (stype) {
						case 0:
							if (ftype.ftype.astk == 1) {
								p[snum++] = i;
							}
							break;
						case 1:
							if (ftype.ftype.qz == 1) {
								p[snum++] = i;
							}
							break;
						case 2:
							if (ftype.ftype.gz == 1) {
								p[snum++] = i;
							}
							break;
						case 3:
							if (ftype.ftype.qiz == 1) {
								p[snum++] = i;
							}
							break;
						case 6:
							if (ftype.ftype.jj == 1) {
								p[snum++] = i;
							}
							break;
						case 7:
							if (ftype.ftype.bstk == 1) {
								p[snum++] = i;
							}
							break;
						case 8:
							if (ftype.ftype.cystk == 1) {
								p[snum++] = i;
							}
							break;
						default:
							if (ftype.ftype.qtstk == 1) {
								p[snum++] = i;
							}
							break;
					}
				}
			}
		}
		if (setcode == 1 || setcode == 3) {
			// Row-1 positions are shifted by the row-0 count to make flat indices. With szstocknum
			// 1500, row-1 position 3 is stored as 1503, so the result must fit in a short.
			short j = m_InModeAns.szstocknum;
			for (short i = 0; i < m_InModeAns.shstocknum; i++) {
				if (ftype.fshort == 0) {
					if (Public.testzs(head[1][i]))
						continue;
					p[snum++] = (short) (j + i);
				} else if (ftype.fshort == 0x99) {
					if (Public.testzs(head[1][i])) {
						p[snum++] = (short) (j + i);
					}
				} else {

					if (Public.testzs(head[1][i]))
						continue;
					stype = Public.GetStockType((short) 1, head[1][i].Code);

					// Row 1 uses a different type set (10, 12, 13, 16, 17) and has no cases for
					// the qz or cystk flags.
					switch (stype) {
						case 10:
							if (ftype.ftype.astk == 1) {
								p[snum++] = (short) (j + i);
							}
							break;
						case 12:
							if (ftype.ftype.gz == 1) {
								p[snum++] = (short) (j + i);
							}
							break;
						case 13:
							if (ftype.ftype.qiz == 1) {
								p[snum++] = (short) (j + i);
							}
							break;
						case 16:
							if (ftype.ftype.jj == 1) {
								p[snum++] = (short) (j + i);
							}
							break;
						case 17:
							if (ftype.ftype.bstk == 1) {
								p[snum++] = (short) (j + i);
							}
							break;
						default:
							if (ftype.ftype.qtstk == 1) {
								p[snum++] = (short) (j + i);
							}
							break;
					}
				}
			}
		}
		return snum;
	}

	/**
	 * Rebuilds every entry's spell code from the first 8 bytes of its name, then calls
	 * getBlockStartIndex. Exceptions are caught per setcode, so a null row only ends the work for
	 * that setcode.
	 */
	public void Translate() {
		byte bname[] = new byte[10];
		for (short Market = 0; Market < 11; Market++) {
			try {
				for (short i = 0; i < m_StockNum[Market]; i++) {
					sim_codeinfo pStock = head[Market][i];
					// The name is copied into a 10-byte buffer with byte 8 zeroed. GetSpellCode
					// stops at 8 bytes and reads one byte ahead, so the buffer supplies a
					// terminator and keeps that read in bounds.
					System.arraycopy(pStock.Name, 0, bname, 0, 8);
					bname[8] = 0;
					for (short j = 0; j < pStock.SpellCode.length; j++) {
						pStock.SpellCode[j] = 0;
					}
					GetSpellCode(bname, pStock.SpellCode);
				}
			} catch (Exception e) {
				Log.d("egetdata", e.toString());
			}
		}

		getBlockStartIndex();
	}

	private void getBlockStartIndex() {
		for (int i = 0; i < m_StockNum[1]; i++) {
			sim_codeinfo pStock = head[1][i];
			String code = new String(pStock.Code);
			if (code.startsWith("881")) {
				break;
			}
		}
	}

	/**
	 * Produces at most 5 characters from up to 8 name bytes. ASCII bytes above 32 are copied as
	 * they are, and each two-byte pair becomes one letter. The output array must hold at least 5
	 * bytes, and lpName must have at least 9 when all 8 bytes are non-zero.
	 */
	public static void GetSpellCode(byte[] lpName, byte[] SpellCode) {
		int nLen = 0;
		int i, j;

		int First, Second;
		int code;

		int FirstSeek[] = { 45217, 45253, 45761, 46318, 46826, 47010, 47297,
				47614, 48119, 48119, 49062, 49324, 49896, 50371, 50614, 50622,
				50906, 51387, 51446, 52218, 52698, 52698, 52698, 52980, 53689,
				54481
		};

		nLen = lpName.length;
		for (i = 0; i < nLen; i++) {
			if (lpName[i] < 0)
				lpName[i] = (byte) (lpName[i] + 256);
		}

		// The loop ends at the first zero byte, after 8 input bytes, or once 5 characters have
		// been written.
		for (i = 0, j = 0; i < 8 && lpName[i] != 0 && j < 5; i++) {
			First = lpName[i];
			if (First < 0) {
				First = First + 256;
			}
			Second = lpName[i + 1];
			if (Second < 0) {
				Second = Second + 256;
			}
			if (First < 128) {
				if (First > 32) {
					SpellCode[j++] = lpName[i];
				}
			} else {
				// The pair is combined into one value. The short cast can make it negative, and
				// adding 65536 restores it: bytes 200 and 161 give 51361.
				code = (short) ((First) * 256 + (Second));
				if (code < 0) {
					code = code + 65536;
				}
				// Advances past the second byte of the pair so that the loop's own increment moves
				// to the next character.
				i++;
				if (code < 55457)
				{
					int k;
					for (k = 0; k < 26; k++) {
						// Thresholds are tried from the highest down and the first one not above
						// the code gives byte 90 - k. A code of 45300 first reaches FirstSeek[1]
						// at k = 24, which yields 66, the character 'B'.
						if (code >= FirstSeek[25 - k]) {
							SpellCode[j++] = (byte) (90 - k);
							break;
						}
					}
					if (k < 26) {
						continue;
					}
					// Below the lowest threshold, a first byte of 163 with a second byte of at
					// least 160 outputs that second byte minus 128, because i already points at
					// it. Other pairs output '?'.
					if (First == 163) {
						if (Second >= 160) {
							SpellCode[j++] = (byte) (lpName[i] - 128);
						}
					} else {
						SpellCode[j++] = '?';
					}
				} else if (First - 216 >= pytable.length || Second - 161 >= 94) {
					continue;
				} else {

					if (Second - 161 < 0) {
						continue;
					}
					SpellCode[j++] = (byte) pytable[First - 216]
							.charAt(Second - 161);
				}
			}
		}
	}

	/**
	 * Turns bar number xh of fznum minutes each into a minute of day within three trading spans
	 * that start at fz[0], fz[2] and fz[4] and end at fz[1], fz[3] and fz[5], with fz[7] as the
	 * fallback. With fz = {570, 690, 780, 900, …}, xh 15 and fznum 10 give 150 minutes, the first
	 * span holds 120, and the result is 780 + 30 = 810.
	 */
	int GetMinuteFromFZ(int xh, int fznum, short fz[]) {
		int i, allmin;

		allmin = xh * fznum;
		i = (fz[0] + xh * fznum) % 1440;

		if (isInTimeSpan(i, fz[1], fz[7])) {
			i += this.TimeSpan(fz[2], fz[1]);
		}
		if (isInTimeSpan(i, fz[3], fz[7])) {
			i += this.TimeSpan(fz[4], fz[3]);
		}

		if (isInTimeSpan(i, fz[5], fz[7])) {
			i += this.TimeSpan(fz[6], fz[5]);
		}

		if (isInTimeSpan(i, fz[7], fz[0])) {
			i = fz[7];
		}

		// This chain assigns i on every path, so the returned minute comes from the span walk, and
		// overflow past the third span returns fz[7].
		if (allmin - this.TimeSpan(fz[1], fz[0]) < 0) {
			i = (fz[0] + allmin) % 1440;
		} else {
			allmin -= this.TimeSpan(fz[1], fz[0]);
			if (allmin - this.TimeSpan(fz[3], fz[2]) < 0) {
				i = fz[2] + allmin;
			} else {
				allmin -= this.TimeSpan(fz[3], fz[2]);
				if (allmin - this.TimeSpan(fz[5], fz[4]) < 0) {
					i = fz[4] + allmin;
				} else {
					i = fz[7];
				}
			}
		}
		return i;
	}

	/**
	 * Forward distance in minutes from t1 to t2 that wraps past midnight. TimeSpan(60, 1380) is
	 * 1440 - 1380 + 60 = 120.
	 */
	int TimeSpan(int t2, int t1) {
		if (t2 >= t1) {
			return t2 - t1;
		} else {
			return 1440 - t1 + t2;
		}
	}

	/**
	 * Inclusive range test that wraps when s is greater than e. With s 1380 and e 60, minute 1400
	 * and minute 30 are inside and minute 600 is not.
	 */
	boolean isInTimeSpan(int t, int s, int e) {
		if (s <= e) {
			if (t >= s && t <= e) {
				return true;
			}
		} else {
			if ((t >= s && t <= 1440) || (t >= 0 && t <= e)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decimal-place values returned by GetXSFlag.
	 */
	short XS3 = 3;
	short XS2 = 2;
	short NOXS = 0;

	/**
	 * Returns 0 for a null entry. The branches are checked in order and the first match wins:
	 * setcode 3 gives 3 for codes starting with TF and 1 otherwise, setcodes 4 to 7 use the stored
	 * precision, setcodes 8 to 10 have their own rules, and testzs entries get 2. The remaining
	 * codes get 3 for certain prefixes and 2 by default.
	 */
	public short GetXSFlag(sim_codeinfo scode) {
		short s = 0;
		short setcode = 0;
		if (scode != null) {
			setcode = GetDomain(scode);
			if (setcode == 3) {
				if ((new String(scode.Code)).startsWith("TF")) {
					s = XS3;
				} else {
					s = 1;
				}
			} else if (setcode == 4 || setcode == 5 || setcode == 6) {
				s = scode.precise;
			} else {

				if (scode.setcode == 7) {
					s = scode.precise;
				} else if (setcode == 10) {
					String tmpcode = new String(scode.Code);
					tmpcode = tmpcode.trim();
					if (tmpcode.equalsIgnoreCase("ag")
							|| tmpcode.equalsIgnoreCase("cu"))
						s = NOXS;
					else
						s = XS2;
				} else if (setcode == 8) {
					s = XS2;
				} else if (setcode == 9) {
					String tmpcode = new String(scode.Code);
					tmpcode = tmpcode.trim();
					if (tmpcode.equalsIgnoreCase("5125"))
						s = NOXS;
					else
						s = XS2;
				} else if (Public.testzs(scode)) {
					s = XS2;
				}
				else if ((setcode == 1 && (scode.Code[0] == '9'
						&& Long.parseLong(new String(scode.Code)) < 999000))) {
					s = XS3;
				} else if (setcode == 1
						&& new String(scode.Code, 0, 3).equals("201")) {
					s = XS3;
				} else if (setcode == 1
						&& new String(scode.Code, 0, 3).equals("202")) {
					s = XS3;
				} else if (setcode == 0
						&& new String(scode.Code, 0, 3).equals("131")) {
					s = XS3;
				} else if (new String(scode.Code, 0, 2).equals("42")) {
					s = XS3;
				}
				else if ((new String(scode.Code, 0, 2).equals("15"))
						|| (new String(scode.Code, 0, 2).equals("16"))
						|| (new String(scode.Code, 0, 2).equals("17"))
						|| (new String(scode.Code, 0, 2).equals("18"))
						|| (new String(scode.Code, 0, 2).equals("50"))
						|| (new String(scode.Code, 0, 2).equals("51")))
					s = XS3;

				else
					s = XS2;
			}
		}
		return s;
	}

	/**
	 * Keeps only records of type 1, in their original order, in an array sized to the number kept.
	 */
	private cwdata[] filterCwType(cwdata[] data) {
		List<cwdata> datalist = new ArrayList<cwdata>();
		for (cwdata tmp : data) {
			if (tmp.Type == 1) {
				datalist.add(tmp);
			}
		}
		cwdata[] cwdatas = new cwdata[datalist.size()];
		int index = 0;
		Iterator<cwdata> it = datalist.iterator();
		while (it.hasNext()) {
			cwdatas[index] = it.next();
			index++;
		}

		return cwdatas;
	}

	/**
	 * Rescales bar prices in place using type-1 event records from AppContext.g_gqbq. A flag of 0
	 * or missing data leaves the bars unchanged. For each event the bar it applies to is the first
	 * one in nFrom to nEnd whose date reaches the event date while the previous bar's date is
	 * before it, or bar 0 when its date equals the event date. Events with no such bar are
	 * skipped.
	 */
	void TQData(sim_codeinfo scode, sim_fxt[] AnalyDatap, int nFrom, int nEnd,
			int nDataNum, int nTQFlag, int nPeriod) {
		if (nTQFlag == 0 || AppContext.g_gqbq == null)
			return;

		cwdata[] pCWData = filterCwType(AppContext.g_gqbq.cw);
		int nFoundNum = pCWData.length;

		int j, k, m;
		switch (nTQFlag) {
			case 1:
			{
				for (int i = 0; i < nFoundNum; i++) {
					for (j = nFrom; j <= nEnd && !(
							(j > 0
									&& AnalyDatap[j
									- 1].ymd < pCWData[i].Date && AnalyDatap[j].ymd >= pCWData[i].Date) || (
									j == 0 && AnalyDatap[j].ymd == pCWData[i].Date)); j++)
						;
					if (j > nEnd) {
						continue;
					}
					// Mode 1 adjusts every bar before the event bar, starting from 0 rather than
					// nFrom, using (10p - B01 + B04·B02) / (10 + B03 + B04). With p 20, B01 1 and
					// the others 0, the price becomes 19.9. Events are applied oldest first, so
					// earlier bars absorb several adjustments.
					for (m = 0; m < j; m++) {
						AnalyDatap[m].Open = (float) ((10.0
								* AnalyDatap[m].Open - pCWData[i].B01
								+ pCWData[i].B04 * pCWData[i].B02) / (10.0
								+ pCWData[i].B03 + pCWData[i].B04));
						AnalyDatap[m].High = (float) ((10.0
								* AnalyDatap[m].High - pCWData[i].B01
								+ pCWData[i].B04 * pCWData[i].B02) / (10.0
								+ pCWData[i].B03 + pCWData[i].B04));
						AnalyDatap[m].Low = (float) ((10.0
								* AnalyDatap[m].Low - pCWData[i].B01
								+ pCWData[i].B04 * pCWData[i].B02) / (10.0
								+ pCWData[i].B03 + pCWData[i].B04));
						AnalyDatap[m].Close = (float) ((10.0
								* AnalyDatap[m].Close - pCWData[i].B01
								+ pCWData[i].B04 * pCWData[i].B02) / (10.0
								+ pCWData[i].B03 + pCWData[i].B04));
						AnalyDatap[m].YClose = (float) ((10.0
								* AnalyDatap[m].YClose - pCWData[i].B01
								+ pCWData[i].B04 * pCWData[i].B02) / (10.0
								+ pCWData[i].B03 + pCWData[i].B04));
					}
				}
				break;
			}
			case 2:
			{
				// Mode 2 walks events newest first and applies the inverse formula (p·(10 + B03 +
				// B04) + B01 - B04·B02) / 10 to the bars after the event bar, which turns 19.9
				// back into 20 in the example above.
				for (j = nFoundNum - 1; j >= 0; j--) {
					for (k = nFrom; k <= nEnd && !((k > 0
							&& AnalyDatap[k - 1].ymd < pCWData[j].Date && AnalyDatap[k].ymd >= pCWData[j].Date) || (k == 0 && AnalyDatap[k].ymd == pCWData[j].Date)); k++)
						;
					if (k > nEnd) {
						continue;
					}
					for (m = k + 1; m <= nDataNum - 1; m++) {
						AnalyDatap[m].Open = (float) ((AnalyDatap[m].Open
								* (10.0 + pCWData[j].B03 + pCWData[j].B04)
								+ pCWData[j].B01 - pCWData[j].B04
								* pCWData[j].B02) / (10.0));
						AnalyDatap[m].High = (float) ((AnalyDatap[m].High
								* (10.0 + pCWData[j].B03 + pCWData[j].B04)
								+ pCWData[j].B01 - pCWData[j].B04
								* pCWData[j].B02) / (10.0));
						AnalyDatap[m].Low = (float) ((AnalyDatap[m].Low
								* (10.0 + pCWData[j].B03 + pCWData[j].B04)
								+ pCWData[j].B01 - pCWData[j].B04
								* pCWData[j].B02) / (10.0));
						AnalyDatap[m].Close = (float) ((AnalyDatap[m].Close
								* (10.0 + pCWData[j].B03 + pCWData[j].B04)
								+ pCWData[j].B01 - pCWData[j].B04
								* pCWData[j].B02) / (10.0));
						AnalyDatap[m].YClose = (float) ((AnalyDatap[m].YClose
								* (10.0 + pCWData[j].B03 + pCWData[j].B04)
								+ pCWData[j].B01 - pCWData[j].B04
								* pCWData[j].B02) / (10.0));
					}
					// Periods 5 and 6 instead set the event bar to a 0.382 and 0.618 blend of its
					// neighbours, which reads bars k - 1 and k + 1, so the bar must not be the
					// first or the last. In that case YClose is left as it was.
					if (nPeriod != 5 && nPeriod != 6) {
						AnalyDatap[k].Open = (float) ((AnalyDatap[k].Open
								* (10.0 + pCWData[j].B03 + pCWData[j].B04)
								+ pCWData[j].B01 - pCWData[j].B04
								* pCWData[j].B02) / (10.0));
						AnalyDatap[k].High = (float) ((AnalyDatap[k].High
								* (10.0 + pCWData[j].B03 + pCWData[j].B04)
								+ pCWData[j].B01 - pCWData[j].B04
								* pCWData[j].B02) / (10.0));
						AnalyDatap[k].Low = (float) ((AnalyDatap[k].Low
								* (10.0 + pCWData[j].B03 + pCWData[j].B04)
								+ pCWData[j].B01 - pCWData[j].B04
								* pCWData[j].B02) / (10.0));
						AnalyDatap[k].Close = (float) ((AnalyDatap[k].Close
								* (10.0 + pCWData[j].B03 + pCWData[j].B04)
								+ pCWData[j].B01 - pCWData[j].B04
								* pCWData[j].B02) / (10.0));
						AnalyDatap[k].YClose = (float) ((AnalyDatap[k].YClose
								* (10.0 + pCWData[j].B03 + pCWData[j].B04)
								+ pCWData[j].B01 - pCWData[j].B04
								* pCWData[j].B02) / (10.0));
					} else {
						AnalyDatap[k].Open = 0.382F
								* AnalyDatap[k - 1].Open + 0.618F
								* AnalyDatap[k + 1].Open;
						AnalyDatap[k].High = 0.382F
								* AnalyDatap[k - 1].High + 0.618F
								* AnalyDatap[k + 1].High;
						AnalyDatap[k].Low = 0.382F
								* AnalyDatap[k - 1].Low + 0.618F
								* AnalyDatap[k + 1].Low;
						AnalyDatap[k].Close = 0.382F
								* AnalyDatap[k - 1].Close + 0.618F
								* AnalyDatap[k + 1].Close;
					}
				}
				break;
			}
			default: {

				break;
			}
		}
	}

	/**
	 * File layout: a skipped 4-byte int, ten big-endian shorts of counts in setcode order 0, 1, 3
	 * to 10, then fixed records per setcode of code bytes, short unit, name bytes, int volume
	 * base, precision byte, float close and two shorts. It writes head and m_StockNum in place but
	 * not hqhead. On an exception it stops partway and still returns true.
	 */
	public boolean loadLocalCodes(File codefile) {
		try {
			FileInputStream fis = new FileInputStream(codefile);
			DataInputStream ois = new DataInputStream(fis);
			ois.readInt();
			m_InModeAns.szstocknum = ois.readShort();
			m_InModeAns.shstocknum = ois.readShort();
			m_InModeAns.sfstocknum=ois.readShort();
			m_InModeAns.scstocknum=ois.readShort();
			m_InModeAns.dcstocknum=ois.readShort();
			
			m_InModeAns.zcstocknum=ois.readShort();
			m_InModeAns.bhstocknum = ois.readShort();
			m_InModeAns.sjstocknum=ois.readShort();
			m_InModeAns.ldjstocknum=ois.readShort();
			m_InModeAns.tjstocknum=ois.readShort();
			// Counts above 1000 for the last three setcodes are treated as zero. Those setcodes
			// come last in the file, so skipping their records leaves nothing unread after them.
			if(m_InModeAns.sjstocknum>1000)
			{
				m_InModeAns.sjstocknum=0;
			}
			if(m_InModeAns.ldjstocknum>1000)
			{
				m_InModeAns.ldjstocknum=0;
			}
			if(m_InModeAns.tjstocknum>1000)
			{
				m_InModeAns.tjstocknum=0;
			}
			int scnum[]=new int[11];
			scnum[0]=m_InModeAns.szstocknum;
			scnum[1]=m_InModeAns.shstocknum;
			scnum[3]=m_InModeAns.sfstocknum;
			scnum[4]=m_InModeAns.scstocknum;
			scnum[5]=m_InModeAns.dcstocknum;
			scnum[6]=m_InModeAns.zcstocknum;
			scnum[7]=m_InModeAns.bhstocknum;
			scnum[8]=m_InModeAns.sjstocknum;
			scnum[9]=m_InModeAns.ldjstocknum;
			scnum[10]=m_InModeAns.tjstocknum;
			int sc[]=new int[11];
			sc[1]=1;
			sc[2]=2;
			sc[3]=3;
			sc[4]=4;
			sc[5]=5;
			sc[6]=6;
			sc[7]=7;
			sc[8]=8;
			sc[9]=9;
			sc[10]=10;
			for (int j = 0; j <sc.length; j++) {
				// A setcode with a zero count keeps whatever row it already had instead of being
				// cleared.
				if (scnum[j] == 0) {
					continue;
				}
				head[j] = new sim_codeinfo[scnum[j]];
				m_StockNum[j]=scnum[j];
				for (int k = 0; k < scnum[j]; k++) {

					head[j][k] = new sim_codeinfo();
					ois.read(head[j][k].Code);
					head[j][k].Unit = ois.readShort();
					ois.read(head[j][k].Name);
					head[j][k].VolBase = ois.readInt();
					head[j][k].precise = ois.readByte();
					head[j][k].Close = ois.readFloat();
					head[j][k].BaseFreshCount = ois
							.readShort();
					head[j][k].GbbqFreshCount = ois
							.readShort();
					// The setcode and position are assigned here rather than read from the file,
					// which keeps index equal to the row position as the lookups expect.
					head[j][k].setcode = (short) j;
					head[j][k].index = k;
				}
			}
			ois.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Reads the same file layout as loadLocalCodes, but into fresh tables that also get hqhead
	 * mirrors and spell codes. It swaps them in through doUpdateMemoryCodes only after everything
	 * has succeeded, so a read error leaves the current tables untouched. Setcodes with a zero
	 * count end up with null rows.
	 */
	public boolean loadAndUpdateLocalCodes(File codefile) {
		emb_inmode_ans tmpm_InModeAns=new emb_inmode_ans();
		sim_codeinfo[][] tmphead=new sim_codeinfo[11][];
		sim_hqinfo[][] tmphqhead = new sim_hqinfo[11][];
		int tmpm_StockNum[]=new int[11];
		try {
			FileInputStream fis = new FileInputStream(codefile);
			DataInputStream ois = new DataInputStream(fis);
			ois.readInt();
			tmpm_InModeAns.szstocknum = ois.readShort();
			tmpm_InModeAns.shstocknum = ois.readShort();
			tmpm_InModeAns.sfstocknum=ois.readShort();
			tmpm_InModeAns.scstocknum=ois.readShort();
			tmpm_InModeAns.dcstocknum=ois.readShort();
			
			tmpm_InModeAns.zcstocknum=ois.readShort();
			tmpm_InModeAns.bhstocknum = ois.readShort();
			tmpm_InModeAns.sjstocknum=ois.readShort();
			tmpm_InModeAns.ldjstocknum=ois.readShort();
			tmpm_InModeAns.tjstocknum=ois.readShort();
			if(tmpm_InModeAns.sjstocknum>1000)
			{
				tmpm_InModeAns.sjstocknum=0;
			}
			if(tmpm_InModeAns.ldjstocknum>1000)
			{
				tmpm_InModeAns.ldjstocknum=0;
			}
			if(tmpm_InModeAns.tjstocknum>1000)
			{
				tmpm_InModeAns.tjstocknum=0;
			}
			int scnum[]=new int[11];
			scnum[0]=tmpm_InModeAns.szstocknum;
			scnum[1]=tmpm_InModeAns.shstocknum;
			scnum[3]=tmpm_InModeAns.sfstocknum;
			scnum[4]=tmpm_InModeAns.scstocknum;
			scnum[5]=tmpm_InModeAns.dcstocknum;
			scnum[6]=tmpm_InModeAns.zcstocknum;
			scnum[7]=tmpm_InModeAns.bhstocknum;
			scnum[8]=tmpm_InModeAns.sjstocknum;
			scnum[9]=tmpm_InModeAns.ldjstocknum;
			scnum[10]=tmpm_InModeAns.tjstocknum;
			int sc[]=new int[11];
			sc[1]=1;
			sc[2]=2;
			sc[3]=3;
			sc[4]=4;
			sc[5]=5;
			sc[6]=6;
			sc[7]=7;
			sc[8]=8;
			sc[9]=9;
			sc[10]=10;
			for (int j = 0; j <sc.length; j++) {
				if (scnum[j] == 0) {
					continue;
				}
				tmphead[j] = new sim_codeinfo[scnum[j]];
				tmphqhead[j] = new sim_hqinfo[scnum[j]];				
				tmpm_StockNum[j] = scnum[j];				
				for (int k = 0; k < scnum[j]; k++) {

					tmphead[j][k] = new sim_codeinfo();
					tmphqhead[j][k]=new sim_hqinfo();
					ois.read(tmphead[j][k].Code);
					tmphead[j][k].Unit = ois.readShort();
					ois.read(tmphead[j][k].Name);
					tmphead[j][k].VolBase = ois.readInt();
					tmphead[j][k].precise = ois.readByte();
					tmphead[j][k].Close = ois.readFloat();
					tmphead[j][k].BaseFreshCount = ois
							.readShort();
					tmphead[j][k].GbbqFreshCount = ois
							.readShort();
					tmphead[j][k].setcode = (short) j;

					tmphqhead[j][k].Close = tmphead[j][k].Close;
					tmphqhead[j][k].setcode = (short) j;
					System.arraycopy(tmphead[j][k].Code, 0, tmphqhead[j][k].code, 0, 6);
					
					tmphead[j][k].index = k;
				}
			}
			ois.close();
			fis.close();
			// Spell codes are built here because these entries never pass through Translate before
			// they become live.
			byte bname[] = new byte[10];
				for (short Market = 0; Market < 11; Market++) {
					for (short i = 0; i < tmpm_StockNum[Market]; i++) {						
						sim_codeinfo pStock = tmphead[Market][i];
						System.arraycopy(pStock.Name, 0, bname, 0, 8);
						bname[8] = 0;
						for (short j = 0; j < pStock.SpellCode.length; j++) {
							pStock.SpellCode[j] = 0;
						}
						GetSpellCode(bname, pStock.SpellCode);
					}
				}						
			// This is the single point at which all four shared references change together.
			doUpdateMemoryCodes(tmpm_StockNum,tmpm_InModeAns,tmphead,tmphqhead);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	
	
	
	/**
	 * Builds tables for setcodes 0 to 7 from the stored preference counts and the given
	 * per-setcode code arrays, then swaps them in. locals must have at least 8 elements, and every
	 * setcode with a nonzero count needs at least that many codes. The Code and Name arrays are
	 * shared by reference with the sources, and no spell codes are built here.
	 */
	public boolean loadAndUpdateLocalCodesSZ(sim_codeinfo_local[] locals) {
		emb_inmode_ans tmpm_InModeAns=new emb_inmode_ans();
		sim_codeinfo[][] tmphead=new sim_codeinfo[11][];
		sim_hqinfo[][] tmphqhead = new sim_hqinfo[11][];
		int tmpm_StockNum[]=new int[11];
		try {			
			tmpm_InModeAns.szstocknum = (short) PreferencesUtil.getPreferenceIntData("szcodenum",0);
			tmpm_InModeAns.shstocknum = (short) PreferencesUtil.getPreferenceIntData("shcodenum",0);
			tmpm_InModeAns.sfstocknum=(short) PreferencesUtil.getPreferenceIntData("sfcodenum",0);
			tmpm_InModeAns.scstocknum=(short) PreferencesUtil.getPreferenceIntData("sccodenum",0);
			tmpm_InModeAns.dcstocknum=(short) PreferencesUtil.getPreferenceIntData("dccodenum",0);
			
			tmpm_InModeAns.zcstocknum=(short) PreferencesUtil.getPreferenceIntData("zccodenum",0);
			tmpm_InModeAns.bhstocknum = (short) PreferencesUtil.getPreferenceIntData("bhcodenum",0);
			
			int scnum[]=new int[8];
			scnum[0]=tmpm_InModeAns.szstocknum;
			scnum[1]=tmpm_InModeAns.shstocknum;
			scnum[3]=tmpm_InModeAns.sfstocknum;
			scnum[4]=tmpm_InModeAns.scstocknum;
			scnum[5]=tmpm_InModeAns.dcstocknum;
			scnum[6]=tmpm_InModeAns.zcstocknum;
			scnum[7]=tmpm_InModeAns.bhstocknum;
			
			int sc[]=new int[8];
			sc[1]=1;
			sc[2]=2;
			sc[3]=3;
			sc[4]=4;
			sc[5]=5;
			sc[6]=6;
			sc[7]=7;
			sim_codeinfo_local local = null;
			for (int j = 0; j <sc.length; j++) {
				// Every setcode 0 to 7 gets a row, an empty one when its count is zero, while the
				// slots for setcodes 8 to 10 stay null.
				tmphead[j] = new sim_codeinfo[scnum[j]];
				tmphqhead[j] = new sim_hqinfo[scnum[j]];				
				tmpm_StockNum[j] = scnum[j];	
				local = locals[j];
				for (int k = 0; k < scnum[j]; k++) {
					sim_codeinfo codeinfo = local.codes[k];					
					tmphead[j][k] = new sim_codeinfo();
					tmphqhead[j][k]=new sim_hqinfo();
					tmphead[j][k].Code = codeinfo.Code;
					tmphead[j][k].Unit = codeinfo.Unit;
					tmphead[j][k].Name = codeinfo.Name;
					tmphead[j][k].VolBase = codeinfo.VolBase;
					tmphead[j][k].precise = codeinfo.precise ;
					tmphead[j][k].Close =codeinfo.Close;
					tmphead[j][k].BaseFreshCount = codeinfo.BaseFreshCount;
					tmphead[j][k].GbbqFreshCount = codeinfo.GbbqFreshCount;
					tmphead[j][k].setcode = (short) j;

					tmphqhead[j][k].Close = tmphead[j][k].Close;
					tmphqhead[j][k].setcode = (short) j;
					System.arraycopy(tmphead[j][k].Code, 0, tmphqhead[j][k].code, 0, 6);
					tmphead[j][k].index = k;
				}
			}
		
			doUpdateMemoryCodes(tmpm_StockNum,tmpm_InModeAns,tmphead,tmphqhead);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	
	/**
	 * Replaces the static counts, code table, quote table and answer object by reference. Callers
	 * that already hold the old arrays keep using them. Synchronization is on this instance, so it
	 * does not exclude methods running on other instances.
	 */
	public synchronized void doUpdateMemoryCodes(int[] StockNum,emb_inmode_ans tmpm_InModeAns,sim_codeinfo[][] tmphead,sim_hqinfo[][] tmphqhead){
		m_StockNum=StockNum;
		head=tmphead;
		hqhead=tmphqhead;
		m_InModeAns=tmpm_InModeAns;
		Log.i("down", "更新本地代码完成****************************");
	}

	/**
	 * Drops the cached quote rows for setcodes 0 to 7, leaving rows 8 to 10 in place.
	 * SetCurrStockData re-creates a cleared row the next time a quote for that setcode arrives.
	 */
	public static void clearHqhead() {
		for (int i = 0; i < 8; i++) {

			hqhead[i] = null;
		}
	}

}

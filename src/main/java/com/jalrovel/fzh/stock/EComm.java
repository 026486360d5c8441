/*
 * Keeps one TCP connection to a server from the configured list, either directly or through an
 * HTTP CONNECT proxy, and carries framed request and answer packets over it. Outgoing requests
 * wait in a fixed array of up to 35 slots and go out one at a time from slot 0. The run loop reads
 * each answer, finds the waiting task by the sync number packed into the high 16 bits of AssisID,
 * and posts both to the StockService handler. The static m_bIdle flag paces the queue: sending
 * slot 0 clears it, and a complete answer sets it and sends the next slot. ConnectIt makes the
 * first connection and starts a heartbeat thread; later reconnects are driven by flags that run
 * checks on each pass.
 */
package com.jalrovel.fzh.stock;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.entity.ServerInfo;
import com.jalrovel.fzh.exception.TradeGlobalException;
import com.jalrovel.fzh.service.StockService;
import com.jalrovel.fzh.service.StockTask;
import com.jalrovel.fzh.service.UIListener;
import com.jalrovel.fzh.stock.bean.Count;
import com.jalrovel.fzh.stock.bean.NAnsHead;
import com.jalrovel.fzh.stock.bean.NReqHead;
import com.jalrovel.fzh.stock.bean.REQBUFFER;
import com.jalrovel.fzh.stock.bean.emb_alive_req;
import com.jalrovel.fzh.utils.ControlAdapter;
import com.jalrovel.fzh.utils.NetStateUtil;
import com.jalrovel.fzh.zip.ZipUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EComm extends Thread {
    private Object taskObject = new Object();

    /**
     * Once the queue holds 35 requests, SendIt drops new ones, returns 0, and does not register
     * their tasks.
     */
    private final int MAX_SENDBUF_NUM = 35;
    private REQBUFFER[] m_SendBuf = new REQBUFFER[MAX_SENDBUF_NUM];
    /**
     * Number of used slots in m_SendBuf. Slots 0 to m_SendTop-1 are always non-null, because
     * SendIt allocates each one it appends.
     */
    private short m_SendTop = 0;
    private String m_HostName;
    private int m_nPort;
    /**
     * Static, so every instance shares it. DoConnectOrProxy sets it from each attempt made while a
     * network is available, and CloseServer clears it.
     */
    private static boolean m_bConnect = false;
    private Socket m_Client;
    private DataInputStream m_in = null;
    private DataOutputStream m_out = null;

    // 长连接标志
    public static boolean isRun = true;

    private ControlAdapter mControlAdapter;
    public StockService.StockServiceHandler m_pControl; // Handle to Control

    /**
     * An answer whose PacketLen is negative or larger than this array makes run throw IOException
     * and reconnect.
     */
    private byte[] m_AnsBuffer = new byte[32784];	//应答包体存放区
    /**
     * run parses 37 bytes of header fields from this buffer.
     */
    private byte[] m_HeadBuffer = new byte[NAnsHead.sizeof()];
    /**
     * Also refreshed when an answer header arrives and after each connect. DoIdle treats 25 s
     * without any of these as a stall.
     */
    private long lastSocketSendTime; // 上次socket有数据发送时间
    /**
     * When set, run probes the socket on each pass and clears the flag only once the probe finds
     * the connection closed, then reconnects.
     */
    public static boolean mOutConnectFlag = false;	//外网广播使用
    // 正在空闲状态
    private static boolean m_bIdle = true;
    /**
     * Set by reConnect(). run reacts by calling doReConnect, and DoConnectOrProxy clears it when a
     * network is available.
     */
    public static boolean mReConnect=false;
    /**
     * When true, run calls tryConnect once on its next pass and then clears it.
     */
    public boolean isNetConnect=false ;
    Message msg;
    Message cmsg;
    Bundle bcinfo;
    StockTask mStockTask;
    boolean mIsConnect=false;//默认连接标志
    /**
     * Result of the last tryConnect-style call. It keeps its old value when no network is
     * available.
     */
    boolean isConnect=false;//连断后重连的字段标识
    /**
     * Counts 200 ms sleeps while disconnected. At 600, about 120 s, run forces a reconnect and
     * restarts the count.
     */
    int sleepCount=0;
    private Context m_context;
    /**
     * 数据返回后的监听事件处理
     */
    UIListener mUIListener ;
    public void setmUIListener(UIListener mUIListener)
    {
        this.mUIListener = mUIListener;
    }

    public EComm() {
        m_bIdle = true;
        mControlAdapter = new ControlAdapter();
    }

    /**
     * m_bIdle is static, so creating any instance resets the idle flag for every instance.
     */
    public EComm(StockService.StockServiceHandler mHandler,Context context) {
        m_pControl = mHandler;
        m_bIdle = true;
        mControlAdapter = new ControlAdapter();
        m_context = context;
    }

    /**
     * This is the live buffer that run overwrites with each answer, not a snapshot.
     */
    public byte[] getAnsBuffer() {
        return m_AnsBuffer;
    }

    /**
     * Used only by the proxy path of connectToServer to build the CONNECT line. The direct path
     * takes host and port from ServerInfo.
     */
    public synchronized void setHostInfo(String host, int nport) {
        m_HostName = host;
        m_nPort = nport;
    }

    /**
     * Result is true as soon as connectToServer succeeds on any server. With no network it returns
     * false and touches no socket, flag or message. With showMsg it posts what=5 messages: type 0
     * for progress, then type 2 with mold 0 for success or -1 for failure.
     */
    public synchronized boolean DoConnectOrProxy(boolean showMsg) {
        boolean connected=false;
        if(!NetStateUtil.isNetworkAvailable()){
            Log.i("tag", "没有网络，不进行重连...............");
        }else{
            // The servers come from res/raw/configdata. The first is tried, then the fallback loop
            // below tries each server of the list in turn (the first once more).
            List<ServerInfo> serverList = AppContext.getConfigData().getServers();
            // An empty server list makes get(0) throw IndexOutOfBoundsException to the caller. The
            // tryConnect variants catch it and report false.
            ServerInfo info = serverList.get(0);
            if(showMsg)
            {
                cmsg=new Message();
                cmsg.what=5;
                bcinfo=new Bundle();
                bcinfo.putString("info", "开始连接服务器");
                bcinfo.putInt("type", 0);
                cmsg.setData(bcinfo);
                m_pControl.sendMessage(cmsg);
            }
            connected=connectToServer(info);
            if(!connected){
                for (int i = 0; i < serverList.size(); i++) {
                    info = serverList.get(i);
                    if(showMsg)
                    {
                        cmsg=new Message();
                        cmsg.what=5;
                        bcinfo=new Bundle();
                        bcinfo.putString("info", "开始尝试切换服务器");
                        bcinfo.putInt("type", 0);
                        cmsg.setData(bcinfo);
                        m_pControl.sendMessage(cmsg);
                    }
                    if(connectToServer(info)) {
                        connected = true;
                        break;
                    }
                }
            }
            // Only updated when the network is available. With no network, m_bConnect keeps its
            // value and false is returned.
            // Set before the message goes out: requests it triggers need the flag.
            m_bConnect = connected;
            if(showMsg)
            {
                cmsg=new Message();
                cmsg.what=5;
                bcinfo=new Bundle();
                if(connected)
                {
                    bcinfo.putString("info", "连接成功!");
                    bcinfo.putInt("mold", 0);
                    // info is the server that actually connected, either entry 0 or the entry at
                    // which the loop broke.
                    Log.e("连接服务器名称", info.getHost());
                }else
                {
                    bcinfo.putInt("mold", -1);
                    bcinfo.putString("info", "连接失败!");
                }
                bcinfo.putInt("type", 2);
                cmsg.setData(bcinfo);
                m_pControl.sendMessage(cmsg);
            }
            // Cleared even on failure, so one reConnect() request produces one reconnect round in
            // run.
            mReConnect=false;
        }
        return connected;
    }
    //连接服务器
    private boolean connectToServer(ServerInfo info) {
        // Returns false on any exception and true otherwise. On success m_Client, m_in and m_out
        // are replaced; closing an earlier socket is left to callers such as ConnectIt via
        // CloseServer. In proxy mode the info argument is ignored and the target comes from
        // setHostInfo.
        try {
            if ( Global.g_bUseProxy ) {
                Log.i("netconn", "执行代理,网络状态：" );

                // For port 8000 the request line reads "CONNECT <host>:8000  HTTP/1.0". The
                // proxy's reply is read once, up to 1024 bytes, and is not inspected.
                byte[] recvbyte = new byte[1024];
                String buffer = "CONNECT ";
                buffer += m_HostName;
                buffer += ":";
                buffer += new PrintfFormat("%d").sprintf(m_nPort);
                buffer += "  HTTP/1.0\r\nUser-Agent: Java Applet/0.1\r\n\r\n";

                m_Client = new Socket(Global.g_szProxyHost,
                        Global.g_nProxyPort);
                m_in = new DataInputStream(m_Client.getInputStream());
                m_out = new DataOutputStream(m_Client.getOutputStream());
                m_out.write(buffer.getBytes());
                m_in.read(recvbyte);
                lastSocketSendTime = System.currentTimeMillis();
            } else {
                Log.i("netconn", info.getName()+"不执行代理" + info.getHost() + "\t："
                        + info.getPort());
                m_Client = new Socket();
                SocketAddress address = new InetSocketAddress(info.getHost(),
                        Integer.parseInt(info.getPort()));
                // The connect attempt gives up after 8000 ms. A port string that is not a number
                // throws NumberFormatException, which ends up as a false result.
                m_Client.connect(address, 8000);

                // A read blocked for 60 s throws SocketTimeoutException. run's catch turns that
                // into a reconnect.
                m_Client.setSoTimeout(60000);
                m_in = new DataInputStream(m_Client.getInputStream());
                m_out = new DataOutputStream(m_Client.getOutputStream());
                lastSocketSendTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public synchronized void doConnectIt(boolean connect) {
        mIsConnect = connect;
    }

    /**
     * Closes any current connection, then connects with prompts. On success it starts a heartbeat
     * thread and returns true. Each successful call starts another such thread, and each runs
     * while isRun is true.
     */
    public synchronized boolean ConnectIt() {
        Log.i("ecommview","开始建立连接");
        boolean result = false;
        CloseServer();

        // 第一次尝试连接时弹出提示框
        if (!DoConnectOrProxy(true)) {
            m_bConnect = false;
        } else {
            m_bConnect = true;
            // Ticks once per second, and only while m_bConnect is true; xtcount does not advance
            // while disconnected.
            Thread aliveThread = new Thread(new Runnable() {
                int xtcount = 0;

                @Override
                public void run() {

                    // Only the first 2 bytes are written and sent, because the length passed is 2.
                    byte[] buf = new byte[10];
                    // 心跳包请求
                    while(isRun) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {

                        }

                        if (m_bConnect ) {

                            // Entries are cast to Map.Entry with a Long key and StockTask value.
                            // Each task that has a UIListener is posted as what=2 with its key set
                            // on it.
                            List list = mControlAdapter.getGqInstance();
                            Iterator it = list.iterator();
                            while(it.hasNext()){
                                Map.Entry entry = (Map.Entry)it.next();
                                StockTask task = (StockTask)entry.getValue();
                                if(task.getmUIListener()!=null){
                                    Message msg = new Message();
                                    task.setStockTaskKey((Long)entry.getKey());
                                    msg.obj =task;
                                    msg.what = 2;
                                    m_pControl.sendMessage(msg);
                                }
                            }


                            // Fires at ticks 0, 20, 40 and so on, so the first heartbeat goes out
                            // at once. It is queued only when nothing is pending, so a heartbeat
                            // never waits behind real requests.
                            if (xtcount % 20 == 0 && m_bIdle
                                    && m_SendTop <= 0) {
                                emb_alive_req req = new emb_alive_req();
                                req.req = 0x1071;
                                Util.intToHByte(req.req, 0, 2, buf);
                                if(NetStateUtil.isNetworkAvailable()){
                                    SendIt(buf, 2, Global.g_nMainID,
                                            Global.g_nAssisID, null);
                                }
                            }
                            // True at ticks 1799, 3599 and so on, about every 30 minutes of
                            // connected time.
                            if (((xtcount + 1) % 1800) == 0) {
                                Message msg = new Message();
                                msg.what = 3;
                                m_pControl.sendMessage(msg);
                            }
                            xtcount++;
                        }
                    }
                }
            });
            aliveThread.start();
            result = true;
        }

            return result;

    }

    public static boolean isM_bConnect() {
        return m_bConnect;
    }

    /**
     * Returns -1 when the task's req is 0x2710 or when disconnected. Otherwise it returns 0,
     * including when the queue is full or an exception is swallowed, so 0 does not prove the
     * request was queued.
     */
    public int SendIt(byte[] lpBuf, int nBufLen, short nMain, int nAssis,StockTask mStockTask) {

        // taskObject guards m_SendBuf and m_SendTop. SendBufTop and removeLostRequests take the
        // same lock, and DoIdle runs while it is held.
        synchronized (taskObject) {
            // A task with req 0x2710 purges the queue and the tasks it refers to, and queues
            // nothing itself.
            if(mStockTask!=null)
            {
                if(mStockTask.getReq()==0x2710){
                    this.removeLostRequests();
                    Log.i("rmtag", "删除任务。。。。。。。。。。。。。。************");
                    return -1;
                }
            }
            if (!m_bConnect ) {
                return -1;
            }

            try {
                if (m_SendTop < MAX_SENDBUF_NUM) {
                    // 将这个任务保存
                    long syncid = Count.getSynCount();
                    // Only the low 16 bits of syncid travel in AssisID, and run recovers them with
                    // (AssisID>>16)&0xffff. For example, syncid 0x8001 and nAssis 0x0104 give
                    // 0x80010104, a negative int, and the shift-and-mask still returns 0x8001.
                    if(mStockTask!=null)
                    {
                        mControlAdapter.putInstance(syncid, mStockTask);
                    }
                    // 高16位为同步序号，低16位为辅助ID
                    int packedAssisID =  ((0xffff&(int)syncid)<<16) + (0xffff&nAssis);
                    boolean replaced=false;
                    // Starts at 1 because slot 0 is the next request SendBufTop writes, so it is
                    // never rewritten here. For the listed assist IDs, a queued request with the
                    // same oldAssisID is overwritten with the newer data. It counts as replaced
                    // only with a task, dropping the old task; else a new entry is still appended.
                    for (int i = 1; i <m_SendTop; i++) {
                        if (m_SendBuf[i].NReqHeader.oldAssisID == nAssis) {

                            if ((nAssis == 0x0104)||(nAssis == 0x010B)||(nAssis == 0x0103)||(nAssis == 0x03E9)||(nAssis == 0x03F2)||(nAssis == 0x07D1)||(nAssis == 0x07D2)||(nAssis == 0x07D3)||(nAssis == 0x03EF)) {
                                if(mStockTask!=null)
                                {
                                    replaced=true;
                                    // The old entry's sync number sits in the high half of its
                                    // AssisID. Its task is dropped because the slot now carries
                                    // the new request's sync number.
                                    mControlAdapter.removeStockTask((m_SendBuf[i].NReqHeader.AssisID>>16)&0xffff);
                                }
                                NReqHead Req = m_SendBuf[i].NReqHeader;
                                Req.dwcrc = 0;
                                Req.Version = 0;
                                Req.Compressed = 0;
                                Req.Encrypted = 0;
                                Req.Reserved = 0;
                                Req.cookie = 0;
                                Req.MainID = (nMain);
                                // After the overwrite, the answer to this slot maps to the new
                                // task.
                                Req.AssisID = packedAssisID;
                                Req.oldAssisID = nAssis;
                                Req.Priority = 0;
                                Req.PacketLen = nBufLen;
                                Req.RawLen = nBufLen;
                                System.arraycopy(lpBuf, 0, m_SendBuf[i].ReqBuffer, 0, nBufLen);
                            }
                        }

                    }
                    if(!replaced)
                    {
                        // A fresh buffer every time: after a shift the slot still holds the
                        // entry queued before it, and a purge leaves it empty.
                        m_SendBuf[m_SendTop] = new REQBUFFER();
                        NReqHead Req = m_SendBuf[m_SendTop].NReqHeader;
                        Req.dwcrc = 0;
                        Req.Version = 0;
                        Req.Compressed = 0;
                        Req.Encrypted = 0;
                        Req.Reserved = 0;
                        Req.cookie = 0;
                        Req.MainID = (nMain);
                        Req.AssisID = packedAssisID;
                        Req.oldAssisID = nAssis;
                        Req.Priority = 0;
                        Req.PacketLen = nBufLen;
                        Req.RawLen = nBufLen;
                        System.arraycopy(lpBuf, 0, m_SendBuf[m_SendTop].ReqBuffer, 0, nBufLen);
                        m_SendTop++;
                    }

                    // DoIdle runs under taskObject and may reconnect, so SendIt can block for
                    // connect attempts of up to 8 s per server. SendBufTop re-enters the same
                    // lock, which Java monitors allow.
                    DoIdle();
                    return 0;

                }
            } catch (Exception e)
            {

            }
            // Reached when the queue is full or an exception was swallowed above.
            return 0;
        }

    }

    void DoIdle()
    {
        if(!m_Client.isConnected())  //未建立连接则重新连接
        {
            tryConnect();
        }
        // Example: last traffic at t=0 and a call at t=30 s. m_bIdle is forced true, the socket is
        // probed, and the stamp moves to 30 s, so this check repeats at most every 25 s.
        if ((lastSocketSendTime > 0)
                &&(System.currentTimeMillis() - lastSocketSendTime > 25000)) {
            if (!m_bIdle) {
                m_bIdle = true;
            }
            if(isServerClose())
            {
                Log.i("tag", "很长 时间没接受到数据包，检测网络状态...");
                tryConnect();
            }
            lastSocketSendTime = System.currentTimeMillis();	//更新时间戳
        }

        // Sends only when no answer is awaited, keeping at most one request in flight through this
        // path.
        if (m_bIdle) {
            SendBufTop();
        }
    }
    /**
     * Returns 0 with no network, with an empty queue, or after a successful write. It returns -1
     * on a write failure, leaving the queue unchanged and m_bIdle false. It does not check m_bIdle
     * itself, and run and the reconnect methods call it directly.
     */
    public int SendBufTop() {
        synchronized (taskObject) {
            if ( !NetStateUtil.isNetworkAvailable() )
                return 0;

            if (m_SendTop < 1)
                return 0;

            try {
                // Send the first message
                int nPackLen = 0;

                // Cleared before writing, so a failed write also leaves the queue waiting until an
                // answer or DoIdle's 25 s timeout sets it again.
                m_bIdle = false;

                // Trusts the length stored by SendIt; the body write below sends exactly these
                // bytes.
                nPackLen = m_SendBuf[0].NReqHeader.PacketLen;

                // Wire order of the request header is 4+1+1+1+1+4+4+4+4+4+1 = 29 bytes, followed
                // by PacketLen body bytes. The int fields are converted as they are written, so
                // slot 0's header stays as queued and a failed write is retried the same way.
                m_out.writeInt(Util.intToHInt(m_SendBuf[0].NReqHeader.dwcrc));
                m_out.writeByte(m_SendBuf[0].NReqHeader.Version);
                m_out.writeByte(m_SendBuf[0].NReqHeader.Compressed);
                m_out.writeByte(m_SendBuf[0].NReqHeader.Encrypted);
                m_out.writeByte(m_SendBuf[0].NReqHeader.Reserved);
                m_out.writeInt(Util.intToHInt(m_SendBuf[0].NReqHeader.cookie));
                m_out.writeInt(Util.intToHInt(m_SendBuf[0].NReqHeader.MainID));
                m_out.writeInt(Util.intToHInt(m_SendBuf[0].NReqHeader.AssisID));
                m_out.writeInt(Util.intToHInt(m_SendBuf[0].NReqHeader.PacketLen));
                m_out.writeInt(Util.intToHInt(m_SendBuf[0].NReqHeader.RawLen));
                m_out.writeByte(m_SendBuf[0].NReqHeader.Priority);

                m_out.write(m_SendBuf[0].ReqBuffer, 0, nPackLen);
                m_out.flush();
                lastSocketSendTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            // 更新SendBuf
            if (m_SendTop > 1) {
                // FIFO shift. With m_SendTop 3, slots 1 and 2 move to 0 and 1 and the top becomes
                // 2. The old last slot keeps a stale reference above the top.
                for (int i = 0; i < m_SendTop - 1; i++) {
                    m_SendBuf[i] = m_SendBuf[i + 1];
                }
                m_SendTop--;
            } else if (m_SendTop >= 0) {
                m_SendTop--;
            }
        }
        return 0;
    }
    /**
     * Waits 200 ms, reconnects with prompts, then tries to send the queue head whatever the
     * outcome. An exception, including an interrupted sleep, yields false; with no network it
     * returns the previous isConnect.
     */
    public boolean tryConnect(){
        try {
            if(!NetStateUtil.isNetworkAvailable())	//没有网络
            {
                Log.i("tag", "没有网络,不进行连接... ");
            }else	//有网络
            {
                Log.i("tag", "进行网络连接：：：：");
                // Sleep happens before the synchronized DoConnectOrProxy, so it does not hold this
                // object's monitor while waiting.
                Thread.sleep(200);
                isConnect=DoConnectOrProxy(true);
                SendBufTop();
                lastSocketSendTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
            isConnect=false;
        }
        return isConnect;
    }
    /**
     * Same sequence as tryConnect without progress messages. run uses it after read failures so
     * silent reconnects do not post prompts.
     */
    public boolean tryConnectWithoutPrompt(){
        try {
            if(!NetStateUtil.isNetworkAvailable())	//没有网络
            {
                Log.i("tag", "没有网络,不进行连接... ");
            }else	//有网络
            {
                Log.i("tag", "进行网络连接：：：：不弹出网络提示...................");
                Thread.sleep(200);
                isConnect=DoConnectOrProxy(false);
                SendBufTop();
                lastSocketSendTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
            isConnect=false;
        }
        return isConnect;
    }
    /**
     * Same sequence as tryConnect. run calls it when mReConnect was set by reConnect().
     */
    private boolean doReConnect(){
        try {
            if(!NetStateUtil.isNetworkAvailable())	//没有网络
            {
                Log.i("tag", "没有网络,不进行连接... ");
            }else	//有网络
            {
                Log.i("tag", "进行网络连接：：：：");
                Thread.sleep(200);
                isConnect=DoConnectOrProxy(true);
                SendBufTop();
                lastSocketSendTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
            isConnect=false;
        }
        return isConnect;
    }
    /**
     * Sets mReConnect so the run loop reconnects on its next pass. If a network is available, it
     * also submits the same 2-byte 0x1071 request through StockService.SendIt.
     */
    public static void reConnect() {
        mReConnect = true;
        byte[] buf = new byte[10];
        emb_alive_req req = new emb_alive_req();
        req.req = 0x1071;
        Util.intToHByte(req.req, 0, 2, buf);
        if(NetStateUtil.isNetworkAvailable()){
            StockService.SendIt(null,buf, 2, Global.g_nMainID,
                    Global.g_nAssisID, 0,0x1071);
        }
    }

    /**
     * Each pass handles reconnect flags, then reads one piece of an answer: header bytes into
     * m_HeadBuffer, then body bytes into m_AnsBuffer. nread counts header plus body bytes received
     * so far, so an answer can span many passes. A complete answer is posted as a what=0 message,
     * and the next queued request is sent.
     */
    @Override
    public void run() {
        Thread.currentThread().setName("EcommDataThreadTask");
        Thread.currentThread().setUncaughtExceptionHandler(new TradeGlobalException(m_context));
        // Example with header size H and PacketLen 100: the header arrives, nread is H, and the
        // body read returns 60. nread is then H+60, the header is parsed again from the unchanged
        // m_HeadBuffer, and the next read asks for 40 bytes at offset 60.
        int nread = 0; // 已读取的字节数
        int ret = 0;
        NAnsHead Ans = new NAnsHead();
        byte[] exbytebuf;
        while(isRun) {
            if(isNetConnect)
            {
                tryConnect() ;
            }
            isNetConnect=false ;

            // The probe repeats on every pass while the flag is set and the socket still accepts
            // urgent data.
            if(mOutConnectFlag){
                if(isServerClose()){
                    mOutConnectFlag = false;
                    tryConnect();
                    Log.i("tag", "网络广播连接改变，需要重连");
                }
            }
            if(mReConnect){
                mReConnect = false;
                doReConnect();
                Log.i("tag", "需要重新连接，用户切换服务器");
            }
            // Reads only while connected with a network present. Otherwise it falls to the
            // sleep-and-count branch below.
            if (m_bConnect&&NetStateUtil.isNetworkAvailable()) {
                sleepCount = 0;
                try {

                    if (nread == 0) {
                        ret = m_in.read(m_HeadBuffer, nread, NAnsHead
                                .sizeof());
                        // A read returning -1 or 0 resets the count and reconnects. nread then
                        // takes ret, and a negative value is clamped to 0 below.
                        if (ret <= 0)
                        {
                            nread = 0;
                            if(m_bConnect){
                                Thread.sleep(500);
                                tryConnectWithoutPrompt();
                            }
                        }
                        nread += ret;

                        if (nread < 0) nread = 0;

                    }

                    // Header fields are in a different order than the request header: two words
                    // come first, then lengths, flags, cookie, MainID, AssisID, Priority, and a
                    // 4-byte req at offset 33.
                    if (nread >= NAnsHead.sizeof()) {
                        lastSocketSendTime = System.currentTimeMillis();
                        int nf = 0;
                        // Read NAnsHead
                        Ans.dwcrc=Util.byteToNInt(m_HeadBuffer,nf,4);nf+=4;
                        Ans.Separator=Util.byteToNInt(m_HeadBuffer,nf,4);nf+=4;
                        Ans.PacketLen=Util.byteToNInt(m_HeadBuffer,nf,4);nf+=4;
                        Ans.RawLen=Util.byteToNInt(m_HeadBuffer,nf,4);nf+=4;
                        Ans.Version= m_HeadBuffer[nf]; nf++;
                        Ans.Compressed= m_HeadBuffer[nf]; nf++;
                        Ans.Encrypted= m_HeadBuffer[nf]; nf++;
                        Ans.Reserved= m_HeadBuffer[nf]; nf++;
                        Ans.cookie=Util.byteToNInt(m_HeadBuffer,nf,4);nf+=4;
                        Ans.MainID=Util.byteToNInt(m_HeadBuffer,nf,4);nf+=4;
                        Ans.AssisID=Util.byteToNInt(m_HeadBuffer,nf,4);nf+=4;
                        Ans.Priority= m_HeadBuffer[nf]; nf++;
                        Ans.req = Util.byteToNInt(m_HeadBuffer,nf,4);
                        nf+=4;
                        // Checked before the body read, so a bad length cannot index past
                        // m_AnsBuffer.
                        if (Ans.PacketLen < 0 || Ans.PacketLen > m_AnsBuffer.length) {
                            throw new IOException("invalid packet length: " + Ans.PacketLen);
                        }
                        // Reads at most the remaining body bytes. No read spans two answers, and
                        // nread lands exactly on H+PacketLen.
                        ret = m_in.read(m_AnsBuffer, nread - NAnsHead.sizeof(),
                                Ans.PacketLen
                                        - (nread - NAnsHead.sizeof()));
                        // Same failure handling as the header read. A -1 here leaves nread
                        // negative until the header branch below clamps it.
                        if (ret <= 0)
                        {
                            nread = 0;
                            if(m_bConnect){
                                Thread.sleep(500);
                                tryConnectWithoutPrompt();
                            }
                        }
                        nread += ret;

                        // The body is complete. Both paths hand over the whole buffer, not just
                        // PacketLen bytes, and the bundle's PacketLen tells how many belong to
                        // this answer.
                        if (nread >= NAnsHead.sizeof() + Ans.PacketLen) {
                            if (Ans.Compressed == 1) {
                                exbytebuf=ZipUtils.unZLib(m_AnsBuffer);
                            } else {
                                //未压缩时直接拷贝整个应答缓冲区
                                exbytebuf = new byte[m_AnsBuffer.length];
                                // Bytes past PacketLen are left over from earlier answers.
                                System.arraycopy(m_AnsBuffer, 0, exbytebuf, 0, exbytebuf.length);

                            }

                            // 发送消息通知控制台有数据返回
                            msg = new Message();
                            msg.what = 0;

                            Bundle b = new Bundle();
                            b.putByteArray("data",exbytebuf);
                            // A req outside the short range makes parseShort throw
                            // NumberFormatException. The catch below then drops the partial state
                            // and reconnects.
                            b.putShort("req", Short.parseShort(String.valueOf(Ans.req)));
                            b.putInt("MainID", Ans.MainID);
                            b.putInt("PacketLen", Ans.PacketLen);
                            b.putInt("RawLen", Ans.RawLen);
                            b.putInt("Separator", Ans.Separator);
                            b.putByte("Priority", Ans.Priority);

                            // Splits the echoed AssisID back into the 16-bit sync number and the
                            // original assist ID. The bundle gets only the low half.
                            int synCount = (Ans.AssisID>>16)&0xffff;
                            Ans.AssisID = (Ans.AssisID&0xffff);
                            b.putInt("AssisID",Ans.AssisID);

                            mStockTask = mControlAdapter.getInstance(synCount);
                            msg.obj =mStockTask;
                            msg.setData(b);
                            // An answer with no waiting task is dropped unless its req is one of
                            // these five values.
                            if((msg.obj!=null)
                                    ||(4200 == b.getShort("req"))
                                    ||(4201 == b.getShort("req"))
                                    ||(13 == b.getShort("req"))
                                    ||(b.getShort("req")== 0x0010)
                                    ||(b.getShort("req")== 0x000f)
                                    ){
                                m_pControl.sendMessage(msg);
                            }

                            // Always brings nread back to 0, because the reads above never ask
                            // beyond one answer.
                            nread -= (NAnsHead.sizeof() + Ans.PacketLen);
                            // Marks the request as answered, so the next queued request can go out
                            // at once.
                            m_bIdle = true;

                            SendBufTop();

                        }
                    } else {
                        // A negative nread here is left from a failed body read.
                        if (nread < 0) {
                            nread = 0;
                            System.out.println("需要读取的数据起始位置小于-1，重置为0");
                         
                        }
                        // Read remained size of sizeof(NAnsHead)
                        if(m_bConnect){
                            // Asks only for the missing header bytes, so a short read resumes at
                            // offset nread on the next pass.
                            ret = m_in.read(m_HeadBuffer, nread,
                                    NAnsHead.sizeof() - nread);
                            if (ret <= 0)  {
                                nread = 0;
                                if(m_bConnect){
                                    Thread.sleep(500);
                                    tryConnectWithoutPrompt();
                                }
                            }
                            nread += ret;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Bytes of a partly read answer are discarded, and the next read starts a
                    // fresh header.
                    nread = 0;
                  
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // Prompts are shown only when a user-requested reconnect is pending.
                    if(mReConnect)
                    {
                        tryConnect();
                    }else
                    {
                        tryConnectWithoutPrompt();
                    }
                }
            } else {
                // Polls every 200 ms while disconnected or offline, and does not touch the socket.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e3) {
                    e3.printStackTrace();
                }
                sleepCount++;
                // 600 sleeps of 200 ms is about 120 s between forced reconnects.
                if(sleepCount==600)
                {
                    Log.i("timeout", "连接不上超时后重连...........*******");
                    tryConnect();
                    sleepCount=0;
                }
            }
        }
    }

    /**
     * Does nothing unless m_bConnect is true, so a second call is harmless. Shutdown or close
     * errors are swallowed.
     */
    public void CloseServer() {
        Log.i("tag", "关闭socket线程连接");
        if (m_bConnect) {
            m_bConnect = false;
            try {
                if (m_Client != null) {
                    m_Client.shutdownOutput();
                    m_Client.shutdownInput();
                    m_Client.close();
                    Log.i("tag", "关闭socket线程连接++++");
                }

                // Waits up to 3 s for this thread to end. isRun is not cleared here, so the run
                // loop is not told to stop.
                EComm.this.join(3000);

            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void finalize() {
        CloseServer();
        System.gc();
    }
    /**
     * Returns true when sending one urgent byte throws. That includes a null m_Client, since the
     * resulting NullPointerException is caught too. Callers auto-unbox the Boolean.
     */
    public Boolean isServerClose()
    {
        try
        {
            // Succeeds while the local socket can write. An unreachable peer may only show up on a
            // later probe.
            m_Client.sendUrgentData(0);//发送1个字节的紧急数据，默认情况下，服务器会自动丢弃该字节
            return Boolean.valueOf(false);
        }
        catch(Exception se)
        {
        }
        return Boolean.valueOf(true);
    }

    public void removeStockTask(long key){
        mControlAdapter.removeStockTask(key);
    }

    /**
     * Called from SendIt for a task with req 0x2710. Every queued request and the task it maps to
     * are discarded, heartbeats included.
     */
    public void removeLostRequests(){
        synchronized(taskObject){
            // Slots below m_SendTop are always non-null, so the header access cannot hit a purged
            // slot.
            for (int i = 0; i <m_SendTop; i++) {
                int AssisID =m_SendBuf[i].NReqHeader.AssisID;
                int synCount = (AssisID>>16)&0xffff;
                mStockTask = mControlAdapter.getInstance(synCount);
                if (mStockTask != null) {
                    Log.i("ccccc","清除上一次留下来的无用任务*****************************"+mStockTask.getReq());
                    m_SendBuf[i]=null;
                }
                // Removes the mapping whether or not a task was found, so answers still in flight
                // for these requests find no task.
                mControlAdapter.removeStockTask(synCount);
            }
            // Resetting the top empties the queue. Slots that had no task keep stale references,
            // but SendIt replaces them before reuse.
            m_SendTop=0;
        }

    }
}

/*
 * The engine runs its tunnel loop on a thread of its own. It reads each IPv4 packet from the tun
 * descriptor, rewrites TCP so it goes to a local relay socket, and sends UDP out through one
 * protected DatagramSocket per flow. Every packet, in either direction, passes TrafficShaper.hold
 * and then a one-thread scheduler before it is written or sent. Several threads share the session
 * map (keyed by the app's source port), the UDP flow map, the list of open sockets and the last
 * measured ping. stop tears all of it down once the loop ends. Status and log lines reach
 * listeners on the main thread through a Handler.
 */
package com.tencent.qnet.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.ui.AppProxyManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The VPN that carries the app under test. It reads the app's IPv4 packets from the tunnel and
 * relays its TCP and UDP traffic through protected sockets, shaping every packet both ways with
 * TrafficShaper while IsActive. MainActivity starts it and stops it by clearing IsRunning.
 *
 * TCP is rewritten (NAT) to a local relay socket: the app's packet from A:sp to D:dp goes back
 * into the tunnel as D:sp to A:relay, the relay connects out to D:dp, and its replies from
 * A:relay to D:sp go to the app as D:dp to A:sp. So the kernel speaks TCP on both sides.
 */
public class LocalVpnService extends VpnService implements Runnable {

    /**
     * Both callbacks always run on the main looper, posted by notifyStatus and log.
     */
    public interface onStatusChangedListener {
        void onStatusChanged(String status, Boolean isRunning);

        void onLogReceived(String logString);
    }

    /**
     * Set when the tunnel thread starts and cleared by stop. NetConfigChange reaches the running
     * service through it, so it is null whenever no tunnel runs.
     */
    public static LocalVpnService Instance;
    /**
     * Read by the tun loop, the relay accept loop and each UDP flow loop. Clearing it ends them,
     * but each one sees it only between reads.
     */
    public static volatile boolean IsRunning = false;
    /** Shaping on (the float window's play/pause); packets pass unshaped while it is off. */
    public static volatile boolean IsActive = true;

    /**
     * The tunnel's /32 address. The app's packets carry it as source, and rewritten TCP keeps it
     * as the app-side address A.
     */
    private static final String VPN_ADDRESS = "10.8.0.2";
    /**
     * How long the tun loop sleeps after a read that returned nothing, so the loop does not spin.
     */
    private static final int IDLE_MS = 5;
    /**
     * Receive timeout of a UDP flow socket. A flow that gets no reply for 60 s ends and removes
     * itself from m_udpFlows.
     */
    private static final int UDP_IDLE_MS = 60000;
    /**
     * Copy-on-write, so the main thread can iterate it while listeners are added or removed.
     */
    private static final List<onStatusChangedListener> s_listeners = new CopyOnWriteArrayList<>();

    private Handler m_handler;
    private Thread m_thread;
    private ParcelFileDescriptor m_tun;
    /**
     * Packets go into the tunnel only through writeTun, which is synchronized.
     */
    private FileChannel m_tunOut;
    private ServerSocket m_relay;
    private int m_relayPort;
    private ScheduledExecutorService m_scheduler;
    private DataOutputStream m_pcap;
    /**
     * Shared by the tun thread and the UDP flow threads; hold is synchronized. Its pass/loss clock
     * starts at construction and starts again at each onProfileChanged.
     */
    private final TrafficShaper m_shaper = new TrafficShaper(new Random(), now());
    /** The app's TCP connections by its source port: where each really goes. */
    private final Map<Integer, InetSocketAddress> m_sessions = new ConcurrentHashMap<>();
    private final Map<String, DatagramSocket> m_udpFlows = new ConcurrentHashMap<>();
    /**
     * Every relay-side socket in use, so that stop can close them. pipe removes a pair once both
     * of its directions end.
     */
    private final List<Socket> m_sockets = new CopyOnWriteArrayList<>();
    /**
     * Written by the relay-connect threads and read by the UI, hence volatile.
     */
    private volatile int m_ping;
    /** Per direction (0 out, 1 in): how long the shaper last held a packet, in ms. */
    private final int[] m_held = new int[2];

    /**
     * Adding a listener that is already present does nothing.
     */
    public static void addOnStatusChangedListener(onStatusChangedListener listener) {
        if (!s_listeners.contains(listener)) {
            s_listeners.add(listener);
        }
    }

    public static void removeOnStatusChangedListener(onStatusChangedListener listener) {
        s_listeners.remove(listener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start creates the thread. While m_thread is set, later starts do nothing.
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        if (m_thread == null) {
            Instance = this;
            IsRunning = true;
            m_handler = new Handler(Looper.getMainLooper());
            m_thread = new Thread(this, "LocalVpnService");
            m_thread.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // This only clears the flag. The tun loop sees it at its next pass and calls stop, which
        // closes everything.
        IsRunning = false;
        super.onDestroy();
    }

    /** The network's own round trip in ms, as the relay last measured it; 0 until measured. */
    public int getPing() {
        return m_ping;
    }

    /** The round trip the app sees: getPing plus what the shaper last held packets both ways. */
    public int getRealPing() {
        return m_ping + m_held[0] + m_held[1];
    }

    /** A profile was just applied (NetConfigChange): its pass/loss period starts now. */
    public void onProfileChanged(NetProfile profile) {
        m_shaper.restartPeriod(now());
        log("Profile " + profile.Name);
    }

    @Override
    public void run() {
        String status = getString(R.string.vpn_status_stopped);
        try {
            // A single thread runs every delayed send, so sends into the tunnel and out through
            // the UDP sockets never run at the same time.
            m_scheduler = new ScheduledThreadPoolExecutor(1);
            // The relay must be listening, and its port known, before any packet can be rewritten
            // to it.
            startRelay();
            String pkg = AppProxyManager.Instance.getProxyApp().getPkgName();
            m_tun = new Builder()
                    .setSession(getString(R.string.app_name))
                    .addAddress(InetAddress.getByName(VPN_ADDRESS), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addAllowedApplication(pkg)
                    .addAllowedApplication(getPackageName())
                    .establish();
            if (m_tun == null) {
                throw new IOException(getString(R.string.vpn_status_establish_failed));
            }
            m_tunOut = new FileOutputStream(m_tun.getFileDescriptor()).getChannel();
            FileChannel in = new FileInputStream(m_tun.getFileDescriptor()).getChannel();
            // Opened before the loop, so the capture holds every packet in both directions.
            openPcap();
            notifyStatus(getString(R.string.vpn_status_started), true);
            log("Tunnel up for " + pkg + ", relay port " + m_relayPort);

            // 65535 is the largest possible IPv4 packet, so one read never truncates a packet.
            ByteBuffer buf = ByteBuffer.allocate(65535);
            while (IsRunning) {
                buf.clear();
                int n = in.read(buf);
                if (n > 0) {
                    // Each packet gets its own array, because shaped sends run later on the
                    // scheduler while buf is reused for the next read.
                    byte[] packet = Arrays.copyOf(buf.array(), n);
                    // Dumped as the app sent it, before any rewrite. writeTun dumps what goes back
                    // in.
                    dump(packet);
                    onTunPacket(packet);
                } else {
                    Thread.sleep(IDLE_MS);
                }
            }
        } catch (Exception e) {
            status = e.getMessage() != null ? e.getMessage() : e.toString();
            log(status);
        }
        stop(status);
    }

    /**
     * Runs once, on the tun thread, after the loop ends. shutdownNow drops shaped packets still
     * waiting. Closing m_relay makes accept throw, which ends the relay thread. Closing the flow
     * sockets makes their receive throw, and those threads then remove their own map entries.
     */
    private void stop(String status) {
        IsRunning = false;
        m_scheduler.shutdownNow();
        closeQuietly(m_relay);
        closeQuietly(m_tun);
        closeQuietly(m_pcap);
        for (DatagramSocket socket : m_udpFlows.values()) {
            socket.close();
        }
        for (Socket socket : m_sockets) {
            closeQuietly(socket);
        }
        // Cleared before listeners hear of the stop, so NetConfigChange no longer reaches this
        // service.
        Instance = null;
        notifyStatus(status, false);
        stopSelf();
    }

    /**
     * One IPv4 packet from the tunnel: the app's TCP or UDP, or the relay's TCP replies. Anything
     * else is dropped.
     */
    private void onTunPacket(final byte[] p) throws IOException {
        // Packets shorter than a minimal IPv4 header, or whose version nibble is not 4 (IPv6, for
        // one), are dropped.
        if (p.length < 20 || (p[0] >> 4) != 4) {
            return;
        }
        // Header length in bytes: a first byte of 0x45 gives 5 * 4 = 20.
        final int ihl = (p[0] & 0x0f) * 4;
        int protocol = p[9] & 0xff;
        // Protocol 6 is TCP and 17 is UDP; every other protocol falls through and is dropped.
        if (protocol == 6) {
            int srcPort = u16(p, ihl);
            int dstPort = u16(p, ihl + 2);
            // A packet from the relay's port is a reply on its way back to the app. Anything else
            // is the app's own outgoing packet.
            boolean in = srcPort == m_relayPort;
            if (in) {
                // The relay replies to A:sp, so dstPort here is the app's original source port,
                // the session key.
                InetSocketAddress remote = m_sessions.get(dstPort);
                if (remote == null) {
                    return;
                }
                // A:relay to D:sp becomes D:relay to A:sp after the swap, and the source port is
                // then set to D's real port, giving D:dp to A:sp.
                swapAddresses(p);
                put16(p, ihl, remote.getPort());
            } else {
                // A SYN (bit 0x02 of byte 13 of the TCP header) always records the destination
                // afresh, so a reused source port gets its new destination. Other packets record
                // only a port that is not yet known.
                if ((p[ihl + 13] & 0x02) != 0 || !m_sessions.containsKey(srcPort)) {
                    InetAddress dst = InetAddress.getByAddress(Arrays.copyOfRange(p, 16, 20));
                    m_sessions.put(srcPort, new InetSocketAddress(dst, dstPort));
                }
                // A:sp to D:dp becomes D:sp to A:relay. The kernel delivers it to the relay, whose
                // accepted socket sees peer port sp. connectOut looks up that port to find D:dp.
                swapAddresses(p);
                put16(p, ihl + 2, m_relayPort);
            }
            // Addresses and ports have changed, so both checksums must be recomputed before the
            // packet re-enters the tunnel, or the kernel would drop it.
            fixChecksums(p);
            // TCP is shaped in both directions here, and both go back into the tunnel. Only the
            // direction decides the shaper's parameters.
            shape(in, true, p, new Runnable() {
                @Override
                public void run() {
                    writeTun(p);
                }
            });
        } else if (protocol == 17) {
            // Only the app's outgoing UDP arrives here. Replies are shaped as "in" inside udpFlow.
            shape(false, false, p, new Runnable() {
                @Override
                public void run() {
                    try {
                        // The UDP length field counts its own 8-byte header, so the payload is
                        // that length minus 8, starting at ihl + 8.
                        int length = u16(p, ihl + 4) - 8;
                        // Runs on the scheduler thread, after shaping; a new flow is created at
                        // this moment.
                        udpFlow(p, ihl).send(new DatagramPacket(p, ihl + 8, length));
                    } catch (IOException e) {
                        log("UDP: " + e);
                    }
                }
            });
        }
    }

    /**
     * Holds the packet as the shaper says (while IsActive), then sends it on; a lost packet is
     * dropped.
     */
    private void shape(final boolean in, boolean tcp, byte[] packet, final Runnable send) {
        // Arrival time in microseconds; the send later measures the real hold against it.
        final long start = now();
        // While shaping is paused the hold is 0 and nothing is lost.
        long hold = IsActive ? m_shaper.hold(in, tcp, packet.length, start) : 0;
        // -1 means the packet is lost. After stop the scheduler no longer takes tasks, so nothing
        // is scheduled.
        if (hold < 0 || m_scheduler.isShutdown()) {
            return;
        }
        m_scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // The measured hold in ms, from arrival to send, scheduler lag included. A 100000
                // µs hold records about 100, and getRealPing adds this figure.
                m_held[in ? 1 : 0] = (int) ((now() - start) / 1000);
                send.run();
            }
        }, hold, TimeUnit.MICROSECONDS);
    }

    /**
     * Each packet is one write to the tun channel. Being synchronized, it never interleaves with
     * another write and dump.
     */
    private synchronized void writeTun(byte[] packet) {
        try {
            dump(packet);
            m_tunOut.write(ByteBuffer.wrap(packet));
        } catch (IOException e) {
            log("tunnel: " + e);
        }
    }

    /**
     * The relay that the app's TCP connections are rewritten to: each one it accepts connects out,
     * protected, to where the app meant to go, and the two are joined.
     */
    private void startRelay() throws IOException {
        // Port 0 lets the system pick a free port. onTunPacket rewrites TCP to that port.
        m_relay = new ServerSocket(0);
        m_relayPort = m_relay.getLocalPort();
        new Thread("relay") {
            @Override
            public void run() {
                while (IsRunning) {
                    try {
                        final Socket client = m_relay.accept();
                        // Listed before connecting, so stop closes it even while the connect is
                        // still under way.
                        m_sockets.add(client);
                        new Thread("relay-connect") {
                            @Override
                            public void run() {
                                connectOut(client);
                            }
                        }.start();
                    } catch (IOException e) {
                        // accept throws once stop closes m_relay, which ends this thread.
                        return;
                    }
                }
            }
        }.start();
    }

    private void connectOut(Socket client) {
        // The accepted socket's peer port is the app's original source port, as onTunPacket
        // rewrote it, and it keys the session.
        InetSocketAddress remote = m_sessions.get(client.getPort());
        try {
            if (remote == null) {
                throw new IOException("no session for port " + client.getPort());
            }
            Socket out = new Socket();
            m_sockets.add(out);
            // A protected socket bypasses the tunnel. Without it, the outgoing connection would be
            // routed back into this VPN.
            protect(out);
            long start = System.nanoTime();
            // Blocks for at most 10 s. A failure closes the client, so the app's connection is
            // reset.
            out.connect(remote, 10000);
            // The TCP handshake takes one round trip; the ms are rounded up, so a measure is > 0.
            m_ping = (int) ((System.nanoTime() - start + 999999) / 1000000);
            // Counts the directions still open. The pipe that takes it to 0 closes both sockets.
            AtomicInteger open = new AtomicInteger(2);
            pipe(client, out, open);
            pipe(out, client, open);
        } catch (IOException e) {
            log("TCP " + remote + ": " + e);
            closeQuietly(client);
        }
    }

    /**
     * Copies one direction of a relayed connection; when both directions of it are done, both
     * sockets close.
     */
    private void pipe(final Socket from, final Socket to, final AtomicInteger open) {
        new Thread("relay-pipe") {
            @Override
            public void run() {
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    byte[] buf = new byte[16384];
                    // read returns -1 when the peer half-closes or closes, which ends the copy.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    // Half-close: the far side sees the end of the stream while the other
                    // direction keeps flowing.
                    to.shutdownOutput();
                } catch (IOException e) {
                    // An error in either direction sets the count to 1, so this thread's decrement
                    // reaches 0 and closes both sockets. That also ends the other pipe's blocking
                    // read.
                    open.set(1);
                }
                if (open.decrementAndGet() == 0) {
                    closeQuietly(from);
                    closeQuietly(to);
                    m_sockets.remove(from);
                    m_sockets.remove(to);
                }
            }
        }.start();
    }

    /**
     * The protected socket of the app's UDP flow that this packet belongs to; a new flow gets a
     * thread that writes each reply back into the tunnel as an IPv4/UDP packet.
     */
    private DatagramSocket udpFlow(byte[] p, int ihl) throws IOException {
        // Copied out, so the reply thread keeps its own addresses for the life of the flow.
        final byte[] appAddress = Arrays.copyOfRange(p, 12, 16);
        final byte[] remoteAddress = Arrays.copyOfRange(p, 16, 20);
        final int appPort = u16(p, ihl);
        final int remotePort = u16(p, ihl + 2);
        // The app's port, the remote address and the remote port together name a flow. Two app
        // ports talking to one server are two flows.
        final String key = appPort + ">" + InetAddress.getByAddress(remoteAddress).getHostAddress() + ":" + remotePort;
        DatagramSocket flow = m_udpFlows.get(key);
        // Only the single scheduler thread calls this method, so this get and the later put cannot
        // race with each other.
        if (flow == null) {
            final DatagramSocket socket = new DatagramSocket();
            protect(socket);
            // A connected socket only takes datagrams from this remote and sends without an
            // address in each packet.
            socket.connect(InetAddress.getByAddress(remoteAddress), remotePort);
            socket.setSoTimeout(UDP_IDLE_MS);
            m_udpFlows.put(key, socket);
            new Thread("udp-flow") {
                @Override
                public void run() {
                    // 65507 is the largest UDP payload over IPv4: 65535 - 20 - 8.
                    byte[] buf = new byte[65507];
                    try {
                        while (IsRunning) {
                            DatagramPacket reply = new DatagramPacket(buf, buf.length);
                            socket.receive(reply);
                            // The reply is rebuilt as remote:remotePort to app:appPort, so the app
                            // sees it come from where it sent.
                            final byte[] packet = udpPacket(remoteAddress, remotePort, appAddress, appPort, buf, reply.getLength());
                            // Replies are shaped in the "in" direction before they enter the
                            // tunnel.
                            shape(true, false, packet, new Runnable() {
                                @Override
                                public void run() {
                                    writeTun(packet);
                                }
                            });
                        }
                    } catch (IOException e) {
                        // Closed by stop, or idle for UDP_IDLE_MS: the flow ends.
                        socket.close();
                        m_udpFlows.remove(key);
                    }
                }
            }.start();
            flow = socket;
        }
        return flow;
    }

    /**
     * With GlobalSettings.dumpPcap on, a new pcap file (link type raw IPv4) in the app's files dir.
     */
    private void openPcap() throws IOException {
        // Off unless the setting is on; it is read once, when the tunnel starts.
        if (!GlobalSettings.getInstance().dumpPcap()) {
            return;
        }
        File file = new File(getFilesDir(), "capture_" + System.currentTimeMillis() + ".pcap");
        m_pcap = new DataOutputStream(new FileOutputStream(file));
        // The global pcap header, big-endian as DataOutputStream writes it: magic, version 2.4,
        // zone 0, sigfigs 0, snaplen 65535, then link type 228.
        m_pcap.writeInt(0xa1b2c3d4);
        m_pcap.writeShort(2);
        m_pcap.writeShort(4);
        m_pcap.writeInt(0);
        m_pcap.writeInt(0);
        m_pcap.writeInt(65535);
        m_pcap.writeInt(228);
        log("pcap: " + file);
    }

    /**
     * Each record holds seconds, microseconds, captured and original length (always equal, nothing
     * truncated), then the bytes. The tun thread and the scheduler both call this, so writes lock
     * the stream.
     */
    private void dump(byte[] packet) {
        DataOutputStream pcap = m_pcap;
        if (pcap == null) {
            return;
        }
        long ms = System.currentTimeMillis();
        synchronized (pcap) {
            try {
                pcap.writeInt((int) (ms / 1000));
                // Milliseconds left over within the second, in microseconds: 1234 ms gives 234000.
                pcap.writeInt((int) (ms % 1000) * 1000);
                pcap.writeInt(packet.length);
                pcap.writeInt(packet.length);
                pcap.write(packet);
                pcap.flush();
            } catch (IOException e) {
                // After a write error, dumping stops for the rest of the session.
                m_pcap = null;
            }
        }
    }

    private void notifyStatus(final String status, final boolean running) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                for (onStatusChangedListener listener : s_listeners) {
                    listener.onStatusChanged(status, running);
                }
            }
        });
    }

    private void log(final String line) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                for (onStatusChangedListener listener : s_listeners) {
                    listener.onLogReceived(line);
                }
            }
        });
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Microseconds on the monotonic clock. TrafficShaper and shape both count in this unit.
     */
    static long now() {
        return System.nanoTime() / 1000;
    }

    /**
     * Reads a big-endian (network order) unsigned 16-bit value, from 0 to 65535.
     */
    static int u16(byte[] p, int offset) {
        return ((p[offset] & 0xff) << 8) | (p[offset + 1] & 0xff);
    }

    /**
     * Writes the low 16 bits in big-endian order; higher bits are dropped.
     */
    static void put16(byte[] p, int offset, int value) {
        p[offset] = (byte) (value >> 8);
        p[offset + 1] = (byte) value;
    }

    /**
     * Swaps the source address (bytes 12 to 15) with the destination address (bytes 16 to 19).
     */
    private static void swapAddresses(byte[] p) {
        for (int i = 12; i < 16; i++) {
            byte b = p[i];
            p[i] = p[i + 4];
            p[i + 4] = b;
        }
    }

    /** The one's complement sum of 16-bit words, not yet folded. */
    private static long sum(byte[] p, int offset, int length) {
        long sum = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            sum += u16(p, offset + i);
        }
        if ((length & 1) != 0) {
            // An odd last byte counts as a word whose low byte is zero.
            sum += (p[offset + length - 1] & 0xff) << 8;
        }
        return sum;
    }

    /**
     * Carries are added back in until 16 bits remain, then the result is complemented. 0x1fffe
     * becomes 0xffff, whose complement is 0x0000.
     */
    private static int fold(long sum) {
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return (int) (~sum & 0xffff);
    }

    /** Recomputes the IPv4 header's checksum and the TCP or UDP one, with its pseudo-header. */
    static void fixChecksums(byte[] p) {
        int ihl = (p[0] & 0x0f) * 4;
        // The TCP or UDP segment length: the IP total length minus the IP header.
        int length = u16(p, 2) - ihl;
        int protocol = p[9] & 0xff;
        // Zeroed first, so the old checksum does not count in the new sum.
        put16(p, 10, 0);
        put16(p, 10, fold(sum(p, 0, ihl)));
        // The checksum sits at offset 16 of a TCP header and at offset 6 of a UDP header.
        int at = ihl + (protocol == 6 ? 16 : 6);
        put16(p, at, 0);
        // The pseudo-header is both addresses (8 bytes from offset 12), the protocol and the
        // segment length, summed together with the segment itself.
        int checksum = fold(sum(p, 12, 8) + protocol + length + sum(p, ihl, length));
        // For UDP, 0 means "no checksum", so a computed 0 is sent as 0xffff.
        put16(p, at, protocol == 17 && checksum == 0 ? 0xffff : checksum);
    }

    /** An IPv4/UDP packet carrying length bytes of data. */
    static byte[] udpPacket(byte[] src, int srcPort, byte[] dst, int dstPort, byte[] data, int length) {
        // 20 bytes of IP header and 8 of UDP header come before the data. The ID, flags and offset
        // bytes stay 0.
        byte[] p = new byte[28 + length];
        // 0x45 is version 4 with a 5-word (20-byte) header.
        p[0] = 0x45;
        put16(p, 2, p.length);
        // TTL 64.
        p[8] = 64;
        p[9] = 17;
        System.arraycopy(src, 0, p, 12, 4);
        System.arraycopy(dst, 0, p, 16, 4);
        put16(p, 20, srcPort);
        put16(p, 22, dstPort);
        put16(p, 24, 8 + length);
        System.arraycopy(data, 0, p, 28, length);
        fixChecksums(p);
        return p;
    }
}

/*
 * Runs LocalVpnService end to end, and TrafficShaper on its own. With ShadowTunBuilder in place,
 * the test plays the app through appSide: it writes raw IPv4 packets into the tunnel and reads
 * what comes back, while real sockets on the loopback address play the far side. The long test
 * follows the order the app needs: pick the app and a profile, press the button, return the
 * consent result, then start the service from the intent MainActivity sent. The smaller tests set
 * NetworkConfig fields by reflection and read hold(), which gives a hold time, or -1 for a packet
 * that is not let through.
 */
package com.tencent.qnet.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.qnet.QnetTestBase;
import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.stubs.ShadowTunBuilder;
import com.tencent.qnet.ui.AppInfo;
import com.tencent.qnet.ui.AppProxyManager;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.float_window.FWService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

@Config(shadows = {ShadowTunBuilder.class, ShadowTunBuilder.Protect.class})
public class VpnTest extends QnetTestBase {

    // Source address the test gives packets leaving the app; replies are expected to come back
    // addressed to it.
    private static final byte[] APP = {10, 8, 0, 2};
    private static final byte[] LOOPBACK = {127, 0, 0, 1};

    /** Plays the app: sends a packet into the tunnel and waits up to timeoutMs for one back. */
    private static byte[] exchange(byte[] packet, long timeoutMs) throws Exception {
        // Non-blocking, so read returns 0 at once when nothing is queued and the loop can poll
        // every 1 ms until the deadline.
        ShadowTunBuilder.appSide.configureBlocking(false);
        ShadowTunBuilder.appSide.write(ByteBuffer.wrap(packet));
        ByteBuffer buf = ByteBuffer.allocate(65535);
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (ShadowTunBuilder.appSide.read(buf) > 0) {
                // Only the first read that has data is returned, trimmed to its length; null means
                // nothing came back in time.
                return Arrays.copyOf(buf.array(), buf.position());
            }
            Thread.sleep(1);
        }
        return null;
    }

    private static long udpRoundTrip(int port) throws Exception {
        long start = System.nanoTime();
        byte[] reply = exchange(LocalVpnService.udpPacket(APP, 5000, LOOPBACK, port, "ping".getBytes(), 4), 3000);
        // The payload starts at byte 28, after the 20-byte IPv4 header and the 8-byte UDP header,
        // so the echoed reply must carry "ping" there.
        assertArrayEquals("ping".getBytes(), Arrays.copyOfRange(reply, 28, 32));
        // Elapsed nanoseconds divided by 1000000 gives milliseconds.
        return (System.nanoTime() - start) / 1000000;
    }

    @Test
    public void startShapesTheChosenAppsTrafficAndStopEndsIt() throws Exception {
        installApp("com.example.app", "App");
        // Turns on packet capture, which is checked at the end as a single .pcap file.
        setSetting(GlobalSettings.KEY_DUMP_PCAP, true);
        MainActivity main = launchSignedIn();
        AppProxyManager.Instance.setProxyApp(new AppInfo("App", null, "com.example.app"));
        // Row 0 is the preset with 100 ms out delay and 50 ms in delay, which the round trip below
        // must show.
        tapRow(main, 0);
        // Overlay permission lets the float window service start once the test runs.
        ShadowSettings.setCanDrawOverlays(true);
        Button button = main.findViewById(R.id.buttonTest);
        button.performClick();
        // The click asks for VPN consent first; answering RESULT_OK makes MainActivity start
        // LocalVpnService, and that intent is then used to build and start the service.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Robolectric.buildService(LocalVpnService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> button.getText().toString().equals(main.getString(R.string.button_stop_test)));
        // Once running, MainActivity launches the chosen app and the tunnel builder is given its
        // package.
        assertEquals("com.example.app", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(ShadowTunBuilder.allowedApps.contains("com.example.app"));
        Intent fw = shadowOf(main).getNextStartedService();
        assertEquals(FWService.class.getName(), fw.getComponent().getClassName());
        ServiceController<FWService> fwService = Robolectric.buildService(FWService.class, fw).create();

        // UDP echo server on loopback; its thread ends when the socket is closed at the end of the
        // test.
        DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                while (true) {
                    echo.receive(p);
                    echo.send(p);
                }
            } catch (Exception e) {
                // closed
            }
        }).start();
        long shaped = udpRoundTrip(echo.getLocalPort());
        LocalVpnService.IsActive = false;
        long plain = udpRoundTrip(echo.getLocalPort());
        // With 100 ms out and 50 ms in delay, the shaped round trip takes at least 150 ms. With
        // IsActive false the packet is still forwarded but must take under half that time.
        assertTrue(shaped + " vs " + plain, shaped >= 150 && plain * 2 < shaped);

        ServerSocket tcpEcho = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = tcpEcho.accept()) {
                s.getOutputStream().write(s.getInputStream().read());
            } catch (Exception e) {
                // closed
            }
        }).start();
        // Plays the device's own TCP stack: its bound local port is the SYN's source port, and it
        // later connects where the rewritten packet points.
        Socket kernel = new Socket();
        kernel.bind(new InetSocketAddress("127.0.0.1", 0));
        // A bare SYN. 0x45 is IPv4 with a 20-byte header, byte 9 carries protocol 6 for TCP, bytes
        // 2 to 3 give the total length of 40, the addresses sit at 12 and 16 and the ports at 20
        // and 22. 0x50 sets a 20-byte TCP header and 0x02 the SYN flag.
        byte[] syn = new byte[40];
        syn[0] = 0x45;
        syn[9] = 6;
        LocalVpnService.put16(syn, 2, 40);
        System.arraycopy(APP, 0, syn, 12, 4);
        System.arraycopy(LOOPBACK, 0, syn, 16, 4);
        LocalVpnService.put16(syn, 20, kernel.getLocalPort());
        LocalVpnService.put16(syn, 22, tcpEcho.getLocalPort());
        syn[32] = 0x50;
        syn[33] = 0x02;
        LocalVpnService.fixChecksums(syn);
        // The SYN comes back with its addresses swapped and its source port kept; its destination
        // port is where the kernel socket must connect to reach tcpEcho through the service.
        byte[] rewritten = exchange(syn, 3000);
        assertArrayEquals(LOOPBACK, Arrays.copyOfRange(rewritten, 12, 16));
        assertArrayEquals(APP, Arrays.copyOfRange(rewritten, 16, 20));
        assertEquals(kernel.getLocalPort(), LocalVpnService.u16(rewritten, 20));
        kernel.connect(new InetSocketAddress("127.0.0.1", LocalVpnService.u16(rewritten, 22)));
        kernel.getOutputStream().write(7);
        // The byte written travels through the service to tcpEcho and is echoed back.
        assertEquals(7, kernel.getInputStream().read());
        TextView ping = windows().get(0).findViewById(R.id.txt_ping);
        waitFor(() -> ping.getText().toString().endsWith("ms"));
        // The float window's ping text ends in "ms" and is no longer white.
        assertTrue(ping.getCurrentTextColor() != 0xFFFFFFFF);
        waitFor(() -> server.startReports.size() == 1);
        // The start report sent to the server must mention "3G".
        assertTrue(server.startReports.get(0).contains("3G"));

        LocalVpnService.IsActive = true;
        tapRow(main, 2);
        // With shaping back on and row 2's profile selected, the packet gets no reply within 500
        // ms.
        assertNull(exchange(LocalVpnService.udpPacket(APP, 5000, LOOPBACK, echo.getLocalPort(), new byte[4], 4), 500));

        button.performClick();
        waitFor(() -> button.getText().toString().equals(main.getString(R.string.button_start_test)));
        // Stopping also stops the float window service and clears LocalVpnService.Instance.
        assertTrue(shadowOf(fwService.get()).isStoppedBySelf());
        assertNull(LocalVpnService.Instance);
        File[] dumps = main.getFilesDir().listFiles((dir, name) -> name.endsWith(".pcap"));
        assertEquals(1, dumps.length);
        // The file must be longer than the 24-byte pcap global header plus six 16-byte packet
        // record headers.
        assertTrue(dumps[0].length() > 24 + 6 * 16);
        fwService.destroy();
        echo.close();
        tcpEcho.close();
    }

    private static TrafficShaper shaperWith(String... values) throws Exception {
        // Every field named by NetProfile.getSortedList() is zeroed on the shared NetworkConfig so
        // values from earlier tests don't carry over, and then the name/value pairs are applied.
        for (String name : NetProfile.getSortedList()) {
            NetworkConfig.class.getField(name).setInt(NetworkConfig.Instnace(), 0);
        }
        for (int i = 0; i < values.length; i += 2) {
            NetworkConfig.class.getField(values[i]).setInt(NetworkConfig.Instnace(), Integer.parseInt(values[i + 1]));
        }
        // A fixed seed makes the random delay bias repeat from run to run.
        return new TrafficShaper(new Random(1), 0);
    }

    @Test
    public void delayBiasStaysInRange() throws Exception {
        TrafficShaper shaper = shaperWith("OutDelay", "100", "OutDelayBias", "50");
        long min = Long.MAX_VALUE, max = 0;
        for (int i = 0; i < 200; i++) {
            long hold = shaper.hold(false, false, 100, 0);
            min = Math.min(min, hold);
            max = Math.max(max, hold);
        }
        // OutDelay 100 with OutDelayBias 50 gives holds from 100000 to 150000, so a millisecond
        // setting of 100 shows as 100000; 200 draws must spread over more than half that range.
        // The Out settings leave a packet whose first argument is true unheld.
        assertTrue(min >= 100000 && max <= 150000 && max - min > 25000);
        assertEquals(0, shaper.hold(true, false, 100, 0));
    }

    @Test
    public void passLossPeriodRepeatsAndRestarts() throws Exception {
        TrafficShaper shaper = shaperWith("InPass", "100", "InLoss", "50");
        // InPass 100 and InLoss 50 make a 150000 period. Times 10000 and 160000 fall in the first
        // 100000 of a period and pass, while 120000 and 270000 fall in the last 50000 and return
        // -1.
        assertEquals(0, shaper.hold(true, true, 100, 10000));
        assertEquals(-1, shaper.hold(true, true, 100, 120000));
        assertEquals(0, shaper.hold(true, true, 100, 160000));
        assertEquals(-1, shaper.hold(true, true, 100, 270000));
        // After a restart at 270000, time 280000 is only 10000 into a new period and passes.
        shaper.restartPeriod(270000);
        assertEquals(0, shaper.hold(true, true, 100, 280000));
        // The In settings leave a packet whose first argument is false alone.
        assertEquals(0, shaper.hold(false, true, 100, 120000));
    }

    @Test
    public void bandwidthPacesPacketsInTurn() throws Exception {
        TrafficShaper shaper = shaperWith("OutBandwidth", "80");
        // At 80 kbps a 1000-byte packet takes 8000 bits / 80 = 100 ms, shown as 100000. A second
        // packet at the same time queues behind the first and ends at 200000. One arriving at
        // 50000 ends at 300000, a hold of 250000. By 1000000 the queue is empty and the hold is
        // 100000 again.
        assertEquals(100000, shaper.hold(false, true, 1000, 0));
        assertEquals(200000, shaper.hold(false, true, 1000, 0));
        assertEquals(250000, shaper.hold(false, true, 1000, 50000));
        assertEquals(100000, shaper.hold(false, true, 1000, 1000000));
    }

    @Test
    public void protocolBitsChooseWhatIsShaped() throws Exception {
        TrafficShaper shaper = shaperWith("OutRate", "100", "Protocol", "1");
        // OutRate 100 holds back every packet it applies to. Protocol 1 applies it only when the
        // second argument is true, 2 only when it is false, and 0 to both.
        assertEquals(-1, shaper.hold(false, true, 100, 0));
        assertEquals(0, shaper.hold(false, false, 100, 0));
        shaper = shaperWith("OutRate", "100", "Protocol", "2");
        assertEquals(0, shaper.hold(false, true, 100, 0));
        assertEquals(-1, shaper.hold(false, false, 100, 0));
        shaper = shaperWith("OutRate", "100");
        assertEquals(-1, shaper.hold(false, true, 100, 0));
        assertEquals(-1, shaper.hold(false, false, 100, 0));
    }
}

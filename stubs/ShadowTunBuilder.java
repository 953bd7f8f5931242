/*
 * Stand-in for the tun device, which Robolectric's VpnService does not have (a device: not
 * rebuilt). A Robolectric shadow of VpnService.Builder#establish that hands the real service one
 * end of a connected pair of loopback datagram channels, non-blocking like a tun; reads and writes
 * keep packet boundaries. A test plays the app's side of the tunnel on the other end, appSide.
 * Robolectric has no package service to check the allowed apps against, so this records them;
 * Protect stands in for the kernel's marking of a protected UDP socket, as Robolectric does for TCP.
 * Use with @Config(shadows = {ShadowTunBuilder.class, ShadowTunBuilder.Protect.class}); surefire
 * opens sun.nio.ch and java.io.
 */
package com.tencent.qnet.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {

    /** The app's side of the last tunnel established. */
    public static DatagramChannel appSide;
    /** The apps whose traffic the last tunnel carries. */
    public static final List<String> allowedApps = new CopyOnWriteArrayList<>();
    @RealObject
    private VpnService.Builder realBuilder;

    /** Every channel handed out stays referenced, so none is closed behind the service's back. */
    private static final List<DatagramChannel> s_channels = new CopyOnWriteArrayList<>();

    /**
     * Records any name, even one listed twice or not installed, where Android's Builder throws
     * NameNotFoundException for a package that is not installed.
     */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApps.add(packageName);
        return realBuilder;
    }

    /**
     * Always returns a descriptor, never null as Android's establish does when the app is not
     * prepared or its permission was revoked.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        DatagramChannel service = DatagramChannel.open();
        DatagramChannel app = DatagramChannel.open();
        service.bind(new InetSocketAddress("127.0.0.1", 0));
        app.bind(new InetSocketAddress("127.0.0.1", 0));
        service.connect(app.getLocalAddress());
        app.connect(service.getLocalAddress());
        service.configureBlocking(false);
        s_channels.add(service);
        s_channels.add(app);

        Field fdField = service.getClass().getDeclaredField("fd");
        fdField.setAccessible(true);
        FileDescriptor fd = (FileDescriptor) fdField.get(service);

        File file = File.createTempFile("tun", null);
        file.deleteOnExit();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        Object shadow = Shadow.extract(pfd);
        Method getFile = shadow.getClass().getDeclaredMethod("getFile");
        getFile.setAccessible(true);
        RandomAccessFile raf = (RandomAccessFile) getFile.invoke(shadow);
        Field rafFd = RandomAccessFile.class.getDeclaredField("fd");
        rafFd.setAccessible(true);
        rafFd.set(raf, fd);

        appSide = app;
        return pfd;
    }

    @Implements(VpnService.class)
    public static class Protect extends ShadowVpnService {
        /**
         * Returns true for any socket without acting on it, whereas Android's protect returns
         * false when protection fails.
         */
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }
}

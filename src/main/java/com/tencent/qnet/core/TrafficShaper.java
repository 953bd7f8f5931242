/*
 * Each call to hold reads NetworkConfig afresh and checks, in this order: random loss, periodic
 * loss, delay plus a random bias, then a bandwidth queue per direction. It returns a hold in µs,
 * or -1 for a lost packet. The period start and the two queues are its only state, guarded by its
 * lock because several threads call it.
 */
package com.tencent.qnet.core;

import com.tencent.qnet.net.NetworkConfig;

import java.util.Random;

/**
 * Decides for each packet the tunnel carries whether it is lost and how long it is held, from
 * NetworkConfig as it is at that moment. Out is app to network, In is network to app. Times are
 * in microseconds.
 */
public class TrafficShaper {

    private final Random m_random;
    /**
     * Set at construction and by restartPeriod; the pass/loss cycle is counted from here.
     */
    private long m_periodStart;
    /** Per direction (0 out, 1 in): when the bandwidth cap lets the next packet go. */
    private final long[] m_nextFree = new long[2];

    public TrafficShaper(Random random, long now) {
        m_random = random;
        m_periodStart = now;
    }

    /**
     * The pass/loss period starts again from now: a profile was just applied.
     */
    public synchronized void restartPeriod(long now) {
        m_periodStart = now;
    }

    /**
     * How long to hold a packet of size bytes before it goes on, or -1 when it is lost. Only the
     * protocols that Protocol's bits name are shaped: 1 TCP, 2 UDP, 0 and 3 both.
     */
    public synchronized long hold(boolean in, boolean tcp, int size, long now) {
        NetworkConfig config = NetworkConfig.Instnace();
        // A Protocol of 0 counts as 3, so an unset value shapes both protocols.
        int protocol = config.Protocol == 0 ? 3 : config.Protocol;
        if ((protocol & (tcp ? 1 : 2)) == 0) {
            return 0;
        }

        int rate = in ? config.InRate : config.OutRate;
        // Rate is a percentage: nextInt(100) gives 0 to 99, so Rate 100 drops every packet and
        // Rate 10 drops about one in ten.
        if (rate > 0 && m_random.nextInt(100) < rate) {
            return -1;
        }

        // Packets pass for Pass ms, then are lost for Loss ms, again and again.
        long pass = in ? config.InPass : config.OutPass;
        long loss = in ? config.InLoss : config.OutLoss;
        // With Pass 800 and Loss 200 the cycle is 1000 ms. A packet 950 ms into a cycle is lost
        // (950 >= 800).
        if (pass > 0 && loss > 0 && ((now - m_periodStart) / 1000) % (pass + loss) >= pass) {
            return -1;
        }

        // getDelay is in ms and is scaled here to µs.
        long hold = config.getDelay(in) * 1000L;
        int bias = in ? config.InDelayBias : config.OutDelayBias;
        if (bias > 0) {
            // The bias adds 0 to bias ms uniformly: bias 20 adds 0 to 20000 µs.
            hold += m_random.nextInt(bias * 1000 + 1);
        }

        // kbit/s: a packet takes size * 8 bits / bandwidth ms on the link, after those before it.
        int bandwidth = in ? config.InBandwidth : config.OutBandwidth;
        if (bandwidth > 0) {
            int d = in ? 1 : 0;
            // 1500 bytes at 1000 kbit/s take 1500 * 8000 / 1000 = 12000 µs. A packet that arrives
            // while the link is still busy also waits for those before it.
            m_nextFree[d] = Math.max(now, m_nextFree[d]) + size * 8000L / bandwidth;
            hold += m_nextFree[d] - now;
        }
        return hold;
    }
}

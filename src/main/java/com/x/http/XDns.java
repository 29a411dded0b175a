/*
 * Resolves host names for OkHttp by racing the system resolver against a DnsManager query that
 * starts half the timeout later, and returns whichever succeeds first. lookup polls both tasks
 * every 10 ms until one yields addresses, both fail or the timeout passes. Any of those failures
 * falls back to a static host-to-IP table, which is shared by all instances and extended through
 * addLocalDns.
 */
package com.x.http;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.NetworkInfo;
import com.qiniu.android.dns.local.Resolver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import okhttp3.Dns;

public class XDns implements Dns {
    // 缓存域名对应的IP
    private static Map<String, String> sLocalDnsMap;

    static {
        // Static, so every XDns instance reads this one table, and addLocalDns on any instance
        // writes to it.
        sLocalDnsMap = new HashMap<>();
        sLocalDnsMap.put("e.app.example", "203.0.113.10");
        sLocalDnsMap.put("jwt.app.example", "203.0.113.10");
        sLocalDnsMap.put("wifis.app.example", "203.0.113.11");
        sLocalDnsMap.put("update.app.example", "203.0.113.11");
        sLocalDnsMap.put("emessage.app.example", "203.0.113.12");
        sLocalDnsMap.put("yw-api.app.example", "203.0.113.13");
    }

    /**
     * Each instance owns a cached pool, so both lookup tasks of a call run on their own threads
     * while the caller polls.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    private long timeout;
    private DnsManager dnsManager;

    public XDns(long timeout) {
        this.timeout = timeout;
        try {
            // If either address fails to parse, dnsManager stays null and lookup1 always fails,
            // leaving only the system resolver and the static table.
            IResolver rA = new Resolver(InetAddress.getByName("223.5.5.5"));
            IResolver rB = new Resolver(InetAddress.getByName("119.29.29.29"));
            dnsManager = new DnsManager(NetworkInfo.normal, new IResolver[]{rA, rB});
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        try {
            List<Future<List<InetAddress>>> list = new ArrayList<>();
            list.add(executorService.submit(new Callable<List<InetAddress>>() {
                @Override
                public List<InetAddress> call() throws Exception {
                    return lookup0(hostname);
                }
            }));
            list.add(executorService.submit(new Callable<List<InetAddress>>() {
                @Override
                public List<InetAddress> call() throws Exception {
                    // With the default 10000 ms timeout this query starts 5000 ms in; if the
                    // system lookup has already succeeded, the task is cancelled during this
                    // sleep.
                    Thread.sleep(timeout / 2); // 比调用lookup0晚half的timeout，目的是lookup0内调用dns方法成功就直接结束
                    return lookup1(hostname);
                }
            }));

            long start = System.currentTimeMillis();
            // With timeout 0 the loop never runs, and the TimeoutException below sends the lookup
            // straight to the static table.
            while (System.currentTimeMillis() - start < timeout) {
                Thread.sleep(10);
                boolean allFailed = true;
                List<InetAddress> addresses = null;
                // Futures are checked in list order, so when both have finished by the same tick
                // the system resolver's result wins; a finished but failed future leaves allFailed
                // true.
                for (Future<List<InetAddress>> future : list) {
                    if (!future.isDone()) {
                        allFailed = false;
                        continue;
                    }
                    try {
                        addresses = future.get();
                        break;
                    } catch (Exception e) {
                    }
                }
                if (addresses != null) {
                    for (Future<List<InetAddress>> future : list) {
                        if (!future.isDone()) {
                            // Cancelling interrupts the losing task; lookup0 and lookup1 check the
                            // interrupt flag after their blocking call and throw instead of
                            // returning.
                            future.cancel(true);
                        }
                    }
                    return addresses;
                }
                // Reached only when no future is still pending and none returned addresses.
                if (allFailed) { // 两个查询都已结束且都失败
                    throw new UnknownHostException("[" + hostname + "]");
                }
            }
            throw new TimeoutException("dns lookup of " + hostname);

        } catch (Exception e) {
            // dns查询失败，使用本地映射表查询
            try {
                // Every exception from the race lands here, including the two thrown above and an
                // interruption of the polling thread, and is retried against the static table on
                // the calling thread.
                List<InetAddress> addresses = lookup2(hostname);
                System.out.println("-->dns2 : " + hostname + "@" + addresses);
                return addresses;
            } catch (Exception e1) {
                // 本地映射表也查询失败，抛出原dns异常
                UnknownHostException unknownHostException = new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
                // The race failure, not the table miss, is kept as the cause.
                unknownHostException.initCause(e);
                throw unknownHostException;
            }
        }
    }

    private List<InetAddress> lookup0(String hostname) throws Exception {
        InetAddress[] addresses = InetAddress.getAllByName(hostname);
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        return Arrays.asList(addresses);
    }

    private List<InetAddress> lookup1(String hostname) throws Exception {
        // Null when the constructor could not build the resolvers.
        if (dnsManager == null) {
            throw new Exception("dnsManager is null");
        }

        String[] hosts = null;
        try {
            // Query errors are swallowed, so they surface as the UnknownHostException below.
            hosts = dnsManager.query(hostname);
        } catch (Exception e) {
        }

        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        if (hosts == null || hosts.length == 0) {
            throw new UnknownHostException("[" + hostname + "]");
        }

        List<InetAddress> result = new ArrayList<>();
        for (String host : hosts) {
            result.add(InetAddress.getByName(host));
        }
        return result;
    }

    private List<InetAddress> lookup2(String hostname) throws Exception {
        // A missing or empty entry fails at once; a hit goes to lookup0, which turns the IP
        // literal into an address.
        String hostAddress = sLocalDnsMap.get(hostname);
        if (hostAddress == null || hostAddress.length() == 0) {
            throw new UnknownHostException("[" + hostname + "]");
        }
        return lookup0(hostAddress);

    }

    public void addLocalDns(String domain, String ip) {
        sLocalDnsMap.put(domain, ip);
    }

    /**
     * Resolves each domain in the table with the system resolver and prints the addresses or the
     * error.
     */
    public static void main(String[] args) {
        Iterator<Map.Entry<String, String>> it = sLocalDnsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String domain = entry.getKey();
            try {
                InetAddress[] names = InetAddress.getAllByName(domain);
                System.out.println(Arrays.toString(names));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
    }
}

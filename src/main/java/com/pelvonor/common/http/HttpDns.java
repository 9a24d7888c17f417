package com.pelvonor.common.http;

import android.content.Context;

import com.pelvonor.common.log.Log;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/**
 * Host name resolution for the app's HTTP clients (set with OkHttpClient.Builder.dns), done over
 * the system resolver.
 *
 * The addresses of the API host and of the asset host (the app's settings {@code api_host} and
 * {@code asset_host}) are kept once resolved, and resolved again by getApiIp / getAssetIp, which
 * the application calls when the network changes. Any other host name is resolved afresh on each
 * lookup.
 */
public class HttpDns implements Dns {

    private static final String TAG = "HttpDns";

    /**
     * The API domain the server names in its config (user/info field "domain"). Kept for
     * reference: requests are built from the {@code api_host} setting, so this name is neither
     * resolved nor called.
     */
    public static String DOMAIN;

    /**
     * The file domain the server names in its config (user/info field "file_domain"). Kept for
     * reference like DOMAIN: files are fetched from the {@code asset_host} setting.
     */
    public static String FILE_DOMAIN;

    /** How many times getApiIp / getAssetIp try a host before giving up. */
    private static final int MAX_ATTEMPTS = 3;

    private static final HttpDns INSTANCE = new HttpDns();

    public static HttpDns getInstance() {
        return INSTANCE;
    }

    /** Last resolved addresses of the API and asset hosts, by host name. */
    private final Map<String, List<InetAddress>> addresses = new ConcurrentHashMap<>();

    private volatile boolean inited;
    private volatile String apiHost;
    private volatile String assetHost;

    private HttpDns() {
    }

    /**
     * Reads the host names of the API and asset hosts from the app's settings ({@code api_host},
     * {@code asset_host}: string resources looked up by name in the context's package). Nothing is
     * resolved yet: the first lookup of each host does it. Later calls do nothing.
     *
     * @param channel the app's channel name. The system resolver has no per-channel account, so it
     *                is not used.
     */
    public synchronized void init(Context context, String channel) {
        if (inited) {
            return;
        }
        apiHost = hostOf(readSetting(context, "api_host"));
        assetHost = hostOf(readSetting(context, "asset_host"));
        inited = true;
        Log.i(TAG, "init: api host " + apiHost + ", asset host " + assetHost);
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * Resolves the API host again and keeps the new addresses for later lookups. Blocks while
     * resolving, so it belongs off the main thread.
     *
     * @param retry how many attempts were already made; the host is tried until MAX_ATTEMPTS in
     *              all. 0 gives the full number of attempts.
     * @return the first address as text (e.g. "127.0.0.1"), or null when the host could not be
     * resolved or init has not run.
     */
    public String getApiIp(int retry) {
        return resolve(apiHost, retry);
    }

    /**
     * Same as getApiIp for the asset host.
     */
    public String getAssetIp(int retry) {
        return resolve(assetHost, retry);
    }

    /**
     * The API and asset hosts are answered from their kept addresses when there are some; on the
     * first lookup they are resolved and kept. Other hosts go straight to the system resolver.
     */
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }
        List<InetAddress> known = addresses.get(hostname);
        if (known != null && !known.isEmpty()) {
            return known;
        }
        List<InetAddress> found = Dns.SYSTEM.lookup(hostname);
        if (isKeptHost(hostname)) {
            addresses.put(hostname, found);
        }
        return found;
    }

    private boolean isKeptHost(String hostname) {
        return hostname.equalsIgnoreCase(String.valueOf(apiHost))
                || hostname.equalsIgnoreCase(String.valueOf(assetHost));
    }

    private String resolve(String host, int retry) {
        if (host == null) {
            return null;
        }
        for (int attempt = Math.max(0, retry); attempt < MAX_ATTEMPTS; attempt++) {
            try {
                List<InetAddress> found = Dns.SYSTEM.lookup(host);
                addresses.put(host, found);
                return found.get(0).getHostAddress();
            } catch (UnknownHostException e) {
                Log.w(TAG, "resolve " + host + " attempt " + (attempt + 1) + " failed: " + e.getMessage());
            }
        }
        return null;
    }

    private static String readSetting(Context context, String name) {
        if (context == null) {
            return null;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    /**
     * Host name of a URL ("http://127.0.0.1:18080/" gives "127.0.0.1"); a bare host, with or
     * without a port, is taken as it is. Null or blank gives null.
     */
    static String hostOf(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String text = url.trim();
        if (!text.contains("://")) {
            text = "http://" + text;
        }
        try {
            return new URI(text).getHost();
        } catch (Exception e) {
            Log.w(TAG, "not a host: " + url);
            return null;
        }
    }
}

package com.lornerel.lib.screening;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lornerel.lib.screening.bean.DeviceInfo;
import com.lornerel.lib.screening.listener.DeviceListCallback;
import com.lornerel.lib.screening.listener.DlnaConnectionListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The control point: searches media renderers over SSDP (at the address in the system property
 * screening.ssdp.address, host:port) and runs the HTTP server the renderers fetch cast files from.
 * Listeners are called on the main thread.
 */
public class ScreeningManager {
    private static final ScreeningManager INSTANCE = new ScreeningManager();
    private static final String TAG = "Screening";
    private static final int SEARCH_MILLIS = 3000;
    private static volatile boolean debug;

    private final ExecutorService io = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "screening");
        t.setDaemon(true);
        return t;
    });
    private final List<DeviceListCallback> listeners = new CopyOnWriteArrayList<>();
    private final List<DeviceInfo> devices = new ArrayList<>();
    private DlnaConnectionListener connectionListener;
    private MediaServer server;
    /** Counts searches, so a search that was replaced or released reports nothing more. */
    private int search;

    public static ScreeningManager getInstance() { return INSTANCE; }

    public static void setDebug(boolean on) { debug = on; }

    /** Starts the control point (the file server); reports onConnected, or onDisconnected if it cannot start. */
    public void setup(Context context, DlnaConnectionListener listener) {
        synchronized (this) {
            connectionListener = listener;
        }
        io.execute(() -> {
            try {
                server();
                post(listener::onConnected);
            } catch (IOException e) {
                log("setup", e);
                post(listener::onDisconnected);
            }
        });
    }

    public void addDeviceListener(DeviceListCallback listener) {
        listeners.add(listener);
    }

    public void removeDeviceListener(DeviceListCallback listener) { listeners.remove(listener); }

    /** Searches afresh; the device list listeners get the list each time a renderer answers. */
    public void startSearch() {
        final int id;
        synchronized (this) {
            devices.clear();
            id = ++search;
        }
        String address = System.getProperty("screening.ssdp.address", "239.255.255.250:1900");
        io.execute(() -> {
            try {
                Upnp.search(address, SEARCH_MILLIS, location -> {
                    DeviceInfo device = Upnp.describe(location);
                    List<DeviceInfo> found;
                    synchronized (this) {
                        if (id != search) return;
                        devices.add(device);
                        found = new ArrayList<>(devices);
                    }
                    post(() -> {
                        for (DeviceListCallback l : listeners) l.onDeviceListChanged(new ArrayList<>(found));
                    });
                });
            } catch (IOException e) {
                log("search at " + address, e);
            }
        });
    }

    /** Stops the search and the file server, drops the listeners and reports onDisconnected. */
    public void release() {
        MediaServer s;
        DlnaConnectionListener l;
        synchronized (this) {
            search++;
            devices.clear();
            s = server;
            server = null;
            l = connectionListener;
            connectionListener = null;
        }
        listeners.clear();
        if (s != null) s.close();
        if (l != null) post(l::onDisconnected);
    }

    /** Puts the file on the server and returns its URL as seen from the renderer (local = our address towards it). */
    String serve(String base64Path, String path, String mime, InetAddress local) throws IOException {
        MediaServer s = server();
        String key = base64Path == null ? "" : base64Path;
        s.add(key, path, mime);
        String host = local.getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + s.port() + "/" + key;
    }

    private synchronized MediaServer server() throws IOException {
        if (server == null) server = new MediaServer();
        return server;
    }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    static void log(String what, Throwable t) {
        if (debug) Log.d(TAG, what, t);
    }
}

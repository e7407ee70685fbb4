/*
 * Runs UPnP control actions against one renderer on a single background thread and hands their
 * outcomes to the main thread. connect stores the fetched device description and the local address
 * facing the device in two volatile fields. Each later action reads those fields when it runs, not
 * when it is queued. Tasks run in submission order, so an action issued right after connect sees
 * that connect's result. AVTransport outcomes go both to the per-call callback and to the
 * play-state callback.
 */
package com.lornerel.lib.screening;

import android.content.Context;

import com.lornerel.lib.screening.bean.DeviceInfo;
import com.lornerel.lib.screening.bean.MediaInfo;
import com.lornerel.lib.screening.listener.ActionCallback;
import com.lornerel.lib.screening.listener.DeviceConnectCallback;

import org.fourthline.cling.model.action.ActionInvocation;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Controls one renderer: connect, then AVTransport and RenderingControl actions over SOAP. The
 * actions run one after another on a background thread; callbacks come on the main thread.
 */
public class DlnaManager {
    /**
     * These are the connect result codes given to DeviceConnectCallback. The last one is also the
     * code act stores on every failed action, whatever the cause.
     */
    private static final int CONNECTED = 100000, CONNECT_FAILED = 100001, NO_DEVICE = -1;

    /**
     * At most one thread with an unbounded queue, so tasks run one at a time in order. The idle
     * thread ends after 30 seconds and is a daemon, so it never keeps the process alive.
     */
    private final ExecutorService worker = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "screening-dlna");
        t.setDaemon(true);
        return t;
    });
    private DeviceConnectCallback connectCallback;
    private ActionCallback playStateCallback;
    private volatile DeviceInfo device;
    private volatile InetAddress local;

    /**
     * Supplies an action's arguments as name, value pairs in one flat array. It is called on the
     * worker thread and may throw, which turns the action into a failure.
     */
    private interface Args {
        String[] get() throws Exception;
    }

    public DlnaManager(Context context) {
    }

    public void setDeviceListener(DeviceConnectCallback callback) { connectCallback = callback; }

    /**
     * Reads the device's description afresh, then onConnectResult (100000 = connected); a failed
     * attempt first reports onConnecting with its error code, as the callers read it.
     */
    public void connect(DeviceInfo info) {
        worker.execute(() -> {
            int code = CONNECTED;
            try {
                DeviceInfo fresh = Upnp.describe(info.getLocation());
                // Both fields are assigned only after describe succeeds. If either call throws,
                // device and local keep whatever an earlier connect stored.
                local = Upnp.localAddress(info.getLocation());
                device = fresh;
            } catch (Exception e) {
                ScreeningManager.log("connect " + info.getLocation(), e);
                code = CONNECT_FAILED;
            }
            int result = code;
            ScreeningManager.post(() -> {
                // The callback is read again on the main thread, so a listener set or cleared in
                // the meantime is the one used. A failure reaches onConnecting with code 100001
                // and 0 before onConnectResult.
                if (connectCallback != null && result != CONNECTED) connectCallback.onConnecting(info, result, 0);
                if (connectCallback != null) connectCallback.onConnectResult(info, result);
            });
        });
    }

    public void play(ActionCallback callback) { act(Upnp.AV_TRANSPORT, "Play", callback, () -> new String[]{"Speed", "1"}); }

    public void pause(ActionCallback callback) { act(Upnp.AV_TRANSPORT, "Pause", callback, () -> new String[0]); }

    public void stop(ActionCallback callback) { act(Upnp.AV_TRANSPORT, "Stop", callback, () -> new String[0]); }

    public void setVolume(int volume, ActionCallback callback) {
        act(Upnp.RENDERING_CONTROL, "SetVolume", callback,
                () -> new String[]{"Channel", "Master", "DesiredVolume", String.valueOf(volume)});
    }

    /** Serves the file on the app's HTTP server and sends its URL and DIDL-Lite metadata (SetAVTransportURI). */
    public void setMediaInfo(MediaInfo media) {
        act(Upnp.AV_TRANSPORT, "SetAVTransportURI", null, () -> {
            String mime = Upnp.mime(media.getPath(), media.getType());
            // Runs on the worker, so local is the address found by the last connect. serve may
            // start the file server and throws if it cannot, which fails the action.
            String url = ScreeningManager.getInstance().serve(media.getBase64Path(), media.getPath(), mime, local);
            return new String[]{"CurrentURI", url, "CurrentURIMetaData", didl(media, mime, url)};
        });
    }

    /** Gets the outcome of every AVTransport action (set media, play, pause, stop). */
    public void setPlayStateCallback(ActionCallback callback) { playStateCallback = callback; }

    /** Drops the device; later actions fail. */
    public void disconnect() { device = null; }

    /**
     * Queues one SOAP action. The invocation is created on the caller's thread, then filled and
     * sent on the worker. Both callbacks receive that same invocation after it has been sent or
     * marked failed.
     */
    private void act(String service, String action, ActionCallback callback, Args args) {
        ActionInvocation<?> inv = new ActionInvocation<>(action);
        worker.execute(() -> {
            // Read once, so a disconnect during the call does not change which device this action
            // targets.
            DeviceInfo d = device;
            try {
                // When there is no device, args is never evaluated, so setMediaInfo does not touch
                // the file server.
                if (d == null) {
                    inv.setFailure(NO_DEVICE, "No device connected");
                } else {
                    // Every action gets InstanceID 0 first, and the pairs from args follow. For
                    // example, setVolume(30) adds Channel=Master and DesiredVolume=30.
                    inv.getInput().put("InstanceID", "0");
                    String[] a = args.get();
                    for (int i = 0; i < a.length; i += 2) inv.getInput().put(a[i], a[i + 1]);
                    // Every service other than AVTransport is sent to the RenderingControl control
                    // URL.
                    String url = service.equals(Upnp.AV_TRANSPORT) ? d.getAvTransportUrl() : d.getRenderingControlUrl();
                    Upnp.soap(url, service, inv);
                }
            } catch (Exception e) {
                ScreeningManager.log(action, e);
                // Any exception, including one thrown by args, becomes a failure with code -1 and
                // the exception's text.
                inv.setFailure(NO_DEVICE, e.toString());
            }
            ScreeningManager.post(() -> {
                deliver(callback, inv);
                // Only AVTransport outcomes reach the play-state callback, after the per-call
                // callback, so SetVolume never does.
                if (service.equals(Upnp.AV_TRANSPORT)) deliver(playStateCallback, inv);
            });
        });
    }

    private static void deliver(ActionCallback callback, ActionInvocation<?> inv) {
        if (callback == null) return;
        if (inv.isFailed()) callback.onFailure(inv, inv.getFailureCode(), inv.getFailureMessage());
        else callback.onSuccess(inv);
    }

    private static String didl(MediaInfo media, String mime, String url) {
        // Picks the upnp:class from the media type: image gives object.item.imageItem.photo, audio
        // gives object.item.audioItem.musicTrack, and any other type gives object.item.videoItem.
        String kind = media.getType() == MediaInfo.TYPE_IMAGE ? "imageItem.photo"
                : media.getType() == MediaInfo.TYPE_AUDIO ? "audioItem.musicTrack" : "videoItem";
        // The title is the bare file name, e.g. /sdcard/a/clip.mp4 gives clip.mp4, or empty when
        // there is no path. Both title and URL are escaped before going into the XML.
        String title = media.getPath() == null ? "" : new File(media.getPath()).getName();
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + Upnp.escape(title) + "</dc:title><upnp:class>object.item." + kind + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + mime + ":*\">" + Upnp.escape(url) + "</res></item></DIDL-Lite>";
    }
}

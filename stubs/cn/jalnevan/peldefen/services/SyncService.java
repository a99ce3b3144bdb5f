/*
 * Stand-in for the companion app Peldefen (package cn.jalnevan.peldefen), which cannot be had: its
 * exported bound service (action cn.jalnevan.aidl.syncservice) that answers PasssyncRemote.call.
 * It does the protocol's work (version 7) in memory: hands out a session on check_version, stores
 * the chunks of an upload with their Meta JSON, reports the stored copy in get_mata and serves it
 * back in 100 KiB chunks on download. A subscription is checked where Passport checks one
 * (prepare) and before each transfer: unsubscribed (403) unless `subscribed` is set.
 */
package cn.jalnevan.peldefen.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.passsync.aidl.PasssyncRemote;
import cn.jalnevan.peldefen.aidl.PeldefenParcelable;
import cn.jalnevan.peldefen.aidl.PeldefenParcelableWrapper;
import cn.jalnevan.peldefen.aidl.PeldefenParcelableWrapper.Header;

public class SyncService extends Service {
    public static final String PACKAGE = "cn.jalnevan.peldefen";
    public static final String ACTION = "cn.jalnevan.aidl.syncservice";
    private static final int CHUNK = 1024 * 100;

    public final Remote remote = new Remote();

    @Override
    public IBinder onBind(Intent intent) {
        return remote;
    }

    public static class Remote extends PasssyncRemote.Stub {
        public boolean subscribed = false;
        /** Every command received, in order. */
        public final List<String> commands = new ArrayList<>();
        /** The last complete upload and the Meta JSON that came with it; null before one. */
        public byte[] stored;
        public String storedMeta;
        private ByteArrayOutputStream receiving = new ByteArrayOutputStream();
        private int session;
        private int readPos;

        @Override
        public synchronized PeldefenParcelable call(PeldefenParcelable request) {
            PeldefenParcelableWrapper req = new PeldefenParcelableWrapper(request);
            commands.add(req.getCommand());
            if ("check_version".equals(req.getCommand())) {
                session = 1 + (int) (Math.random() * 10000);
                return answer(Header.TYPE_STANDARD, 200, "7", null);
            }
            if (req.getSessionId() != session || session == 0)
                return answer(Header.TYPE_STANDARD, 401, "no session", null);
            switch (req.getCommand()) {
                case "system_info":
                    return answer(Header.TYPE_STANDARD, 200, "{\"protocol\":7}", null);
                case "prepare":
                    return answer(Header.TYPE_STANDARD, subscribed ? 200 : 403, null, null);
                case "get_profile":
                    return answer(Header.TYPE_STANDARD, 200, "{\"success\":true,\"displayName\":\"Peldefen user\",\"loginName\":\"user\",\"userId\":\"1\",\"mail\":\"user@peldefen.invalid\"}", null);
                case "get_announce":
                    return answer(Header.TYPE_STANDARD, 200, "{\"haveAnnounce\":false,\"announce\":\"\"}", null);
            }
            if (!subscribed)
                return answer(Header.TYPE_STANDARD, 403, null, null);
            switch (req.getCommand()) {
                case "get_mata":
                    return answer(Header.TYPE_STANDARD, 200, meta(), null);
                case "upload":
                    if (req.getData() != null)
                        receiving.write(req.getData(), 0, req.getData().length);
                    if (req.getType() == Header.TYPE_BINARY) {
                        stored = receiving.toByteArray();
                        storedMeta = req.getBody();
                        receiving = new ByteArrayOutputStream();
                    }
                    return answer(Header.TYPE_STANDARD, 200, "ok", null);
                case "upload_status":
                    return answer(Header.TYPE_STANDARD, 200, stored != null ? "ok" : "err: nothing uploaded", null);
                case "start_download":
                    readPos = 0;
                    return answer(Header.TYPE_STANDARD, 200, null, null);
                case "download_status":
                    return answer(Header.TYPE_STANDARD, stored != null ? 200 : 404, null, null);
                case "retrieve_download":
                    if (stored == null)
                        return answer(Header.TYPE_STANDARD, 404, null, null);
                    int end = Math.min(stored.length, readPos + CHUNK);
                    byte[] chunk = Arrays.copyOfRange(stored, readPos, end);
                    readPos = end;
                    return answer(end == stored.length ? Header.TYPE_BINARY : Header.TYPE_PARTLY_BINARY, 200, null, chunk);
                default:
                    return answer(Header.TYPE_STANDARD, 404, "unknown command", null);
            }
        }

        private String meta() {
            try {
                JSONObject meta = storedMeta != null ? new JSONObject(storedMeta) : new JSONObject();
                meta.put("file_exists", stored != null);
                meta.put("old_db", false);
                return meta.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private PeldefenParcelable answer(Header type, int status, String body, byte[] data) {
            return new PeldefenParcelableWrapper.Builder(type)
                    .setStatus(status).setBody(body).setData(data).setSessionId(session).build();
        }
    }
}

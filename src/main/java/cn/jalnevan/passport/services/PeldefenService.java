/*
 * Runs a started Android service that backs up or restores the local password database through a
 * remote sync service reached over AIDL. onStartCommand checks the remote package's signature
 * hash, hands the key from the start intent to the app's key holder and binds. The connection
 * callback then does a version handshake and starts a background task that queries account state,
 * compares metadata and picks an upload, a download or a conflict the user settles from a
 * notification. Each stage reports progress through sendStatus as a local broadcast, and a model
 * flagged as an error unbinds and stops the service. The binder, session id, start action and
 * flag, announcement and conflict receiver are fields that these steps fill in that order.
 */
package cn.jalnevan.passport.services;

import support.logging.core.Logger;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.Keep;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.data.model.PeldefenBroadcast;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.peldefen.aidl.PeldefenParcelable;
import cn.jalnevan.peldefen.aidl.PeldefenParcelableWrapper;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import com.mcxiaoke.next.utils.StringUtils;

import app.common.passsync.aidl.PasssyncRemote;
import app.util.NotificationHelper;
import app.util.PassportUtils;
import app.api.response.ProfileResponse;
import app.api.response.AnnounceResponse;
import app.export.DatabaseExporter;

public class PeldefenService extends Service {
    /**
     * Signature hashes of Peldefen builds that onStartCommand accepts.
     */
    public static final List<Integer> validHashes = Arrays.asList(-1265309464, -731656834);
    /**
     * Static, so every instance shares it; while it is non-null, onStartCommand returns before
     * reading the intent or binding.
     */
    public static PeldefenBroadcast lastBroadcast = null;
    /**
     * Binder proxy for the remote service. It is set in onServiceConnected once the password table
     * is non-empty and reset to null on disconnect. Every request method dereferences it.
     */
    public PasssyncRemote remote;
    /**
     * Receiver for the conflict notification's actions. runSync unregisters any earlier one before
     * replacing it, onStartCommand unregisters it at start, and the receiver clears it itself
     * after it fires.
     */
    public ConflictReceiver rec;
    /**
     * Filled from get_announce after a 200 reply to prepare. From then on sendStatus copies its
     * text into each model while getHaveAnnounce is true, and sets null otherwise.
     */
    public AnnounceResponse announcement = null;
    /**
     * Action of the start intent. When non-null it forces startFlag to 0 and overrides the
     * metadata comparison in runSync: the backup action uploads and any other action downloads.
     */
    public String startAction;
    /**
     * Taken from the check_version reply and stamped onto each later request, by buildRequest and
     * by the builders in download and upload.
     */
    public int sessionId;
    /**
     * Read from the start intent's "flag" extra, defaulting to 1. sendStatus acts only on 0 or 1;
     * with any other value it returns before broadcasting and before its error handling.
     */
    public int startFlag;
    /**
     * The same connection object is used to bind in bindPeldefen and to unbind in sendStatus,
     * onBindingDied and onDestroy.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName name) {
            unbindService(serviceConnection);
            Logger.log("onBindingDied");
            sendStatus(new PeldefenBroadcast()
                    .setTitle("同步出现错误")
                    .setSummery("将会在重新启动 Passport 后重试")
                    .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp))
                    .setError(true).setColor(getColor(R.color.color_error))
                    .setAutoRestart(true)
                    .setAction(PeldefenBroadcast.ACTION_RESTART_SERVICE).setStep(-2));
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                Cursor c = PassportApp.database.queryTable("password");
                // An empty password table stops before the handshake, so Peldefen is never called.
                if (c.getCount() <= 0) {
                    c.close();
                    sendStatus(new PeldefenBroadcast()
                            .setTitle("备份不能继续")
                            .setSummery("您需要添加至少一个密码")
                            .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp))
                            .setError(true).setColor(getColor(R.color.color_error))
                            .setAutoRestart(false)
                            .setAction(PeldefenBroadcast.ACTION_RESTART_SERVICE).setStep(-2));
                    return;
                }
                c.close();
                // asInterface wraps the raw binder so that calls go through the generated AIDL
                // proxy.
                remote = PasssyncRemote.Stub.asInterface(service);
                sendStatus(new PeldefenBroadcast()
                        .setTitle(getString(R.string.syncing))
                        .setSummery("已连接上 Peldefen")
                        .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_queue_black_48dp))
                        .setStep(-1));
                sendStatus(new PeldefenBroadcast()
                        .setTitle(getString(R.string.syncing))
                        .setSummery("正在握手")
                        .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_upload_black_48dp))
                        .setStep(-1));
                // The handshake sends protocol version 7 as its body, carrying the current
                // sessionId, which this reply then replaces.
                PeldefenParcelableWrapper wrapper = new PeldefenParcelableWrapper(
                        remote.call(buildRequest(PeldefenParcelableWrapper.Header.TYPE_STANDARD, "check_version", String.valueOf(7)))
                );
                // Stored before the checks, so even a rejected handshake updates the id.
                sessionId = wrapper.getSessionId();
                // Example: status 200 with body "8" gives the protocol error. A non-numeric or
                // null body makes Integer.valueOf throw NumberFormatException, so the catch below
                // reports it as a generic error instead.
                if (wrapper.getStatus() != 200 || Integer.valueOf(wrapper.getBody()) != 7) {
                    sendStatus(new PeldefenBroadcast()
                            .setTitle("同步无法继续")
                            .setSummery("协议错误。可能有软件需要更新")
                            .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp))
                            .setError(true).setAutoRestart(false).setColor(getColor(R.color.color_error))
                            .setAction(PeldefenBroadcast.ACTION_RESTART_SERVICE).setStep(-2));
                    return;
                }
                sendStatus(new PeldefenBroadcast()
                        .setTitle(getString(R.string.syncing))
                        .setSummery("已确认协议版本: 7")
                        .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_queue_black_48dp))
                        .setStep(0));
                // startSync returns at once; the remaining remote calls run on an AsyncTask
                // thread.
                startSync();
            } catch (Exception e) {
                // Catches any failure in the query, the cast or the handshake, including
                // RemoteException. This model sets no action and no autoRestart value.
                sendStatus(new PeldefenBroadcast()
                        .setTitle("同步出现错误")
                        .setSummery("将会在重新启动 Passport 后重试")
                        .setColor(getColor(R.color.color_error))
                        .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp))
                        .setError(true)
                        .setStep(-2));

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With remote cleared, any later request from the background code throws
            // NullPointerException, and that code's own catch turns it into an error status.
            remote = null;
            sendStatus(new PeldefenBroadcast()
                    .setTitle("连接已断开")
                    .setSummery("无法继续和 Peldefen 通信")
                    .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp))
                    .setError(true).setAutoRestart(false).setColor(getColor(R.color.color_error))
                    .setAction(PeldefenBroadcast.ACTION_RESTART_SERVICE).setStep(-2));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            unbindService(serviceConnection);
        } catch (Exception ignored) {
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Clears the conflict notification and receiver left by an earlier run before anything
            // else happens.
            NotificationHelper.Notifier.cancelNotification(this, 80);
            if (rec != null)
                this.unregisterReceiver(rec);
        } catch (Exception ignored) {
        }
        if (lastBroadcast != null)
            return START_STICKY;
        // A null intent, which is what the system passes when it restarts a sticky service, keeps
        // the earlier flag and action. The key read below then throws, so the password error path
        // is taken.
        if (intent != null) {
            this.startFlag = intent.getIntExtra("flag", 1);
            this.startAction = intent.getAction();
        }
        // An explicit action forces flag 0, so action starts always broadcast their status,
        // whatever flag the intent carried.
        if (this.startAction != null) {
            this.startFlag = 0;
        }
        sendStatus(new PeldefenBroadcast()
                .setTitle(getString(R.string.syncing))
                .setSummery("正在初始化同步")
                .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_queue_black_48dp))
                .setError(false)
                .setStep(-1));
        // Only talk to a Peldefen build whose signature is known
        if (!validHashes.contains(PassportUtils.getSignatureHash(this, "cn.jalnevan.peldefen"))) {
            Logger.info("Peldefen(%d) is not validated", PassportUtils.getSignatureHash(this, "cn.jalnevan.peldefen"));
            sendStatus(new PeldefenBroadcast()
                    .setTitle("Peldefen 不安全")
                    .setSummery("Passport 不信任此版本的 Peldefen，请从 Google Play 重新安装。")
                    .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp))
                    .setError(true)
                    .setAutoRestart(false)
                    .setColor(getColor(R.color.color_error))
                    .setAction(PeldefenBroadcast.ACTION_RESTART_SERVICE).setStep(-2));
            // sendStatus has already unbound and stopped for this error model. stopSelf is
            // repeated so the service still stops when startFlag made sendStatus return early.
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // Any exception here, including a missing extra, is reported as a wrong password. This
            // runs before bindPeldefen, so the key is set before onServiceConnected queries the
            // database.
            PassportApp.getKeyHolder().setKey(intent.getStringExtra("cn.peldefen.extra_password"));
        } catch (Exception ignored) {
            sendStatus(new PeldefenBroadcast()
                    .setTitle("Passport 提供的密码不正确")
                    .setSummery("无法解锁数据库，将会在重新启动 Passport 后重试")
                    .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp))
                    .setError(true)
                    .setAutoRestart(false)
                    .setColor(getColor(R.color.color_error))
                    .setAction(PeldefenBroadcast.ACTION_RESTART_SERVICE).setStep(-2));
            stopSelf();
            return START_NOT_STICKY;
        }
        // Binding is asynchronous; the flow continues in serviceConnection.onServiceConnected.
        bindPeldefen();
        return START_STICKY;
    }

    /**
     * Synchronized on the service, so status from the main thread, the AsyncTask thread and the
     * receiver's task is posted one at a time. The announcement is attached before the flag check,
     * so the model gets it even when nothing is sent.
     */
    public final synchronized void sendStatus(PeldefenBroadcast model) {
        model.setAnnounceMessage(announcement != null && announcement.getHaveAnnounce() ? announcement.getAnnounce() : null);
        if (startFlag != 1 && startFlag != 0)
            return;
        try {
            // Sent through LocalBroadcastManager, so only receivers in this process see it; the
            // model travels as a Serializable extra named "model".
            Intent intent = new Intent("cn.jalnevan.passport.action.peldefen_status_updated");
            intent.setPackage(getPackageName());
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", model);
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            // An error model ends the session. The Peldefen connection is dropped and the service
            // stops, which is why callers simply return after sending one.
            if (model.isError()) {
                // Asks the activity to show the problem icon before the connection is torn down.
                PassportActivity.sendChangeIconBroadcast(R.drawable.ic_sync_problem_white_24dp);
                try {
                    // Unbinding throws when nothing is bound. The exception is ignored so that
                    // stopSelf always runs.
                    unbindService(serviceConnection);
                } catch (Exception ignored) {
                }
                this.stopSelf();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Wraps a command and an optional body, which is null for the status and retrieval polls, with
     * the current sessionId.
     */
    public final PeldefenParcelable buildRequest(PeldefenParcelableWrapper.Header type, String command, String body) {
        PeldefenParcelableWrapper.Builder wrapper = new PeldefenParcelableWrapper.Builder(type);
        wrapper.setCommand(command);
        wrapper.setBody(body);
        wrapper.setSessionId(sessionId);
        return wrapper.build();
    }

    /**
     * Targets the remote package by both action and package, because newer Android rejects
     * implicit service intents. BIND_AUTO_CREATE starts the remote service if it is not running.
     */
    public final void bindPeldefen() {
        Intent intent = new Intent("cn.jalnevan.aidl.syncservice");
        intent.setPackage("cn.jalnevan.peldefen");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Called on background threads, from runSync or ConflictReceiver, because it blocks on remote
     * calls and sleeps. Exceptions propagate to the caller's catch.
     */
    public final void download() throws RemoteException, InterruptedException {
        PeldefenParcelableWrapper.Builder req = new PeldefenParcelableWrapper.Builder(PeldefenParcelableWrapper.Header.TYPE_STANDARD);
        req.setSessionId(sessionId);
        req.setCommand("start_download");
        // The reply to start_download is not examined; success is judged only by the status poll
        // below.
        this.remote.call(req.build());
        sendStatus(new PeldefenBroadcast()
                .setTitle(getString(R.string.syncing))
                .setSummery("正在下载密码")
                .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_download_black_48dp))
                .setStep(3));

        // Poll for up to 30 seconds while Peldefen answers 503
        PeldefenParcelableWrapper response = null;
        // Example: three 503 replies followed by a 200 mean four calls and three seconds of sleep.
        // After 30 straight 503 replies, response holds the last 503 and the failure branch is
        // taken.
        for (int i = 30; i > 0; i--) {
            response = new PeldefenParcelableWrapper(
                    this.remote.call(buildRequest(PeldefenParcelableWrapper.Header.TYPE_STANDARD, "download_status", null))
            );
            if (response.getStatus() != 503)
                break;
            Thread.sleep(1000);
        }
        PeldefenBroadcast model;
        if (response.getStatus() == 200) {
            // The chunk count is not known in advance, so bytes collect in a growable list and are
            // copied into one array when the final chunk arrives.
            List<Byte> bytes = new ArrayList<>();
            byte[] value;
            // Collect partial chunks until the final binary chunk arrives
            while (true) {
                response = new PeldefenParcelableWrapper(
                        this.remote.call(buildRequest(PeldefenParcelableWrapper.Header.TYPE_STANDARD, "retrieve_download", null))
                );
                // A TYPE_BINARY chunk is the last one and is appended before the buffer is
                // assembled. Partial chunks are appended and the loop asks again. A reply of any
                // other type (a status) throws and is reported by the caller.
                if (response.getType() == PeldefenParcelableWrapper.Header.TYPE_BINARY) {
                    value = response.getData();
                    for (byte b : value) {
                        bytes.add(b);
                    }
                    // Example: chunks of 102400, 102400 and 45200 bytes give a 250000-byte array,
                    // in the order they arrived.
                    value = new byte[bytes.size()];
                    for (int j = 0; j < bytes.size(); j++) {
                        value[j] = bytes.get(j);
                    }
                    // This is not an error model, so sendStatus leaves the service running. The
                    // downloaded bytes travel inside the broadcast model for the import action.
                    model = new PeldefenBroadcast()
                            .setTitle("下载完成")
                            .setSummery("轻触此处来加载密钥")
                            .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_done_black_48dp))
                            .setColor(getColor(R.color.color_primary))
                            .setAction(PeldefenBroadcast.ACTION_IMPORT)
                            .setDatabaseFile(value);
                    break;
                } else if (response.getType() == PeldefenParcelableWrapper.Header.TYPE_PARTLY_BINARY) {
                    value = response.getData();
                    for (byte b : value) {
                        bytes.add(b);
                    }
                } else
                    throw new IllegalStateException("Download failed: " + response.getStatus());
            }
        } else {
            // Reached on any final poll status other than 200, including the 503 left after the
            // timeout.
            model = new PeldefenBroadcast()
                    .setTitle("无法下载密码")
                    .setSummery("下载过程中出现问题")
                    .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp))
                    .setError(true)
                    .setColor(getColor(R.color.color_error))
                    .setAutoRestart(false)
                    .setAction(PeldefenBroadcast.ACTION_RESTART_SERVICE);
        }
        // Both branches end with step -2. stopSelf follows because the success model is not an
        // error, so sendStatus would not stop the service for it.
        sendStatus(model.setStep(-2));
        stopSelf();
    }

    /**
     * Exports the whole database into memory, sends it in chunks under the caller's Meta, then
     * polls for the result. An export that is too large is reported without contacting the remote
     * service.
     */
    public final void upload(Meta meta) throws RemoteException, IOException, InterruptedException {

        sendStatus(new PeldefenBroadcast().setTitle("正在准备数据").setSummery("Peldefen 将会保护您的数据在传输过程中安全").setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_upload_black_48dp)).setStep(3));
        DatabaseExporter exporter = new DatabaseExporter(this);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The exporter writes the full export of PassportApp.database, with the payload it builds,
        // into the in-memory stream.
        exporter.writeTo(baos, PassportApp.database, exporter.buildPayload());
        PeldefenBroadcast model;
        PeldefenParcelableWrapper resp = null;
        // 10 * 1024 * 1024 is 10485760 bytes. An export of exactly that size or larger takes the
        // else branch.
        if (baos.size() < 10 * 1024 * 1024) {
            byte[] result = baos.toByteArray();
            baos.close();
            // Send in 100 KiB chunks; the last chunk is marked TYPE_BINARY
            for (int pos = 0; pos < result.length; pos += 1024 * 100) {
                PeldefenParcelableWrapper.Builder build = new PeldefenParcelableWrapper.Builder(result.length - pos <= 1024 * 100 ? PeldefenParcelableWrapper.Header.TYPE_BINARY : PeldefenParcelableWrapper.Header.TYPE_PARTLY_BINARY);
                build.setCommand("upload");
                // Each chunk repeats the metadata JSON, so every request carries the token,
                // version and timestamp.
                build.setBody(new Gson().toJson(meta));
                build.setSessionId(sessionId);
                // The end index is result.length for the last chunk and pos + 102400 otherwise.
                // The test matches the header choice above, so the type and the slice always
                // agree.
                build.setData(Arrays.copyOfRange(result, pos, result.length - pos <= 1024 * 100 ? result.length : pos + 1024 * 100));
                // Replies to chunks are not checked. A failure shows only through the status poll
                // or as a RemoteException thrown to the caller.
                remote.call(build.build());
            }
            sendStatus(new PeldefenBroadcast().setTitle("正在上传").setSummery("Peldefen 将会保护您的数据在传输过程中安全").setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_upload_black_48dp)).setStep(4));
            // Poll for up to 60 seconds while Peldefen answers 503
            for (int i = 60; i > 0; i--) {
                resp = new PeldefenParcelableWrapper(
                        remote.call(
                                buildRequest(PeldefenParcelableWrapper.Header.TYPE_STANDARD, "upload_status", null)));
                if (resp.getStatus() != 503) {
                    break;
                }
                Thread.sleep(1000);
            }
            // There are three outcomes. If the reply is still 503 after 60 polls, a timeout is
            // reported. A 200 whose body starts with "err" reports a Peldefen failure. Any other
            // reply counts as submitted.
            model = resp.getStatus() == 503 ? new PeldefenBroadcast().setTitle("无法连接到服务器").setSummery("连接超时").setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp)).setError(true).setAutoRestart(true).setAction(PeldefenBroadcast.ACTION_RESTART_SERVICE) : (resp.getStatus() != 200 || !resp.getBody().startsWith("err")) ? new PeldefenBroadcast().setTitle("已提交 Peldefen 备份").setSummery("您可以在 Peldefen 中查看每个目的地的备份情况").setAction(PeldefenBroadcast.ACTION_RESTART_SERVICE).setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_done_black_48dp)) : new PeldefenBroadcast().setTitle(getString(R.string.backup_faild)).setSummery("Peldefen 回复了一个异常").setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp)).setError(true).setAutoRestart(true);
        } else {
            // Uses the warning colour but still sets the error flag, so sendStatus stops the
            // service. Its action is ACTION_DO_NOTHING instead of a restart.
            model = new PeldefenBroadcast().setTitle(getString(R.string.can_not_launch_peldefen))
                    .setSummery(getString(R.string.can_not_launch_peldefen_summary))
                    .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp))
                    .setColor(getColor(R.color.color_warning))
                    .setError(true)
                    .setAutoRestart(false)
                    .setAction(PeldefenBroadcast.ACTION_DO_NOTHING);
        }
        // Step -2 marks the final status for every branch above.
        sendStatus(model.setStep(-2));
    }

    @SuppressLint("StaticFieldLeak")
    public final void startSync() {
        new AsyncTask<Void, Object, Void>() {
            @Override
            public synchronized Void doInBackground(Void... voids) {
                sendStatus(new PeldefenBroadcast().setTitle(getString(R.string.syncing)).setSummery("正在加密连接").setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_account_circle_black_24dp)).setStep(1));
                try {
                    // system_info gates the rest. 401 and 550 end the session here; every other
                    // status falls through to prepare.
                    PeldefenParcelableWrapper resp = new PeldefenParcelableWrapper(
                            remote.call(buildRequest(PeldefenParcelableWrapper.Header.TYPE_STANDARD, "system_info", null)));
                    switch (resp.getStatus()) {
                        case 401:
                            sendStatus(new PeldefenBroadcast()
                                    .setTitle("要求登录")
                                    .setSummery("轻触以导航至 Peldefen")
                                    .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_account_circle_black_24dp))
                                    .setColor(getColor(R.color.color_error))
                                    .setAction(PeldefenBroadcast.ACTION_LAUNCH_PELDEFEN).setError(true).setAutoRestart(false).setStep(-2));
                            return null;
                        case 550:
                            // Resets the activity's static returningFromChild flag before the
                            // permission error is reported.
                            PassportActivity.returningFromChild = false;
                            sendStatus(new PeldefenBroadcast()
                                    .setTitle(getString(R.string.backup_faild))
                                    .setSummery("Peldefen 没有获取到相应权限")
                                    .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp))
                                    .setColor(getColor(R.color.color_error))
                                    .setAction(PeldefenBroadcast.ACTION_RESTART_SERVICE)
                                    .setError(true)
                                    .setStep(-2));
                            return null;
                    }
                    // Only a 200 reply to prepare continues. 403 and 500 end the session, and any
                    // other status throws into the catch below.
                    resp = new PeldefenParcelableWrapper(
                            remote.call(buildRequest(PeldefenParcelableWrapper.Header.TYPE_STANDARD, "prepare", null)));
                    switch (resp.getStatus()) {
                        case 200:
                            // The profile goes into a static on the app class. The announcement is
                            // attached by sendStatus to each status sent after this point.
                            PassportApp.peldefenProfile = new Gson().fromJson(new PeldefenParcelableWrapper(remote.call(buildRequest(PeldefenParcelableWrapper.Header.TYPE_STANDARD, "get_profile", null))).getBody(), ProfileResponse.class);
                            announcement = new Gson().fromJson(new PeldefenParcelableWrapper(remote.call(buildRequest(PeldefenParcelableWrapper.Header.TYPE_STANDARD, "get_announce", null))).getBody(), AnnounceResponse.class);
                            break;
                        case 403:
                            sendStatus(new PeldefenBroadcast()
                                    .setTitle("您没有权限使用 Peldefen")
                                    .setSummery("您是否具有合法的 Peldefen 订阅？")
                                    .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp))
                                    .setColor(getColor(R.color.color_error))
                                    .setAction(PeldefenBroadcast.ACTION_RESTART_SERVICE)
                                    .setError(true).setAutoRestart(false).setStep(-2));
                            return null;
                        case 500:
                            sendStatus(new PeldefenBroadcast()
                                    .setTitle(getString(R.string.backup_faild))
                                    .setSummery("网络错误")
                                    .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp))
                                    .setColor(getColor(R.color.color_error))
                                    .setError(true).setAutoRestart(false).setAction(PeldefenBroadcast.ACTION_RESTART_SERVICE)
                                    .setStep(-2));
                            return null;
                        default:
                            throw new IllegalStateException("Unknown response");
                    }
                    // runSync catches its own exceptions, so failures from this point on never
                    // reach the catch below.
                    runSync();
                } catch (Exception e) {
                    // Catches remote failures, JSON parse errors and the unknown-status exception
                    // thrown above.
                    sendStatus(new PeldefenBroadcast()
                            .setTitle(getString(R.string.backup_faild))
                            .setSummery("暂时无法同步")
                            .setColor(getColor(R.color.color_error))
                            .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp))
                            .setError(true)
                            .setAction(PeldefenBroadcast.ACTION_RESTART_SERVICE).setStep(-2));
                }
                return null;
            }

            // Compares remote and local metadata and picks one outcome, in this order: token
            // conflict, explicit start action, remote flagged old or missing, equal timestamps,
            // remote newer, otherwise upload.
            public final void runSync() {
                try {
                    // The remote metadata arrives as JSON in the reply body and Gson maps it onto
                    // Meta.
                    Meta meta = new Gson().fromJson(new PeldefenParcelableWrapper(remote.call(buildRequest(PeldefenParcelableWrapper.Header.TYPE_STANDARD, "get_mata", null))).getBody(), Meta.class);
                    Meta current = new Meta();
                    // Local metadata comes from three rows of the meta table. A non-numeric
                    // timestamp or version makes Long.valueOf or Integer.valueOf throw, and the
                    // catch below reports it.
                    current.db_token = PassportApp.database.getMetaDao().findByName("db_token").value;
                    current.lastUpdate = Long.valueOf(PassportApp.database.getMetaDao().findByName("lastupdate").value);
                    current.db_version = Integer.valueOf(PassportApp.database.getMetaDao().findByName("db_version").value);
                    // A remote lastUpdate of 0 or less, including the -1 initial value, shows as
                    // never backed up; otherwise it is formatted as a Date.
                    String message = "上次备份时间 > " + (meta.lastUpdate <= 0 ? "从未备份过" : new Date(meta.lastUpdate).toString());
                    // The remote database differs from the local one: let the user decide in a notification
                    if (StringUtils.isNotEmpty(meta.db_token) && !meta.db_token.equals(current.db_token)) {
                        sendStatus(new PeldefenBroadcast()
                                .setTitle("需要在通知栏中确认")
                                .setSummery("当前数据库和云端数据库相差较大")
                                .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_compare_arrows_black_24dp))
                                .setColor(getColor(R.color.color_warning))
                                .setAction(PeldefenBroadcast.ACTION_HELP_NOTIFICATION)
                                .setStep(2));
                        // One broadcast intent for each choice, each limited to this package so
                        // only the receiver registered below handles it.
                        Intent intentMergeRemote = new Intent("cn.jalnevan.passport.action.conflict.remote");
                        intentMergeRemote.setPackage(getPackageName());
                        Intent intentMergeLocal = new Intent("cn.jalnevan.passport.action.conflict.local");
                        intentMergeLocal.setPackage(getPackageName());
                        Intent intentMergeRemoved = new Intent("cn.jalnevan.passport.action.conflict.removed");
                        intentMergeRemoved.setPackage(getPackageName());
                        // Any receiver left from an earlier conflict is dropped before the new one
                        // is registered, so at most one is active through rec.
                        if (rec != null)
                            try {
                                unregisterReceiver(rec);
                            } catch (Exception ignored) {
                            }
                        //REGISTER
                        rec = new ConflictReceiver(current);
                        // The filter lists the same three actions that the notification's intents
                        // carry.
                        IntentFilter filter = new IntentFilter("cn.jalnevan.passport.action.conflict.local");
                        filter.addAction("cn.jalnevan.passport.action.conflict.remote");
                        filter.addAction("cn.jalnevan.passport.action.conflict.removed");
                        // On API 33 and later the receiver is registered as not exported, so only
                        // broadcasts from this app reach it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            registerReceiver(rec, filter, Context.RECEIVER_NOT_EXPORTED);
                        else
                            registerReceiver(rec, filter);
                        // Dismissing the notification fires the one-shot removed intent, and the
                        // two buttons fire the remote and local intents. All three PendingIntents
                        // use request code 0, but their actions differ, so they stay distinct.
                        Notification.Builder notif = new Notification.Builder(PeldefenService.this)
                                .setSmallIcon(R.drawable.ic_notif).setAutoCancel(true).setSubText("需要手动处理")
                                .setDeleteIntent(PendingIntent.getBroadcast(PeldefenService.this, 0, intentMergeRemoved, PendingIntent.FLAG_ONE_SHOT))
                                .setContentTitle("Peldefen 数据库冲突")
                                .setContentText("当前数据库和云端数据库相差较大")
                                .addAction(new Notification.Action.Builder(Icon.createWithResource(PeldefenService.this, R.drawable.ic_dns_black_48dp), "以云端为准", PendingIntent.getBroadcast(PeldefenService.this, 0, intentMergeRemote, PendingIntent.FLAG_UPDATE_CURRENT)).build())
                                .addAction(new Notification.Action.Builder(Icon.createWithResource(PeldefenService.this, R.drawable.ic_local_laundry_service_black_48dp), "以本地为准", PendingIntent.getBroadcast(PeldefenService.this, 0, intentMergeLocal, PendingIntent.FLAG_UPDATE_CURRENT)).build());
                        // Channels exist only from API 26; earlier versions skip the channel id.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            notif.setChannelId("peldefen");
                        // The id 80 is the same one cancelled in onStartCommand and in
                        // ConflictReceiver.onReceive.
                        NotificationHelper.Notifier.showNotification(notif.build(), 80, PeldefenService.this);
                    } else if (startAction != null) {
                        // Example: the backup action uploads the local metadata; any other
                        // non-null action, whatever its name, downloads.
                        if (startAction.equals("cn.jalnevan.passport.action.backup"))
                            PeldefenService.this.upload(current);
                        else
                            download();
                    } else if (meta.old_db || !meta.file_exists) {
                        // A remote side flagged as an old database or as having no file gets the
                        // local copy uploaded.
                        upload(current);
                    } else if (Objects.equals(meta.lastUpdate, current.lastUpdate)) {
                        // Equal timestamps mean there is nothing to transfer. This model is not an
                        // error, so stopSelf is called explicitly.
                        sendStatus(new PeldefenBroadcast()
                                .setTitle("Peldefen 同步完成")
                                .setSummery(message).setAction(PeldefenBroadcast.ACTION_RESTART_SERVICE)
                                .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_done_black_48dp))
                                .setStep(-2));
                        stopSelf();
                    } else if (meta.db_version > current.db_version || meta.lastUpdate > current.lastUpdate) {
                        // Example: remote lastUpdate 2000 and local 1500 download. Remote 1500 and
                        // local 2000, with the remote db_version not higher, fall to the upload
                        // below.
                        download();
                    } else
                        PeldefenService.this.upload(current);
                } catch (Exception e) {
                    Logger.error(e, "");
                    // This error model sets autoRestart to true, unlike the failure reported from
                    // doInBackground.
                    sendStatus(new PeldefenBroadcast()
                            .setTitle(getString(R.string.backup_faild))
                            .setSummery("备份时出现问题")
                            .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp))
                            .setColor(getColor(R.color.color_error)).setAction(PeldefenBroadcast.ACTION_RESTART_SERVICE).setError(true).setAutoRestart(true).setStep(-2));
                }
            }
        }.execute();
    }

    /**
     * Carries out the user's choice from the conflict notification, holding the local metadata
     * captured when the conflict was found.
     */
    public class ConflictReceiver extends BroadcastReceiver {
        public Meta meta;

        public ConflictReceiver(Meta meta) {
            this.meta = meta;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes the notification first, whichever action arrived.
            NotificationHelper.Notifier.cancelNotification(context, 80);
            // Remote calls block and polling sleeps, so the choice is carried out on a background thread.
            AsyncTask.execute(() -> {
            try {
                switch (intent.getAction()) {
                    case "cn.jalnevan.passport.action.conflict.local":
                        // Uploads the local metadata captured in runSync, so the remote side takes
                        // the local token.
                        upload(meta);
                        break;
                    case "cn.jalnevan.passport.action.conflict.remote":
                        download();
                        break;
                    case "cn.jalnevan.passport.action.conflict.removed":
                        sendStatus(new PeldefenBroadcast()
                                .setTitle("同步已取消")
                                .setSummery("轻触此处来重新开始")
                                .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_black_48dp)).setColor(getColor(R.color.color_error))
                                .setAction(PeldefenBroadcast.ACTION_RESTART_SERVICE).setError(true).setStep(-2));
                        stopSelf();
                        break;
                }
            } catch (Exception e) {
                // Any failure from the upload or the download is reported with the manual import
                // action, then the service stops.
                sendStatus(new PeldefenBroadcast()
                        .setTitle("需要手动下载")
                        .setSummery("轻触以导航至下载页面")
                        .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_done_black_48dp))
                        .setAction(PeldefenBroadcast.ACTION_IMPORT_MANUALLY).setError(true).setStep(-2));
                stopSelf();
                Logger.error(e, "Peldefen upload error");
            }
            });
            // Unregisters right away while the background work is still running, so later
            // broadcasts for these actions no longer reach it. Clearing rec makes later unregister
            // attempts skip it.
            PeldefenService.this.unregisterReceiver(this);
            rec = null;
        }
    }

    @Keep
    public class Meta {
        /**
         * Compared in runSync; an empty or null remote token never counts as a conflict.
         */
        public String db_token;
        /**
         * Either old_db being true or file_exists being false sends runSync to upload.
         */
        public boolean file_exists, old_db;
        /**
         * Starts at -1 for an instance built with the constructor; runSync then fills it from the
         * local meta row.
         */
        public int db_version = -1;
        /**
         * Maps to the JSON key lastupdate, the same spelling as the local meta row name.
         */
        @SerializedName("lastupdate")
        public long lastUpdate = -1;

        public Meta() {
        }
    }
}

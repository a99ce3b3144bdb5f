/*
 * Tests the backup service's sync with an installed companion, driven from the main screen's cloud
 * tab. setUp unlocks the store and resets the service's static last report. It also registers a
 * local receiver that keeps the newest status model in sent. cloudTab seeds two rows, installs the
 * companion and opens the tab. syncBehindTheCheck then takes the last service start the app asked
 * for, sets the fields and key by hand, binds, and polls until a report with step -2 arrives. The
 * conflict tests instead build the service directly, give it an Answering companion and fire its
 * conflict receiver, then read the report through lastSent.
 */
package cn.jalnevan.passport.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static android.content.Context.RECEIVER_NOT_EXPORTED;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import app.common.passsync.aidl.PasssyncRemote;
import app.data.entity.Meta;
import cn.jalnevan.passport.InstalledCompanion;
import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.data.model.PeldefenBroadcast;
import cn.jalnevan.passport.db.room.PassportDatabase;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.ui.activities.api.ImportActivity;
import cn.jalnevan.passport.ui.activities.api.ImportActivityTest;
import cn.jalnevan.peldefen.aidl.PeldefenParcelable;
import cn.jalnevan.peldefen.aidl.PeldefenParcelableWrapper.Builder;
import cn.jalnevan.peldefen.aidl.PeldefenParcelableWrapper.Header;
import cn.jalnevan.peldefen.aidl.PeldefenParcelableWrapper;
import cn.jalnevan.peldefen.services.SyncService;

/**
 * Backup to and restore from the companion. The service checks the companion's signature against
 * its allow-list before it binds; the stand-in has no allowed signature, so the check refuses it.
 * The sync tests begin behind that check: they set what onStartCommand sets before it and bind as
 * it does after it, with the cloud tab's status card showing the service's reports.
 */
@RunWith(RobolectricTestRunner.class)
public class PeldefenServiceTest {
    /**
     * Set by cloudTab; the sync tests read what the companion stored from it.
     */
    private SyncService.Remote companion;
    /**
     * Null until the first delivery; lastSent polls on it and each delivery overwrites it, so it
     * holds the newest report.
     */
    private PeldefenBroadcast sent;
    /**
     * Registered only with LocalBroadcastManager, so it hears only intents sent through that
     * manager.
     */
    private final BroadcastReceiver statusReports = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent = (PeldefenBroadcast) intent.getSerializableExtra("model");
        }
    };

    @Before
    public void setUp() {
        // Must come first: cloudTab writes rows through PassportApp.database, which exists only
        // once the store is unlocked.
        UnlockedStore.unlock("master-password");
        // The field is static and outlives a test; left set, the wait loop could see an earlier
        // test's final step -2 and return before this test's sync has run.
        PeldefenService.lastBroadcast = null;
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(statusReports, new IntentFilter("cn.jalnevan.passport.action.peldefen_status_updated"));
    }

    @After
    public void tearDown() {
        // Pairs with the registration in setUp, so this instance's receiver stops collecting
        // reports once the test ends.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(statusReports);
    }

    /**
     * Seeds rows "mail" and "bank" for user "ann", installs the companion with the given
     * subscription flag, opens the main screen and clicks the cloud tab; the final idle runs the
     * queued UI work before the test reads the card.
     */
    private PassportActivity<?, ?> cloudTab(boolean subscribed) {
        for (String name : new String[]{"mail", "bank"}) {
            Passwords p = new Passwords();
            p.name = name;
            p.user = "ann";
            p.pw = name + "-pw";
            PassportApp.database.getPasswordDao().insert(p);
        }
        // The subscribed flag decides the outcome: with false the sync ends on the subscription
        // message and nothing is stored.
        companion = InstalledCompanion.install();
        companion.subscribed = subscribed;
        PassportActivity<?, ?> activity = Robolectric.buildActivity(PassportActivity.class).setup().get();
        activity.findViewById(R.id.bb_cloud).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the last service start the program asked for from behind the check, until its final report. */
    private static void syncBehindTheCheck(String action) throws InterruptedException {
        // getNextStartedService removes each intent it returns, so this loop empties the queue and
        // keeps the newest; after a card click the second sync's intent is used, not the first.
        Intent started = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            started = next;
        // Only create() is called: startCommand would run onStartCommand and its signature check,
        // which refuses this companion.
        PeldefenService service = Robolectric.buildService(PeldefenService.class, started).create().get();
        // A null action gives flag 1 and any action gives 0; the conflict helper also uses 1.
        service.startFlag = action == null ? 1 : 0;
        service.startAction = action;
        // The key the service would use comes from the password extra of the start intent.
        PassportApp.getKeyHolder().setKey(started.getStringExtra("cn.peldefen.extra_password"));
        service.bindPeldefen();
        // At most 200 rounds of 50 ms, about ten seconds; each round idles the main looper so the
        // service's posted work and reports run. If step -2 never comes, the loop just ends and
        // the assertions that follow fail.
        for (int i = 0; i < 200 && (PeldefenService.lastBroadcast == null || PeldefenService.lastBroadcast.getStep() != -2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle delivers the final report to the status card after the loop stops.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Title and description joined by " / ", the form the expected strings use.
     */
    private static String card(PassportActivity<?, ?> activity) {
        return ((TextView) activity.findViewById(R.id.tv_left_peldefen_title)).getText() + " / "
                + ((TextView) activity.findViewById(R.id.tv_left_peldefen_description)).getText();
    }

    @Test
    public void theFirstSyncUploadsTheStoreToTheCompanion() throws Exception {
        PassportActivity<?, ?> activity = cloudTab(true);

        // A null action, so startFlag is 1.
        syncBehindTheCheck(null);

        assertEquals("已提交 Peldefen 备份 / 您可以在 Peldefen 中查看每个目的地的备份情况", card(activity));
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_left_peldefen_syncing_status)).getDrawable()).getBitmap());
        // The companion's stored bytes are read as a zip; the loop skips entries until
        // passwords.v3, and a missing entry ends in a NullPointerException that fails the test.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(companion.stored));
        while (!zip.getNextEntry().getName().equals("passwords.v3")) ;
        // The uploaded entry must match the database file on disk byte for byte.
        assertArrayEquals(Files.readAllBytes(activity.getDatabasePath("passwords.v3").toPath()), zip.readAllBytes());
    }

    @Test
    @Config(application = ImportActivityTest.RestartingApp.class)
    public void aDownloadImportedWithTheMasterPasswordBringsTheRowsBack() throws Exception {
        PassportActivity<?, ?> activity = cloudTab(true);
        syncBehindTheCheck(null);
        // A sync needs at least one row, so one of the two is deleted; the companion's copy is newer.
        PassportApp.database.getPasswordDao().delete(PassportApp.database.getPasswordDao().findByNameAndUser("bank", "ann"));
        Meta lastUpdate = PassportApp.database.getMetaDao().findByName("lastupdate");
        lastUpdate.value = "1";
        PassportApp.database.getMetaDao().insert(lastUpdate);

        // A click on the status card asks for another sync, which the next call picks up as the
        // last start.
        activity.findViewById(R.id.rl_peldefen_status).performClick();
        syncBehindTheCheck(null);
        assertEquals("下载完成 / 轻触此处来加载密钥", card(activity));
        // After a download, a second click opens the import screen; its intent is taken from the
        // activity's started queue.
        activity.findViewById(R.id.rl_peldefen_status).performClick();
        Robolectric.buildActivity(ImportActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The import screen's password dialog; the master password passes verification and the
        // import restarts the app, counted by RestartingApp.
        AppCompatDialog dialog = (AppCompatDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_pw)).setText("master-password");
        dialog.findViewById(R.id.btn_verify).performClick();

        assertEquals(1, ((ImportActivityTest.RestartingApp) RuntimeEnvironment.getApplication()).restarts);
        // The new process opens the imported store at the lock screen.
        PassportDatabase stale = PassportDatabase.INSTANCE;
        PassportApp.getKeyHolder().clearKey();
        UnlockedStore.unlock("master-password");
        stale.close();
        assertEquals("bank-pw", PassportApp.database.getPasswordDao().findByNameAndUser("bank", "ann").pw);
        // Two rows: "mail" and the restored "bank".
        assertEquals(2, PassportApp.database.getPasswordDao().getAll().size());
    }

    @Test
    public void anUnsubscribedCompanionShowsTheSubscriptionMessage() throws Exception {
        PassportActivity<?, ?> activity = cloudTab(false);

        syncBehindTheCheck(null);

        assertEquals("您没有权限使用 Peldefen / 您是否具有合法的 Peldefen 订阅？，或轻触来重试", card(activity));
        // Refused before upload: the companion holds nothing.
        assertEquals(null, companion.stored);
        // another app's status broadcast does not reach the card
        activity.sendBroadcast(new Intent("cn.jalnevan.passport.action.peldefen_status_updated").putExtra("model", new PeldefenBroadcast().setTitle("forged")));
        // Runs any delivery of the broadcast before the card is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您没有权限使用 Peldefen / 您是否具有合法的 Peldefen 订阅？，或轻触来重试", card(activity));
    }

    @Test
    public void aCompanionSignedWithAnUnlistedKeyIsRefused() {
        // A signature made from arbitrary bytes.
        Signature unlisted = new Signature(new byte[]{0x30, 0x01, 0x02, 0x03});
        // Proves the allow-list really lacks this signature's hash, so the refusal below is the
        // check's doing.
        assertFalse(PeldefenService.validHashes.contains(unlisted.hashCode()));
        SyncService.Remote companion = InstalledCompanion.install(unlisted);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PeldefenService.class);
        // The service takes its key from this extra, as in the sync tests.
        intent.putExtra("cn.peldefen.extra_password", PassportApp.getKey());

        // startCommand(0, 1) goes through onStartCommand and so through the signature check.
        PeldefenService service = Robolectric.buildService(PeldefenService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Peldefen 不安全", lastSent().title);
        // Refused: the service stops itself and the companion gets no command at all.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(companion.commands.isEmpty());
    }

    /** A companion with a copy ready whose retrieve_download replies are of one type (a plain reply is status 500). */
    private static class Answering extends PasssyncRemote.Stub {
        /**
         * The header type of each retrieve_download reply; a standard type gets status 500, a
         * binary one status 200.
         */
        final Header retrieveType;
        /**
         * Counts retrieve_download calls; the status test expects exactly one.
         */
        int retrieves;
        /**
         * Sticky through |=, so one call on the main thread is enough to fail the off-main-thread
         * test.
         */
        boolean calledOnTheMainThread;

        Answering(Header retrieveType) {
            this.retrieveType = retrieveType;
        }

        @Override
        public PeldefenParcelable call(PeldefenParcelable request) {
            calledOnTheMainThread |= Looper.getMainLooper().isCurrentThread();
            // Any other command gets a standard reply with status 200.
            if (!"retrieve_download".equals(new PeldefenParcelableWrapper(request).getCommand()))
                return new Builder(Header.TYPE_STANDARD).setStatus(200).build();
            // The 50th retrieve throws, so a service that keeps asking fails instead of looping
            // without end.
            if (++retrieves == 50)
                throw new IllegalStateException("asked 50 times");
            // Both types carry the same three data bytes; only the type and status differ.
            return new Builder(retrieveType).setStatus(retrieveType == Header.TYPE_STANDARD ? 500 : 200).setData(new byte[]{1, 2, 3}).build();
        }
    }

    /** The user takes the companion's copy in the conflict notification (on the main thread, as the system delivers it). */
    private Answering takeTheRemoteCopy(Header retrieveType) throws InterruptedException {
        PeldefenService service = Robolectric.buildService(PeldefenService.class).create().get();
        Answering companion = new Answering(retrieveType);
        service.startFlag = 1;
        service.remote = companion;
        // Both are inner classes, so they are made through the service instance.
        service.rec = service.new ConflictReceiver(service.new Meta());
        service.registerReceiver(service.rec, new IntentFilter("cn.jalnevan.passport.action.conflict.remote"), RECEIVER_NOT_EXPORTED);
        service.rec.onReceive(service, new Intent("cn.jalnevan.passport.action.conflict.remote"));
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++)
            Thread.sleep(50);
        return companion;
    }

    @Test
    public void theConflictChoiceDownloadsOffTheMainThread() throws Exception {
        Answering companion = takeTheRemoteCopy(Header.TYPE_BINARY);
        // The report is the download-complete title, and no companion call ran on the main thread.
        assertEquals("下载完成", lastSent().title);
        assertFalse(companion.calledOnTheMainThread);
    }

    @Test
    public void aRetrieveAnsweredWithAStatusEndsTheDownload() throws Exception {
        Answering companion = takeTheRemoteCopy(Header.TYPE_STANDARD);
        assertEquals("需要手动下载", lastSent().title);
        // One retrieve only: a reply that is a status ends the download with no retry.
        assertEquals(1, companion.retrieves);
    }

    /** The service's last report: LocalBroadcastManager's first delivery hands on all that were sent so far. */
    private PeldefenBroadcast lastSent() {
        // Runs queued main-looper tasks one at a time, up to 100, until a report has arrived.
        for (int i = 0; i < 100 && sent == null; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // With no report after 100 tasks the test fails with this message.
        assertNotNull("no status broadcast", sent);
        return sent;
    }
}

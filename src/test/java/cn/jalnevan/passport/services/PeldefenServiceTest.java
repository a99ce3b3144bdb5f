package cn.jalnevan.passport.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.jalnevan.passport.InstalledCompanion;
import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.data.model.PeldefenBroadcast;
import cn.jalnevan.peldefen.services.SyncService;

/**
 * Backup to and restore from the companion: the service checks the companion's signature against
 * its allow-list before it binds. The stand-in has no allowed signature, so the check refuses it
 * and nothing reaches the companion.
 */
@RunWith(RobolectricTestRunner.class)
public class PeldefenServiceTest {

    @Before
    public void setUp() {
        UnlockedStore.unlock("master-password");
        PeldefenService.lastBroadcast = null;
    }

    private PeldefenService start(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PeldefenService.class).setAction(action);
        intent.putExtra("cn.peldefen.extra_password", PassportApp.getKey());
        PeldefenService service = Robolectric.buildService(PeldefenService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private PeldefenBroadcast lastSent() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("cn.jalnevan.passport.action.peldefen_status_updated".equals(sent.get(i).getAction()))
                return (PeldefenBroadcast) sent.get(i).getSerializableExtra("model");
        throw new AssertionError("no status broadcast");
    }

    @Test
    public void backupToTheInstalledCompanionIsRefusedByThePeerSignatureCheck() {
        SyncService.Remote companion = InstalledCompanion.install();

        PeldefenService service = start("cn.jalnevan.passport.action.backup");

        PeldefenBroadcast status = lastSent();
        assertEquals("Peldefen 不安全", status.title);
        assertTrue(status.isError());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertTrue(companion.commands.isEmpty());
        assertEquals(null, companion.stored);
    }

    @Test
    public void aCompanionSignedWithAnUnlistedKeyIsRefused() {
        Signature unlisted = new Signature(new byte[]{0x30, 0x01, 0x02, 0x03});
        assertFalse(PeldefenService.validHashes.contains(unlisted.hashCode()));
        SyncService.Remote companion = InstalledCompanion.install(unlisted);

        start(null);

        assertEquals("Peldefen 不安全", lastSent().title);
        assertTrue(companion.commands.isEmpty());
    }
}

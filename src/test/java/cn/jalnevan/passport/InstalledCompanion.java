package cn.jalnevan.passport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;

import cn.jalnevan.peldefen.services.SyncService;

/**
 * Test helper: installs the companion stand-in as the package cn.jalnevan.peldefen (its main
 * activity and its sync service) and binds the service's action to the stand-in, as an installed
 * Peldefen would be. The signatures given are the package's (none: the stand-in has no signature).
 * PassportApp then looks for the companion again, as its start does. Unbinding behaves as on a
 * device: it does not report a disconnection, and a connection that was never bound is refused.
 */
public final class InstalledCompanion {
    public static final ComponentName MAIN_ACTIVITY = new ComponentName(SyncService.PACKAGE, "cn.jalnevan.peldefen.activities.MainActivity");

    private InstalledCompanion() {
    }

    public static SyncService.Remote install(Signature... signatures) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = SyncService.PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = SyncService.PACKAGE;
        ActivityInfo main = new ActivityInfo();
        main.packageName = SyncService.PACKAGE;
        main.name = MAIN_ACTIVITY.getClassName();
        main.exported = true;
        main.applicationInfo = info.applicationInfo;
        ServiceInfo service = new ServiceInfo();
        service.packageName = SyncService.PACKAGE;
        service.name = SyncService.class.getName();
        service.exported = true;
        service.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[]{main};
        info.services = new ServiceInfo[]{service};
        info.signatures = signatures.length == 0 ? null : signatures;
        shadowOf(app.getPackageManager()).installPackage(info);

        Intent bind = new Intent(SyncService.ACTION).setPackage(SyncService.PACKAGE);
        SyncService.Remote remote = (SyncService.Remote) new SyncService().onBind(bind);
        ComponentName component = new ComponentName(SyncService.PACKAGE, SyncService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, (IBinder) remote);
        shadowOf(app).setComponentNameAndServiceForBindService(component, remote);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        PassportApp.checkSyncApp(PassportApp.getInstance());
        return remote;
    }
}

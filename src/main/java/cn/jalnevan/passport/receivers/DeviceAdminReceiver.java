package cn.jalnevan.passport.receivers;

/**
 * Handles different device admin related events. Apps that want to implement
 * the DeviceAdminReceiver callbacks need to subclass DeviceAdminReceiver.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
}

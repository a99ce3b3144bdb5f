package app.settings.general;

import cn.jalnevan.passport.PassportApp;

/**
 * Test application: counts the restarts the app asks for instead of ending the test JVM
 * (PassportApp.restartApp ends the process).
 */
public class RestartRecordingApp extends PassportApp {
    static int restarts;

    @Override
    public void restartApp() {
        restarts++;
    }
}

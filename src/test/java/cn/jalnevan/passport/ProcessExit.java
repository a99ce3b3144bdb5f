package cn.jalnevan.passport;

import org.junit.rules.ExternalResource;

import java.security.Permission;

/**
 * Test rule: while a test runs, System.exit (which PassportApp.restartApp calls to end the
 * process) throws {@link Exited} instead of ending the test JVM. The app's code is unchanged;
 * only the test JVM's security manager is swapped for the test's duration.
 */
public final class ProcessExit extends ExternalResource {
    /** Thrown where the app would have ended its process; an Error, so the app's catch blocks pass it on. */
    public static final class Exited extends Error {
        public final int status;

        Exited(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    private SecurityManager previous;

    @Override
    @SuppressWarnings("removal")
    protected void before() {
        previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exited(status);
            }
        });
    }

    @Override
    @SuppressWarnings("removal")
    protected void after() {
        System.setSecurityManager(previous);
    }
}

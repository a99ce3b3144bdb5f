package app.settings.general;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.db.room.PassportDatabase;
import cn.jalnevan.passport.ui.activities.PassportActivity;

/**
 * Test helper: the main screen with its store unlocked and the settings tab (bb_pref) chosen, and
 * clicks on the rows of the settings pages.
 */
public final class SettingsTab {
    public static final String PASSWORD = "correct horse";

    private SettingsTab() {
    }

    public static PassportActivity<?, ?> open() {
        closeStore();
        UnlockedStore.unlock(PASSWORD);
        PassportActivity<?, ?> activity = Robolectric.buildActivity(PassportActivity.class).setup().get();
        activity.findViewById(R.id.bb_pref).performClick();
        idle();
        return activity;
    }

    /** The page shown in the main pane. */
    public static Fragment page(PassportActivity<?, ?> activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_main);
    }

    /** Clicks the row of the preference with this key on the page shown. */
    public static void click(PassportActivity<?, ?> activity, String key) {
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) page(activity);
        RecyclerView list = page.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull(key, row);
        row.itemView.performClick();
        idle();
    }

    /** What a new process starts with: no store open, no key held. */
    public static void closeStore() {
        synchronized (PassportDatabase.lock) {
            if (PassportDatabase.INSTANCE != null) {
                PassportDatabase.INSTANCE.close();
                PassportDatabase.INSTANCE = null;
            }
        }
        PassportApp.getKeyHolder().clearKey();
        PassportApp.database = null;
        PassportApp.dbHelper = null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

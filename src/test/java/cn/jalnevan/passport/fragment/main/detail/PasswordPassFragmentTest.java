/*
 * Tests the password detail page reached from the main screen's password list. setUp clears the
 * Room singleton, unlocks a new store and inserts two entries. bank has no one-time code and no
 * apps; mail has a code secret and two package names. open builds PassportActivity, selects the
 * passwords tab, waits for both rows and clicks one card to get the detail fragment. Each test
 * then presses controls on that page and checks the clipboard, started intents and services,
 * dialogs, and the rows stored in the database.
 */
package cn.jalnevan.passport.fragment.main.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;

import app.data.entity.Favorite;
import cn.jalnevan.passport.ListRows;
import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.db.room.PassportDatabase;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.services.DestroyService;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.ui.activities.add.AddPassActivity;
import cn.jalnevan.passport.widget.HotpView;
import common.otp.base.OtpGenerator;

@RunWith(RobolectricTestRunner.class)
public class PasswordPassFragmentTest {
    /**
     * One-time-code secret stored on the mail entry, which makes the page show its code row.
     */
    static final String SECRET = "JBFHX9CSUMMI2IFV";

    /**
     * Row ids returned by the inserts, used to look the rows up again after the page has acted on
     * them.
     */
    private int bank;
    private int mail;
    /**
     * Activity built by the latest open call; the started-intent and service assertions read its
     * shadow.
     */
    private PassportActivity<?, ?> activity;

    @Before
    public void setUp() {
        // the store of an earlier test in this sandbox was closed with its application
        PassportDatabase.INSTANCE = null;
        // Unlocking opens a new store, so PassportApp.database is ready for the inserts that
        // follow.
        UnlockedStore.unlock("master pw");
        bank = password("bank.example", "bob", "Bank-Pw-2024!", null, null);
        // The two package names are joined by a comma. Only the first is installed, and only in
        // the related-apps test.
        mail = password("mail.example", "alice", "Mail-Pw-2024!", SECRET, "com.example.mail,com.example.absent");
    }

    @Test
    public void theDetailPageCopiesUserAndPasswordAndTogglesTheFavourite() {
        // Row 0 is bank, as the copied user and password confirm.
        PasswordPassFragment detail = open(0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        detail.requireView().findViewById(R.id.btn_copy_user).performClick();
        assertEquals("bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        detail.requireView().findViewById(R.id.btn_copy_pw).performClick();
        assertEquals("Bank-Pw-2024!", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // copying the password starts the service that clears the clipboard later
        assertEquals(DestroyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // Each click flips the favourite state. The first click inserts a favourite of type
        // password linked to bank, and the second click deletes it.
        detail.favoriteView.performClick();
        assertNotNull(PassportApp.database.getFavoriteDao().findByTypeAndLinkId("password", bank));
        assertTrue(detail.favoriteView.isChecked());
        detail.favoriteView.performClick();
        assertNull(PassportApp.database.getFavoriteDao().findByTypeAndLinkId("password", bank));
        // opening the page counts a view
        assertEquals(1, PassportApp.database.getPasswordDao().findById(bank).count);
    }

    @Test
    public void theShareLinkCarriesTheEntryAndDeleteRemovesItWithItsFavourite() {
        // A favourite is stored before the page opens, so the delete below can be seen to remove
        // it as well.
        Favorite favourite = new Favorite();
        favourite.type = "password";
        favourite.linkId = bank;
        PassportApp.database.getFavoriteDao().insert(favourite);
        PasswordPassFragment detail = open(0);

        // Sharing asks for confirmation first. Confirming starts a chooser that wraps a send
        // intent, and the link is that intent's text.
        detail.btn_copy_link.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String prefix = "https://api.vault-share.example/passport/add/single#";
        assertTrue(link, link.startsWith(prefix));
        // The part after the # is URL-safe Base64 of the entry as JSON, which carries at least the
        // name and the plaintext password.
        String json = new String(Base64.decode(link.substring(prefix.length()), Base64.URL_SAFE), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"name\":\"bank.example\"") && json.contains("\"pw\":\"Bank-Pw-2024!\""));

        // Delete also asks for confirmation. It removes bank and bank's favourite, and leaves mail
        // in place.
        detail.requireView().findViewById(R.id.btn_pass_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(PassportApp.database.getPasswordDao().findById(bank));
        assertNull(PassportApp.database.getFavoriteDao().findByTypeAndLinkId("password", bank));
        assertNotNull(PassportApp.database.getPasswordDao().findById(mail));
    }

    @Test
    public void theDetailPageShowsTheCodeTheRelatedAppAndTakesAPickedIcon() {
        // Installs a package named like the first entry in mail's af_package, so exactly one of
        // the two listed apps is present.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.mail";
        app.applicationInfo = new android.content.pm.ApplicationInfo();
        app.applicationInfo.packageName = "com.example.mail";
        app.applicationInfo.nonLocalizedLabel = "Example Mail";
        shadowOf(PassportApp.getInstance().getPackageManager()).installPackage(app);
        // Registers an activity that answers the icon-pack theme action, so the icon dialog's app
        // selector has a picker to start.
        ComponentName pack = new ComponentName("com.example.icons", "com.example.icons.Picker");
        shadowOf(PassportApp.getInstance().getPackageManager()).addActivityIfNotPresent(pack);
        shadowOf(PassportApp.getInstance().getPackageManager()).addIntentFilterForActivity(pack, new IntentFilter("com.novalauncher.THEME"));

        // Row 1 is mail, the only entry with a code and related apps.
        PasswordPassFragment detail = open(1);
        View page = detail.requireView();

        // one-time code
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_pass_hotp).getVisibility());
        HotpView codes = page.findViewById(R.id.hotp_pass);
        assertEquals(6, codes.tv.getText().length());

        // related apps: the installed one only
        LinearLayout apps = page.findViewById(R.id.hl_pass_related_apps);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_pass_related_apps).getVisibility());
        // Only one child appears although af_package lists two packages: the uninstalled one is
        // left out.
        assertEquals(1, apps.getChildCount());
        assertEquals("Example Mail", ((TextView) apps.getChildAt(0).findViewById(R.id.iv_related_name)).getText().toString());

        // icon: the pack's picker is started and its bitmap stored
        detail.iv_pass_icon.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_app_selector).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(pack, pick.getComponent());
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("icon", icon));
        idle();
        assertNotNull(PassportApp.database.getPasswordDao().findById(mail).icon);
    }

    @Test
    public void anEditFromTheDetailPageShowsTheNewPassword() {
        PasswordPassFragment detail = open(0);
        // The edit button starts AddPassActivity for a result. The test builds the editor from
        // that same intent, changes the password and saves with the fab. It then passes the
        // editor's result code and intent back to the detail's activity.
        detail.requireView().findViewById(R.id.btn_pass_edit).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        AddPassActivity edit = Robolectric.buildActivity(AddPassActivity.class, intent).setup().get();
        ((TextInputLayout) edit.findViewById(R.id.et_pw)).getEditText().setText("New-Bank-Pw-2025!");
        edit.findViewById(R.id.fab).performClick();
        idle();
        shadowOf(activity).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
        // After the result is delivered, the detail field shows the new password.
        assertEquals("New-Bank-Pw-2025!", detail.et_pass_passwd.getText().toString());
    }

    @Test
    public void anEntryWhoseIconWasClearedOpensInTheEditorAsItself() {
        PasswordPassFragment detail = open(0);
        detail.onActivityResult(86, Activity.RESULT_CANCELED, null); // the icon picker came back without an icon
        // The editor is opened after a cancelled icon pick has come back to the page.
        detail.requireView().findViewById(R.id.btn_pass_edit).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // the system hands the intent to the editor as a parcel
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AddPassActivity edit = Robolectric.buildActivity(AddPassActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        // The editor opened from the parcelled intent still shows bank's name.
        assertEquals("bank.example", ((TextInputLayout) edit.findViewById(R.id.et_name)).getEditText().getText().toString());
    }

    /** Starts the main screen on the passwords item and opens the detail of the list's row. */
    private PasswordPassFragment open(int row) {
        activity = Robolectric.buildActivity(PassportActivity.class).setup().get();
        activity.bottomNavigationBar.setSelectedItemId(R.id.bb_passports);
        idle();
        RecyclerView list = activity.findViewById(R.id.main_rv);
        // The list fills asynchronously. waitForRows waits until both inserted entries are shown,
        // so that findViewHolderForAdapterPosition returns a holder.
        ListRows.waitForRows(list, 2);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.cardButton).performClick();
        idle();
        // The detail fragment takes the main_rv_page container. A non-empty name shows it was
        // given the clicked entry.
        PasswordPassFragment detail = (PasswordPassFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_rv_page);
        assertFalse(detail.pass.getName().isEmpty());
        return detail;
    }

    /**
     * Inserts a Passwords row with fixed creation and modification dates of 1000 ms and 2000 ms,
     * and returns its id cast to int. hotp and apps may be null.
     */
    static int password(String name, String user, String pw, String hotp, String apps) {
        Passwords p = new Passwords();
        p.name = name;
        p.user = user;
        p.pw = pw;
        p.hotp = hotp;
        p.af_package = apps;
        p.time = new Date(1000L);
        p.lastModifiedTime = new Date(2000L);
        return (int) PassportApp.database.getPasswordDao().insertAndGetId(p);
    }

    /**
     * Runs the tasks queued on the main looper, where the page's database results and dialog
     * clicks are delivered.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

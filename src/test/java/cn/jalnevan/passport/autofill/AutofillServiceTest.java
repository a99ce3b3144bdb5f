/*
 * Drives AutofillService with a login form built from real views. A fill request must answer with
 * an authentication step covering the user and password fields. Once given the master password,
 * the authority screen must return a dataset holding the stored user and password. A screen with
 * no password field gets a null answer, and a save request leads, after the same authentication,
 * to a new entry named after the app's package. Each test starts from an unlocked store holding
 * one entry tied to com.example.shop.
 */
package cn.jalnevan.passport.autofill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Looper;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.db.room.PassportDatabase;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.ui.activities.api.AuthorityActivity;

/**
 * The autofill service answers another app's login screen with the authentication step; the
 * authority screen, once the master password is given, returns the app's stored entry, or stores
 * a submitted form as a new entry.
 */
@RunWith(RobolectricTestRunner.class)
public class AutofillServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by loginScreen and read by fill and the tests for the fields' autofill ids, so
     * loginScreen must run first.
     */
    private EditText user;
    private EditText password;

    @Before
    public void storeEntry() {
        PassportDatabase.INSTANCE = null; // the store of an earlier test's process
        // The master password given later in authenticate must match this one.
        UnlockedStore.unlock("master-pass");
        Passwords entry = new Passwords();
        entry.name = "Shop";
        entry.user = "alice";
        entry.pw = "s3cret";
        // Ties the entry to the package that the form's activity component declares in
        // loginScreen.
        entry.af_package = "com.example.shop";
        PassportApp.database.getPasswordDao().insert(entry);
    }

    /** The login screen of another app, as the framework hands it to the service. */
    private AssistStructure loginScreen(String typedUser, String typedPassword, boolean withPassword, boolean withValuelessField) {
        Activity shop = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout form = new LinearLayout(shop);
        user = new EditText(shop);
        // Plain text input type, so this field is not a password field.
        user.setInputType(InputType.TYPE_CLASS_TEXT);
        user.setText(typedUser);
        form.addView(user);
        password = new EditText(shop);
        // a password field with a flag, as many login forms declare it
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        password.setText(typedPassword);
        if (withPassword) form.addView(password);
        // a text field that comes without its value (the framework leaves out values it did not ask for)
        if (withValuelessField) form.addView(new EditText(shop) {
            @Override
            public AutofillValue getAutofillValue() {
                return null;
            }
        });
        shop.setContentView(form);
        shadowOf(Looper.getMainLooper()).idle();
        // Builds the structure from the activity's current views; the idle above lets the new
        // content view settle first.
        AssistStructure structure = new AssistStructure(shop, true, 0);
        // The package name matches the stored entry's af_package.
        structure.setActivityComponent(new ComponentName("com.example.shop", "com.example.shop.LoginActivity"));
        return structure;
    }

    private static ArrayList<FillContext> contexts(AssistStructure structure, AutofillId focused) {
        // One context with request id 1, the same id the FillRequest in fill uses.
        return new ArrayList<>(List.of(new FillContext(1, structure, focused)));
    }

    private FillResponse[] fill(AssistStructure structure) {
        // Single-element arrays, since the anonymous callback can only change state reached
        // through final locals.
        FillResponse[] answer = {null};
        boolean[] called = {false};
        // The user field is given as the focused one.
        FillRequest request = new FillRequest(1, contexts(structure, user.getAutofillId()), new ArrayList<>(), null, 0, null, null);
        Robolectric.setupService(AutofillService.class).onFillRequest(request, new CancellationSignal(), new FillCallback(new IFillCallback.Default() {
            @Override
            public void onSuccess(FillResponse response) {
                called[0] = true;
                answer[0] = response;
            }
        }, 1));
        // The service must answer before onFillRequest returns; a null response still counts as
        // called.
        assertTrue(called[0]);
        return answer;
    }

    /** Opens the started authority screen and gives the master password in its dialog. */
    private Activity authenticate(Intent started) {
        Activity screen = Robolectric.buildActivity(AuthorityActivity.class, started).setup().get();
        // The authority screen shows its verification dialog on setup, so the latest dialog is
        // that one.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.useFinger).performClick(); // "enter password" instead of the fingerprint
        ((EditText) dialog.findViewById(R.id.et_pw)).setText("master-pass");
        dialog.findViewById(R.id.btn_verify).performClick();
        // Runs the posted work after verification, so the screen's result is set before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void fillAnswersWithAuthenticationAndTheScreenReturnsTheEntry() throws Exception {
        AssistStructure structure = loginScreen("", "", true, false);
        FillResponse response = fill(structure)[0];
        // Both fields, user first, sit behind the authentication step.
        assertArrayEquals(new AutofillId[]{user.getAutofillId(), password.getAutofillId()}, response.getAuthenticationIds());

        // the framework starts the step with the screen's structure filled in
        response.getAuthentication().sendIntent(app, 0, new Intent().putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, structure), null, null);
        Activity screen = authenticate(shadowOf(app).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The dataset fills the same fields in the same order with the stored user and password.
        Dataset dataset = shadowOf(screen).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        assertEquals(Arrays.asList(user.getAutofillId(), password.getAutofillId()), dataset.getFieldIds());
        assertEquals(Arrays.asList(AutofillValue.forText("alice"), AutofillValue.forText("s3cret")), dataset.getFieldValues());
    }

    @Test
    public void aScreenWithoutAPasswordFieldGetsAnEmptyAnswer() {
        // A null response means the service offers nothing for this screen.
        assertNull(fill(loginScreen("", "", false, false))[0]);
    }

    @Test
    public void saveStoresTheSubmittedForm() throws Exception {
        // Typed values plus a field whose autofill value is null, which the save must get past.
        AssistStructure structure = loginScreen("bob", "n3w-pass", true, true);
        boolean[] saved = {false};
        // SaveCallback's constructor is not public, so it is reached by reflection.
        Constructor<SaveCallback> callback = SaveCallback.class.getDeclaredConstructor(ISaveCallback.class);
        callback.setAccessible(true);
        Robolectric.setupService(AutofillService.class).onSaveRequest(new SaveRequest(contexts(structure, password.getAutofillId()), null, new ArrayList<>()),
                callback.newInstance(new ISaveCallback.Default() {
                    @Override
                    public void onSuccess(android.content.IntentSender sender) {
                        saved[0] = true;
                    }
                }));
        // The service must report success before onSaveRequest returns; the authority screen it
        // started is then taken from the app.
        assertTrue(saved[0]);

        authenticate(shadowOf(app).getNextStartedActivity());
        // The new entry is stored under the package name with the typed user.
        Passwords stored = PassportApp.database.getPasswordDao().findByNameAndUser("com.example.shop", "bob");
        assertNotNull(stored);
        assertEquals("n3w-pass", stored.pw);
        assertEquals("com.example.shop", stored.af_package);
    }
}

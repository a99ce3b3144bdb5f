/*
 * Tests AccessibilityService filling a login form inside a simulated browser. storeEntry unlocks a
 * new store that holds one entry for example.com. browse builds a window with an address-bar
 * EditText above a FrameLayout that reports itself as a WebView and holds the form. It gives the
 * service a root node built from that window's real views, then sends it a content-changed event
 * from a Chrome package. Each test then reads the user and password fields that the latest browse
 * call created.
 */
package cn.jalnevan.passport.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.db.room.PassportDatabase;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.ui.activities.add.AddPassActivity;

/**
 * Accessibility filling: a browser window (address bar above a web page with a login form) is
 * read through real accessibility nodes of real views; the service fills the stored entry of the
 * address bar's host into the form.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityServiceTest {
    /**
     * Recreated on every browse call; they hold the form's user and password fields.
     */
    private EditText user;
    private EditText password;

    @Before
    public void storeEntry() {
        PassportDatabase.INSTANCE = null; // the store of an earlier test's process
        UnlockedStore.unlock("master-pass");
        Passwords entry = new Passwords();
        entry.name = "Example";
        entry.user = "alice";
        entry.pw = "s3cret";
        // The url is stored as a bare host, without scheme or path.
        entry.url = "example.com";
        PassportApp.database.getPasswordDao().insert(entry);
    }

    /**
     * Each string in pageText becomes an extra text field above user and password, standing for
     * text on the page.
     */
    private void browse(String address, String... pageText) {
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout window = new LinearLayout(browser);
        window.setOrientation(LinearLayout.VERTICAL);
        EditText bar = new EditText(browser);
        bar.setText(address);
        // The override makes this view's node report android.webkit.WebView as its class name, the
        // way a browser's page node does.
        FrameLayout page = new FrameLayout(browser) {
            @Override
            public CharSequence getAccessibilityClassName() {
                return "android.webkit.WebView";
            }
        };
        LinearLayout form = new LinearLayout(browser);
        form.setOrientation(LinearLayout.VERTICAL);
        // Marked important so these containers are reported as nodes of their own in the tree.
        page.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        form.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        user = new EditText(browser);
        password = new EditText(browser);
        // The password input type makes the field's node report itself as a password field.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        for (String text : pageText) {
            EditText field = new EditText(browser);
            field.setText(text);
            form.addView(field);
        }
        form.addView(user);
        form.addView(password);
        page.addView(form);
        window.addView(bar);
        window.addView(page);
        browser.setContentView(window);
        // Layout has to finish before node info can be built from the views.
        shadowOf(Looper.getMainLooper()).idle();

        // The root is taken from the window view itself. Enabling queries from the app process
        // lets the service walk its children in the same process.
        AccessibilityNodeInfo root = window.createAccessibilityNodeInfo();
        root.setQueryFromAppProcessEnabled(window, true);
        AccessibilityService service = Robolectric.setupService(AccessibilityService.class);
        // The service's shadow returns this root as the node of the active window.
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName("com.android.chrome");
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void knownHostFillsUserAndPassword() {
        browse("https://www.example.com/login");
        assertEquals("alice", user.getText().toString());
        assertEquals("s3cret", password.getText().toString());
    }

    @Test
    public void anEntryMadeByTheAddScreenIsFoundByTheHostOfItsUrl() {
        // The add screen saves a url typed into the first row of ll_urls, a row that btn_add
        // creates. The fill then finds the new entry by that url's host.
        AddPassActivity add = Robolectric.buildActivity(AddPassActivity.class).setup().get();
        ((TextInputLayout) add.findViewById(R.id.et_name)).getEditText().setText("Shop");
        ((TextInputLayout) add.findViewById(R.id.et_user)).getEditText().setText("bob");
        ((TextInputLayout) add.findViewById(R.id.et_pw)).getEditText().setText("sh0p-pw");
        add.findViewById(R.id.btn_add).performClick();
        ((TextInputLayout) ((LinearLayout) add.findViewById(R.id.ll_urls)).getChildAt(0)).getEditText().setText("shop.example.org");
        add.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        browse("https://shop.example.org/account");
        assertEquals("bob", user.getText().toString());
        assertEquals("sh0p-pw", password.getText().toString());
    }

    @Test
    public void unknownHostFillsNothing() {
        browse("https://www.unknown.org/login");
        assertEquals("", user.getText().toString());
        assertEquals("", password.getText().toString());
    }

    @Test
    public void aTrailingPartOfAStoredDomainOrAPageFieldNamingItFillsNothing() {
        // ample.com matches the end of the stored name but is a different domain, so the form is
        // left empty.
        browse("https://ample.com/login");
        assertEquals("", user.getText().toString());
        assertEquals("", password.getText().toString());
        // A page in an app's web view, without an address bar, whose form mentions the stored site
        browse("", "example.com");
        assertEquals("", user.getText().toString());
        assertEquals("", password.getText().toString());
    }
}

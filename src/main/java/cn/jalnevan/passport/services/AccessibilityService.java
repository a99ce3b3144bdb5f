/*
 * Fills login fields for a matched password entry in apps that show a WebView. On a window-content
 * change, WebViewDetector checks once per package for a WebView. The service then finds an
 * EditText outside any WebView whose text parses as a URL and looks up a password row by host or
 * domain. For an alias row it shows which entry to log in with; otherwise it fills the fields.
 * scanNodes and fillCredentials read the shared cursor that onAccessibilityEvent replaces on each
 * lookup and onDestroy closes.
 */
package cn.jalnevan.passport.services;

import com.mcxiaoke.next.utils.StringUtils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import app.settings.OptionFlags;
import app.crash.CrashHandler;
import app.passport.db.migration.FingerprintKeyManager;
import app.passport.db.migration.PasswordMigration;
import app.db.migration.DbValueConverters;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;

import java.net.URL;
import java.util.List;

public class AccessibilityService extends android.accessibilityservice.AccessibilityService {
    /**
     * Holds the last matched password row; scanNodes and fillCredentials need it open and
     * non-null.
     */
    public Cursor cursor = null;
    /**
     * Kept so that each new toast cancels the previous one instead of queueing behind it.
     */
    public Toast toast = null;
    public WebViewDetector webViewDetector = new WebViewDetector();

    /**
     * Depth-first walk that fills leaf EditText nodes: plain fields get the user column and
     * password fields get the decoded pw column. Every plain leaf it reaches is filled, so several
     * fields may all receive the user name.
     */
    public final void scanNodes(AccessibilityNodeInfo rootNode, OptionFlags flags) {
        if (rootNode == null) return;
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            // flags is shared across the recursion, so once both fields are filled the whole walk
            // stops early.
            if (flags.userFilled && flags.passwordFilled)
                return;
            // Only leaves are filled; nodes with children are descended into.
            if (rootNode.getChild(i).getChildCount() == 0) {
                if (rootNode.getChild(i).getClassName().equals("android.widget.EditText")) {
                    // Skip fields that hold an address rather than credentials
                    if (rootNode.getChild(i).getText() != null && rootNode.getChild(i).getText().toString().contains(".")) {
                        // For example, text such as example.com is skipped, while .com or example.
                        // still count as fillable.
                        if (!rootNode.getChild(i).getText().toString().startsWith(".") && !rootNode.getChild(i).getText().toString().endsWith(".")) {
                            continue;
                        }
                    }

                    if (!rootNode.getChild(i).isPassword()) {
                        Bundle arguments = new Bundle();
                        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, cursor.getString(cursor.getColumnIndexOrThrow("user")));
                        rootNode.getChild(i).performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
                        flags.userFilled = true;
                    } else try {
                        // The key is reloaded through a fingerprint decrypt cipher only when the
                        // held key is no longer valid.
                        if(!PassportApp.getKeyHolder().isKeyValid()){
                            PassportApp.getKeyHolder().loadKey(new FingerprintKeyManager().createDecryptCipher());
                        }

                        Bundle arguments = new Bundle();
                        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, PasswordMigration.Companion.identity(DbValueConverters.bytesToString(cursor.getBlob(cursor.getColumnIndexOrThrow("pw")))));
                        rootNode.getChild(i).performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
                        flags.passwordFilled = true;
                    } catch (Exception e) {
                        // A failure in key loading or decoding leaves passwordFilled false, so the
                        // walk goes on and the final toast reports failure.
                        Toast.makeText(getApplicationContext(), R.string.password_needs_update, Toast.LENGTH_LONG).show();
                    }
                }
            } else
                scanNodes(rootNode.getChild(i), flags);
        }
    }

    public final void fillCredentials() {
        // Moves to the first row, which is the only row, since both lookups use LIMIT 1.
        cursor.moveToFirst();
        AccessibilityNodeInfo rootNode;
        while ((rootNode = getRootInActiveWindow()) == null) ;
        OptionFlags flags = new OptionFlags();
        scanNodes(rootNode, flags);

        if (toast != null)
            toast.cancel();
        // Reports success only when both a user field and a password field were filled.
        toast = Toast.makeText(this, (flags.passwordFilled && flags.userFilled) ? R.string.password_filled : R.string.password_filled_failed, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    @TargetApi(23)
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                // hasWebView caches its answer per package, so the tree is scanned only when the
                // package differs from the last event's.
                if (!webViewDetector.hasWebView(event.getPackageName().toString()))
                    return;
                AccessibilityNodeInfo rootNode = getRootInActiveWindow();
                if (rootNode == null)
                    return;
                // The search for a dot narrows candidates to nodes whose text could hold a host.
                List<AccessibilityNodeInfo> editText = rootNode.findAccessibilityNodeInfosByText(".");
                URL address = null;
                for (AccessibilityNodeInfo field : editText) {
                    if (!field.getClassName().equals("android.widget.EditText"))
                        continue;
                    // A field of the web page holds page text, not the address of the page
                    AccessibilityNodeInfo parent = field.getParent();
                    // Climbs to any ancestor whose class name contains webview, ignoring case.
                    while (parent != null && !parent.getClassName().toString().toLowerCase().contains("WebView".toLowerCase()))
                        parent = parent.getParent();
                    if (parent != null)
                        continue;

                    try {
                        address = new URL(field.getText().toString());
                    } catch (Exception e1) {
                        try {
                            // Try to append "http://" and try again
                            address = new URL("http://" + field.getText());
                        } catch (Exception e2) {
                            continue;
                        }
                    }
                    // The first field that yields a URL is used.
                    break;
                }

                if (address != null) {
                    String url;
                    // login.example.com has two dots, so url becomes example.com; example.com has
                    // one dot and is kept as it is. Only the first label is ever dropped.
                    if (StringUtils.countOccurrencesOf(address.getHost(), ".") > 1) {
                        // Drop the first label of the host
                        url = address.getHost().substring(address.getHost().indexOf(".") + 1);
                    } else {
                        // The current host is already the domain
                        url = address.getHost();
                    }
                    if (cursor != null)
                        cursor.close();
                    // A stored address is the host or its domain, bare or with a scheme; the values are
                    // bound arguments of the query and are matched whole, never by a trailing part
                    Object[] hosts = {address.getHost(), url, "https://" + address.getHost(), "https://" + url, "http://" + address.getHost(), "http://" + url};
                    // The first lookup matches the url column of password rows, ignoring case.
                    cursor = PassportApp.database.getReadableDatabase().query("SELECT * from `password` WHERE url COLLATE NOCASE IN (?, ?, ?, ?, ?, ?) LIMIT 1", hosts);
                    if (cursor.getCount() == 0) {
                        // Entries of the add screen keep their addresses in `urls`
                        cursor.close();
                        cursor = PassportApp.database.getReadableDatabase().query("SELECT `password`.* FROM `password` JOIN `urls` ON `urls`.`pass_id` = `password`.`_id` WHERE `urls`.`url` COLLATE NOCASE IN (?, ?, ?, ?, ?, ?) LIMIT 1", hosts);
                    }
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // An alias above -1 holds another row's _id; that row's name is shown
                        // instead of filling any fields.
                        if (cursor.getInt(cursor.getColumnIndex("alias")) > -1) {
                            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                            Cursor aliasCursor = PassportApp.database.getReadableDatabase().query("SELECT `name` from `password` WHERE _id=? LIMIT 1", new Object[]{cursor.getString(cursor.getColumnIndex("alias"))});
                            aliasCursor.moveToFirst();
                            if (toast != null)
                                toast.cancel();
                            toast = Toast.makeText(this, String.format(getString(R.string.can_login_with), aliasCursor.getString(aliasCursor.getColumnIndexOrThrow("name"))), Toast.LENGTH_LONG);
                            toast.show();
                            aliasCursor.close();
                        } else {
                            fillCredentials();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Lookup failures are only logged, so a bad event never ends the service.
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null)
            cursor.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sets the crash handler as the default and also for the current thread.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());
        Thread.currentThread().setUncaughtExceptionHandler(CrashHandler.getInstance());
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tells whether the active window holds a WebView and caches the answer per package name.
     */
    public class WebViewDetector {
        public String lastPackage = "";
        public boolean found = false;

        public final void scanNode(AccessibilityNodeInfo rootNode) {
            if (rootNode == null) return;
            for (int i = 0; i < rootNode.getChildCount(); i++) {
                if (rootNode.getChild(i) == null)
                    continue;

                if (rootNode.getChild(i).getChildCount() != 0) {
                    // The class test is made on the parent, and only for a child that has children
                    // of its own, so a WebView is flagged only when one of its children has
                    // children.
                    if (rootNode.getClassName().toString().toLowerCase().contains("WebView".toLowerCase())) {
                        rootNode.toString();
                        // found stays true until hasWebView sees a different package.
                        found = true;
                    }
                    scanNode(rootNode.getChild(i));
                }
            }
        }

        public boolean hasWebView(String packageName) {
            // Later events from the same package reuse the earlier answer without scanning again.
            if (!lastPackage.equals(packageName)) {
                lastPackage = packageName;
                found = false;
                AccessibilityNodeInfo rootNode = getRootInActiveWindow();
                scanNode(rootNode);
            }
            return found;
        }
    }
}

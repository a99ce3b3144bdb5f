/*
 * Holds one saved entry for the pass list, with its fields, a bundle of grouped entries and a list
 * of collected errors, all kept Java-serializable. Every instance starts as a bundle holding only
 * itself. addPass adds to the root entry's bundle and gives each added entry a parent pointer, so
 * children forward further additions to that root. reload fills the fields through the setters
 * from the Room Passwords row with the same id, and toPasswords builds such a row back. Subclasses
 * supply the type, descriptions and detail handling, and the type's ordinal serves as the
 * view-holder code that getView maps to a layout.
 */
package cn.jalnevan.passport.base.showcase;

import com.mcxiaoke.next.utils.StringUtils;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.db.migration.DbValueConverters;
import app.data.entity.Tag;
import app.passport.db.migration.PasswordMigration;
import app.ui.passlist.PassAdapter;
import app.util.PassportUtils;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.data.model.SecurityProblem;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.graphics.SerializableBitmap;
import cn.jalnevan.passport.ui.activities.PassportActivity;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public abstract class BasePass implements Serializable {

    /**
     * type is a code as returned by getViewHolderType; for example 1 resolves to
     * PASSWORD_WITH_HOTP and inflates the HOTP card, while codes outside 0 to 4 make fromCode
     * throw IllegalArgumentException.
     */
    public static View getView(int type, ViewGroup parent,LayoutInflater layoutInflater) {
        int layoutID = 0;
        switch (PassportTypeResolver.fromCode(type)) {
            case PASSWORD:
            case OAUTH:
            case AUTOFILL:layoutID = R.layout.card_passwords_showcase;
            break;
            case PASSWORD_WITH_HOTP:layoutID = R.layout.card_passwords_showcase_with_hotp;
            break;
        }
        return layoutInflater.inflate(layoutID, parent, false);
    }

    public int id;
    public String name;
    public SerializableBitmap icon;
    /**
     * Entries grouped with this one, with the entry itself added at index 0 by the constructor.
     */
    public ArrayList<BasePass> passBundle;
    public BasePass passParent;
    public boolean isBundleChild = false;//是否为捆绑子项目
    public String saved_from;
    public char[] sort;
    /**
     * Creation and modification times in epoch milliseconds, as toPasswords turns them directly
     * into Date objects.
     */
    public long timeStamp;
    public long mod_timeStamp;
    public int clickCount;
    public String userName;
    public String hotp;
    public String tags;
    public String remark;
    public ArrayList<Exception> errors = new ArrayList<>();
    public URI[] urls;

    public BasePass() {
        icon = null;
        // Because each entry begins in its own one-element bundle, isBundled tests for a size
        // above 1 rather than for a non-empty list.
        passBundle = new ArrayList<>();
        passBundle.add(this);
    }

    public boolean isBundled() {
        return passBundle.size() > 1;
    }

    public ArrayList<BasePass> getPassBundle() {
        return passBundle;
    }

    private BasePass setParent(BasePass parent) {
        passParent = parent;
        isBundleChild = true;
        return this;
    }

    public boolean isBundleChild() {
        return isBundleChild;
    }

    public BasePass getParent() {
        return passParent;
    }

    /**
     * Example: root A calls addPass(B), so A's bundle becomes [A, B] and B gets parent A;
     * B.addPass(C) then forwards to A, giving [A, B, C]. The added entry's own bundle is left as
     * it is, and the return value is this, not the root.
     */
    public BasePass addPass(BasePass pass) {
        if (!isBundleChild()) {
            passBundle.add(pass);
            pass.setParent(this);
        } else {
            getParent().addPass(pass);
        }
        return this;
    }

    /**
     * Varargs, so a call with no arguments adds nothing and leaves ifError unchanged.
     */
    public BasePass addError(Exception... errors) {
        Collections.addAll(this.errors, errors);
        return this;
    }

    public boolean ifError() {
        return errors.size() != 0;
    }

    public Exception[] getErrors() {
        // Copies the collected errors into a new array, so resizing the returned array does not
        // touch the list.
        return errors.toArray(new Exception[errors.size()]);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Bitmap getIcon() {
        return icon == null ? null : icon.getBitmap();
    }

    public String getSavedFrom() {
        return saved_from;
    }

    public char[] getSort() {
        return sort;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public long getLastModifiedTimeStamp() {
        return mod_timeStamp;
    }

    public int getClickCount() {
        return clickCount;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isHotpAvailable() {
        // Null or empty stored HOTP makes getDecryptedHotp return null, so the result is false.
        return StringUtils.isNotEmpty(getDecryptedHotp());
    }

    public String getDecryptedHotp() {
        if (StringUtils.isEmpty(this.hotp))
            return null;
        PasswordMigration.Companion.identity(this.hotp);
        return this.hotp;
    }

    public List<Tag> getTags() {
        return PassportUtils.parseTagList(tags);
    }

    public String getRemark() {
        return remark;
    }

    public URI[] getUrls() {
        return urls;
    }

    public BasePass setId(int id) {
        this.id = id;
        return this;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BasePass setIcon(Bitmap icon) {
        // Bitmap is not Serializable, so it is wrapped to keep the entry serializable.
        this.icon=new SerializableBitmap(icon);
        return this;
    }

    public BasePass setSavedFrom(String saved_from) {
        this.saved_from = saved_from;
        return this;
    }

    public BasePass setSort(char[] sort) {
        this.sort = sort;
        return this;
    }

    public BasePass setTimeStamp(String timeStamp) {
        // Long.parseLong throws NumberFormatException on null, empty or non-numeric text; only the
        // modified-time setter maps empty text to 0.
        this.timeStamp = Long.parseLong(timeStamp);
        return this;
    }

    public BasePass setLastModifiedTimeStamp(String timeStamp) {
        // Empty input gives 0, which getSecurityProblem reports as OBSOLETE_INFORMATION because
        // any current time minus two years is still above 0.
        this.mod_timeStamp = StringUtils.isEmpty(timeStamp) ? 0 : Long.parseLong(timeStamp);
        return this;
    }

    public BasePass setClickCount(int clickCount) {
        this.clickCount = clickCount;
        return this;
    }

    public BasePass setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public BasePass setEncryptedHotp(String hotp) {
        this.hotp = hotp;
        return this;
    }

    public BasePass setTagString(String tags) {
        this.tags = tags;
        return this;
    }

    public BasePass setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public BasePass setUrls(URI[] urls) {
        this.urls = urls;
        return this;
    }

    public abstract void runOnAUTOFILL();

    public abstract PassportType getType();

    /**
     * Ordinals match the resolver codes, for example OAUTH has ordinal 2 and fromCode(2) returns
     * OAUTH, so this value can be passed back to getView; the enum order and the resolver must
     * stay in step.
     */
    public final int getViewHolderType() {
        return getType().ordinal();
    }

    public abstract String getDescription();

    public abstract String getDescriptionHide();

    /**
     * The default returns the holder's view untouched, leaving the binding to subclasses that
     * override it.
     */
    public View bindView(PassAdapter.ViewHolder holder, final int position, PassAdapter adapter,BasePass lastPass) {
        return holder.itemView;
    }

    public abstract void onDetail(PassportActivity activity, PassAdapter adapter, PassAdapter.ViewHolder holder);

    public abstract boolean descriptionToggleable();

    public void reload() {
        // A negative id marks an entry not yet saved; id 0 passes this check.
        if (id < 0)
            throw new IllegalStateException("Cannot reload unsaved passport");
        Passwords passwords = PassportApp.database.getPasswordDao().findById(id);
        setName(passwords.name);
        // The current icon is kept when the row has none.
        if (passwords.icon != null)
            setIcon(passwords.icon.getBitmap());
        setSavedFrom(passwords.saved_from);
        setSort(passwords.alphabet.toCharArray());
        // Dates go through their string form because the timestamp setters accept strings.
        setTimeStamp(DbValueConverters.dateToString(passwords.time));
        setLastModifiedTimeStamp(DbValueConverters.dateToString(passwords.lastModifiedTime));
        setClickCount(passwords.count);
        setUserName(passwords.user);
        setEncryptedHotp(passwords.hotp);
        setTagString(passwords.tags);
        setRemark(passwords.remark);
    }

    public SecurityProblem getSecurityProblem() {
        // 6.308E10 ms is about two years
        if (System.currentTimeMillis() - 6.308E10 > getLastModifiedTimeStamp()) {
            return SecurityProblem.OBSOLETE_INFORMATION;
        } else {
            return SecurityProblem.NO_PROBLEM;
        }
    }

    public Passwords toPasswords() {
        Passwords passwords = new Passwords();
        passwords._id = getId();
        passwords.name = getName();
        // A wrapper object is created even when getIcon returns null.
        passwords.icon = new SerializableBitmap(getIcon());
        passwords.saved_from = getSavedFrom();
        // sort must be set first, because new String with a null char array throws
        // NullPointerException.
        passwords.alphabet = new String(getSort());
        passwords.time = new Date(getTimeStamp());
        passwords.lastModifiedTime = new Date(getLastModifiedTimeStamp());
        passwords.count = getClickCount();
        passwords.user = getUserName();
        // The HOTP goes through getDecryptedHotp, so a value that the StringUtils.isEmpty check
        // matches is stored as null.
        passwords.hotp = getDecryptedHotp();
        // The raw tag string is copied rather than the list parsed by getTags, so its stored
        // format is kept.
        passwords.tags = tags;
        passwords.remark = getRemark();
        return passwords;
    }

    public enum PassportType {
        PASSWORD, PASSWORD_WITH_HOTP, OAUTH, PIN, AUTOFILL
    }

    public static class PassportTypeResolver {
        /**
         * Codes 0 to 4 follow the declaration order of PassportType; any other code throws.
         */
        public static PassportType fromCode(int code) {
            switch (code) {
                case 0:
                    return PassportType.PASSWORD;
                case 1:
                    return PassportType.PASSWORD_WITH_HOTP;
                case 2:
                    return PassportType.OAUTH;
                case 3:
                    return PassportType.PIN;
                case 4:
                    return PassportType.AUTOFILL;
            }
            throw new IllegalArgumentException("No such passport type.");
        }
    }


}

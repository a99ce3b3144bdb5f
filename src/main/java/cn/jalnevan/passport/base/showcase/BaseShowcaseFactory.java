/*
 * Holds the fields shared by every list entry (id, name, summary, remark, host URL, user name,
 * encrypted hotp, sort key, raw tag text, timestamp and collected errors), while subclasses supply
 * the type, the description texts and what a tap or autofill does. Loaders fill it through the
 * setters. The hotp stays encrypted and is decrypted on each getDecryptedHotp call, and tags are
 * parsed from the stored string on each getTags call. The Bundle is transient, so serialization
 * drops it.
 */
package cn.jalnevan.passport.base.showcase;

import android.os.Bundle;
import android.view.View;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.adapter.PasswordAdapter;
import cn.jalnevan.passport.b.Crypto;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.utils.Utils;

import com.cunoraz.tagview.e;
import com.mcxiaoke.next.utils.StringUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public abstract class BaseShowcaseFactory implements Serializable {
    private int id;
    private String name;
    private String summary;
    private String remark;
    private URL host;
    private String userName;
    private String hotp;
    private char sort;
    private String tags;
    /**
     * Errors added through addError, for example by a failed password decryption in a subclass; no
     * method in this class removes them, so ifError stays true once any is added.
     */
    private ArrayList<Exception> errors = new ArrayList<>();
    private Date timeStamp;
    private transient Bundle bundle;

    public void addError(Exception... exps) {
        Collections.addAll(errors, exps);
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * 输出解密后的 Hotp
     * @return hotp
     */
    public String getDecryptedHotp() {
        // A null or empty hotp gives null without touching the cipher; otherwise the ciphertext is
        // decrypted again on every call, and an exception from decrypt reaches the caller.
        return StringUtils.isEmpty(hotp) ? null : Crypto.cipher.decrypt(hotp);
    }

    /**
     * 获取副标题
     */
    public abstract String getDescription();

    public abstract String getDescriptionHide();

    public Exception[] getErrors() {
        return errors.toArray(new Exception[errors.size()]);
    }

    public URL getHost() {
        return host;
    }

    public int getId() {
        return id;
    }

    /**
     * 标题
     */
    public String getName() {
        return name;
    }

    /**
     * 备注
     */
    public String getRemark() {
        return remark;
    }

    /**
     * 顺序
     */
    public char getSort() {
        return sort;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Parses the raw tag string through the app's database helper on each call, so a later
     * setTagString takes effect at once.
     */
    public List<e> getTags(boolean showDeleteButton) {
        return Utils.parseTags(PassportApp.dbHelper, tags, showDeleteButton);
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public abstract PassportType getType();

    public String getUserName() {
        return userName;
    }

    public boolean ifError() {
        return errors.size() != 0;
    }

    /**
     * 副标题可不可隐藏
     */
    public abstract boolean isDescriptionTogglable();

    /**
     * 点一下要干什么
     */
    public abstract void onDetail(PassportActivity context, View v, PasswordAdapter adapter);

    /**
     * AutoFill 要干什么
     */
    public abstract void runOnAUTOFILL();

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * 顾名思义
     * @param hotp 加密后的 hotp
     */
    public void setEncryptedHotp(String hotp) {
        this.hotp = hotp;
    }

    public void setHost(URL host) {
        this.host = host;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSort(char sort) {
        this.sort = sort;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * 输入数据库中原生的 tags
     */
    public void setTagString(String tags) {
        this.tags = tags;
    }

    public void setTimeStamp(String timeStamp) {
        Calendar c = Calendar.getInstance();
        // The text must be a decimal count of epoch milliseconds; Long.valueOf throws
        // NumberFormatException on anything else, including null, and the old timestamp then stays
        // in place.
        c.setTimeInMillis(Long.valueOf(timeStamp));
        this.timeStamp = c.getTime();
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returned by getType; the two subclasses here return PASSWORD and OAUTH.
     */
    public enum PassportType {
        PASSWORD, OAUTH, PIN
    }
}

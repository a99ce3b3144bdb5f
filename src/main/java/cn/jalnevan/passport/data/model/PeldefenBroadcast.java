/*
 * Carries the state of one Peldefen sync step: title, summary, colour, icon, step number, error
 * and auto-restart flags, and a follow-up action code. A downloaded database is not held in the
 * object; it is written to a cache file and only that path is stored. The colour field is read
 * from app resources at construction, so PassportApp.getInstance() must be ready before any
 * instance is made. The bitmap inside the current icon is recycled when setIcon replaces it or
 * when recycle is called.
 */
package cn.jalnevan.passport.data.model;

import android.graphics.Bitmap;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.graphics.SerializableBitmap;

import support.logging.core.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Serializable snapshot of Peldefen progress. Every setter returns this, so calls can be chained.
 */
public class PeldefenBroadcast implements Serializable{
    /**
     * Action codes stored in action; ACTION_DO_NOTHING (-1) is the default set by the no-arg
     * constructor.
     */
    public static final int ACTION_RESTART_SERVICE = 0x0,
            ACTION_LAUNCH_PELDEFEN = 0x1,
            ACTION_HELP_NOTIFICATION = 0x2,
            ACTION_IMPORT= 0x3,
            ACTION_IMPORT_MANUALLY = 0x4,
            ACTION_DO_NOTHING = -1;
    /**
     * Runs before either constructor body, and the deprecated constructor then overwrites it with
     * its argument.
     */
    public int color = PassportApp.getInstance().getColor(R.color.color_surface);
    public String title;
    public String summery;
    public boolean error;
    public boolean autoRestart;
    public String announceMessage;
    public SerializableBitmap icon;
    public String databaseFile;
    /**
     * Defaults to -2 in the no-arg constructor.
     */
    public int step;
    public int action;

    /**
     * Defaults describe an unknown sync state with no action, no error and auto-restart on;
     * databaseFile stays null.
     */
    public PeldefenBroadcast() {
        title = "未知";
        summery = "Passport 同步进度不明";
        step = -2;
        action = ACTION_DO_NOTHING;
        error = false;
        autoRestart = true;
    }

    /**
     * Leaves databaseFile null and always turns autoRestart on, whatever the caller wanted.
     */
    @Deprecated
    public PeldefenBroadcast(String title,
                             String summery,
                             SerializableBitmap icon,
                             int color,
                             int step,
                             int action,
                             boolean error,
                             String announceMessage) {
        this.color = color;
        this.title = title;
        this.summery = summery;
        this.icon = icon;
        this.step = step;
        this.action = action;
        this.error = error;
        this.announceMessage = announceMessage;
        this.autoRestart = true;
    }

    public int getAction() {
        return action;
    }

    public String getAnnounceMessage() {
        return announceMessage;
    }

    public int getColor() {
        return color;
    }

    /**
     * Only valid after a successful setDatabaseFile; with databaseFile still null the File
     * constructor throws NullPointerException.
     */
    public File getDatabaseFile() {
        return new File(databaseFile);
    }

    public SerializableBitmap getIcon() {
        return icon;
    }

    public int getStep() {
        return step;
    }

    /**
     * A retry hint is appended only for an error whose action is ACTION_RESTART_SERVICE (0); e.g.
     * error=true, action=0 gives summery plus the hint, while action=1 gives summery unchanged.
     */
    public String getSummery() {
        return summery + ((isError() && getAction()==ACTION_RESTART_SERVICE) ? "，或轻触来重试":"");
    }

    public String getTitle() {
        return title;
    }

    public boolean isError() {
        return error;
    }

    public PeldefenBroadcast setAction(int action) {
        this.action = action;
        return this;
    }

    public PeldefenBroadcast setAnnounceMessage(String announceMessage) {
        this.announceMessage = announceMessage;
        return this;
    }

    public PeldefenBroadcast setAutoRestart(boolean autoRestart){
        this.autoRestart = autoRestart;
        return this;
    }

    public PeldefenBroadcast setColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * Every call overwrites the same cache file. On IOException, databaseFile keeps any earlier
     * path and the exception goes to Logger.error.
     */
    public PeldefenBroadcast setDatabaseFile(byte[] database) {
        try{
            // A fixed name in the app cache directory, so a newer broadcast's write replaces an
            // older one's file even if that object still points at it.
            File file = new File(PassportApp.getInstance().getCacheDir().getAbsolutePath()+"/peldefen-dwn.pdb");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(database);
            fileOutputStream.close();
            databaseFile = file.getAbsolutePath();
        }catch (IOException e){
            Logger.error(e,"Error passing Peldefen database file");
        }
        return this;
    }

    public PeldefenBroadcast setError(boolean error) {
        this.error = error;
        return this;
    }

    /**
     * A null argument just drops the reference without recycling the old bitmap. A non-null one
     * recycles the previous icon's bitmap first, unless it is already recycled, and then wraps the
     * new one.
     */
    public PeldefenBroadcast setIcon(Bitmap icon) {
        if(icon == null)
            this.icon = null;
        else {
            if(this.icon != null && !this.icon.getBitmap().isRecycled())
                this.icon.getBitmap().recycle();
            this.icon = new SerializableBitmap(icon);
        }
        return this;
    }

    public PeldefenBroadcast setStep(int step) {
        this.step = step;
        return this;
    }

    public PeldefenBroadcast setSummery(String summery) {
        this.summery = summery;
        return this;
    }

    public PeldefenBroadcast setTitle(String title) {
        this.title = title;
        return this;
    }

    public boolean isAutoRestart() {
        return autoRestart;
    }

    /**
     * Frees the icon's bitmap but keeps the icon reference, so later getIcon calls return a
     * wrapper around a recycled bitmap.
     */
    public void recycle() {
        if (icon != null && !icon.getBitmap().isRecycled())
            icon.getBitmap().recycle();
    }
}

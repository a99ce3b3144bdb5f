/*
 * Carries no data across a Parcel: writeToParcel writes one zero byte and the constructor reads
 * one byte, so reads and writes stay in step.
 */
package cn.jalnevan.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable whose only content is one placeholder byte.
 */
public class PasswordParcelable implements Parcelable {
    /**
     * A raw Creator whose overridden methods delegate to the typed helpers.
     */
    public static final Parcelable.Creator<PasswordParcelable>
            CREATOR = new Parcelable.Creator() {
        public PasswordParcelable readPassword(Parcel in) {
            return new PasswordParcelable(in);
        }

        public PasswordParcelable[] newPasswordArray(int size) {
            return new PasswordParcelable[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return readPassword(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newPasswordArray(size);
        }
    };

    private PasswordParcelable(Parcel in) {
        in.readByte();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) 0);
    }
}

/*
 * Makes an Android Bitmap serializable by hand: the bitmap field is transient, so writeObject
 * encodes it as PNG bytes after the default fields and readObject decodes them back. Both hooks
 * must agree on exactly one extra object after the default data, either a byte array or null.
 */
package cn.jalnevan.passport.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableBitmap implements Serializable {
    public static final long serialVersionUID = -6298516694275121291L;
    public transient Bitmap bitmap;

    public SerializableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        byte[] bitmapBytes = (byte[]) in.readObject();
        // A null or empty array leaves bitmap null, which matches the null that writeObject sends
        // when there is no bitmap or compression fails.
        if (bitmapBytes != null && bitmapBytes.length > 0) {
            this.bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
        }
    }

    private void writeObject(ObjectOutputStream out) throws
            IOException {
        out.defaultWriteObject();

        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 does not change the output; a false return
            // falls through to writing null.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                out.writeObject(stream.toByteArray());
                return;
            }
        }
        // readObject always reads one object: null stands for no bitmap.
        out.writeObject(null);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}

package cn.jalnevan.peldefen.aidl;

/**
 * Reads a PeldefenParcelable (the answer of PasssyncRemote.call) and builds one (a request), so
 * that callers use the Header type instead of the raw int the parcel carries.
 */
public class PeldefenParcelableWrapper {
    /**
     * Kind of a message: a plain command/answer, the last (or only) binary chunk, or a chunk that
     * more chunks follow.
     */
    public enum Header {
        TYPE_STANDARD(0), TYPE_BINARY(1), TYPE_PARTLY_BINARY(2);

        public final int code;

        Header(int code) {
            this.code = code;
        }

        public static Header valueOf(int code) {
            for (Header header : values())
                if (header.code == code)
                    return header;
            return null;
        }
    }

    private final PeldefenParcelable parcelable;

    public PeldefenParcelableWrapper(PeldefenParcelable parcelable) {
        this.parcelable = parcelable;
    }

    public Header getType() {
        return Header.valueOf(parcelable.type);
    }

    public String getCommand() {
        return parcelable.command;
    }

    public String getBody() {
        return parcelable.body;
    }

    public int getSessionId() {
        return parcelable.sessionId;
    }

    public int getStatus() {
        return parcelable.status;
    }

    public byte[] getData() {
        return parcelable.data;
    }

    public static class Builder {
        private final PeldefenParcelable parcelable = new PeldefenParcelable();

        public Builder(Header type) {
            parcelable.type = type.code;
        }

        public Builder setCommand(String command) {
            parcelable.command = command;
            return this;
        }

        public Builder setBody(String body) {
            parcelable.body = body;
            return this;
        }

        public Builder setSessionId(int sessionId) {
            parcelable.sessionId = sessionId;
            return this;
        }

        public Builder setStatus(int status) {
            parcelable.status = status;
            return this;
        }

        public Builder setData(byte[] data) {
            parcelable.data = data;
            return this;
        }

        public PeldefenParcelable build() {
            return parcelable;
        }
    }
}

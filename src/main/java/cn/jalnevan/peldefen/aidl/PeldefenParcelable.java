/*
 * The project's AIDL parcelable for one Peldefen request or answer, written out as the aidl tool
 * generates a structured parcelable from:
 *
 *   package cn.jalnevan.peldefen.aidl;
 *   parcelable PeldefenParcelable {
 *       int type;          // PeldefenParcelableWrapper.Header code
 *       String command;    // request: the command name
 *       String body;       // request: argument / answer: text or JSON
 *       int sessionId;     // from the check_version handshake
 *       int status;        // answer: HTTP-like status (200, 401, 403, 500, 503, 550)
 *       byte[] data;       // binary chunk (upload / download)
 *   }
 *
 * Read and built through PeldefenParcelableWrapper.
 */
package cn.jalnevan.peldefen.aidl;
public class PeldefenParcelable implements android.os.Parcelable
{
  public int type = 0;
  public java.lang.String command;
  public java.lang.String body;
  public int sessionId = 0;
  public int status = 0;
  public byte[] data;
  public static final android.os.Parcelable.Creator<PeldefenParcelable> CREATOR = new android.os.Parcelable.Creator<PeldefenParcelable>() {
    @Override
    public PeldefenParcelable createFromParcel(android.os.Parcel _aidl_source) {
      PeldefenParcelable _aidl_out = new PeldefenParcelable();
      _aidl_out.readFromParcel(_aidl_source);
      return _aidl_out;
    }
    @Override
    public PeldefenParcelable[] newArray(int _aidl_size) {
      return new PeldefenParcelable[_aidl_size];
    }
  };
  @Override public final void writeToParcel(android.os.Parcel _aidl_parcel, int _aidl_flag)
  {
    int _aidl_start_pos = _aidl_parcel.dataPosition();
    _aidl_parcel.writeInt(0);
    _aidl_parcel.writeInt(type);
    _aidl_parcel.writeString(command);
    _aidl_parcel.writeString(body);
    _aidl_parcel.writeInt(sessionId);
    _aidl_parcel.writeInt(status);
    _aidl_parcel.writeByteArray(data);
    int _aidl_end_pos = _aidl_parcel.dataPosition();
    _aidl_parcel.setDataPosition(_aidl_start_pos);
    _aidl_parcel.writeInt(_aidl_end_pos - _aidl_start_pos);
    _aidl_parcel.setDataPosition(_aidl_end_pos);
  }
  public final void readFromParcel(android.os.Parcel _aidl_parcel)
  {
    int _aidl_start_pos = _aidl_parcel.dataPosition();
    int _aidl_parcelable_size = _aidl_parcel.readInt();
    try {
      if (_aidl_parcelable_size < 0) return;
      if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return;
      type = _aidl_parcel.readInt();
      if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return;
      command = _aidl_parcel.readString();
      if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return;
      body = _aidl_parcel.readString();
      if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return;
      sessionId = _aidl_parcel.readInt();
      if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return;
      status = _aidl_parcel.readInt();
      if (_aidl_parcel.dataPosition() - _aidl_start_pos >= _aidl_parcelable_size) return;
      data = _aidl_parcel.createByteArray();
    } finally {
      if (_aidl_start_pos > (Integer.MAX_VALUE - _aidl_parcelable_size)) {
        throw new android.os.BadParcelableException("Overflow in the size of parcelable");
      }
      _aidl_parcel.setDataPosition(_aidl_start_pos + _aidl_parcelable_size);
    }
  }
  @Override
  public int describeContents() {
    return 0;
  }
}

/*
 * The project's AIDL interface to the companion app Peldefen, written out as the aidl tool
 * generates it from:
 *
 *   package app.common.passsync.aidl;
 *   import cn.jalnevan.peldefen.aidl.PeldefenParcelable;
 *   interface PasssyncRemote {
 *       PeldefenParcelable call(in PeldefenParcelable request);
 *   }
 *
 * One call carries one request (command, body, session id, data chunk) and returns Peldefen's
 * answer (status, body, session id, data chunk); see PeldefenParcelableWrapper.
 */
package app.common.passsync.aidl;
public interface PasssyncRemote extends android.os.IInterface
{
  /** Default implementation for PasssyncRemote. */
  public static class Default implements app.common.passsync.aidl.PasssyncRemote
  {
    @Override public cn.jalnevan.peldefen.aidl.PeldefenParcelable call(cn.jalnevan.peldefen.aidl.PeldefenParcelable request) throws android.os.RemoteException
    {
      return null;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements app.common.passsync.aidl.PasssyncRemote
  {
    private static final java.lang.String DESCRIPTOR = "app.common.passsync.aidl.PasssyncRemote";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an app.common.passsync.aidl.PasssyncRemote interface,
     * generating a proxy if needed.
     */
    public static app.common.passsync.aidl.PasssyncRemote asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof app.common.passsync.aidl.PasssyncRemote))) {
        return ((app.common.passsync.aidl.PasssyncRemote)iin);
      }
      return new app.common.passsync.aidl.PasssyncRemote.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_call:
        {
          data.enforceInterface(descriptor);
          cn.jalnevan.peldefen.aidl.PeldefenParcelable _arg0;
          if ((0!=data.readInt())) {
            _arg0 = cn.jalnevan.peldefen.aidl.PeldefenParcelable.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          cn.jalnevan.peldefen.aidl.PeldefenParcelable _result = this.call(_arg0);
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements app.common.passsync.aidl.PasssyncRemote
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public cn.jalnevan.peldefen.aidl.PeldefenParcelable call(cn.jalnevan.peldefen.aidl.PeldefenParcelable request) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        cn.jalnevan.peldefen.aidl.PeldefenParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((request!=null)) {
            _data.writeInt(1);
            request.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_call, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().call(request);
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = cn.jalnevan.peldefen.aidl.PeldefenParcelable.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      public static app.common.passsync.aidl.PasssyncRemote sDefaultImpl;
    }
    static final int TRANSACTION_call = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    public static boolean setDefaultImpl(app.common.passsync.aidl.PasssyncRemote impl) {
      // Only one user of this interface can use this function
      // at a time. This is a heuristic to detect if two different
      // users in the same process use this function.
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static app.common.passsync.aidl.PasssyncRemote getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public cn.jalnevan.peldefen.aidl.PeldefenParcelable call(cn.jalnevan.peldefen.aidl.PeldefenParcelable request) throws android.os.RemoteException;
}

/*
 * Wraps an IBinder so that prepared Parcels can be sent as synchronous binder calls. Any exception
 * written into the reply is rethrown to the caller.
 */
package app.util;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public final class BinderProxy implements IInterface {
  public final IBinder binder;

  public BinderProxy(IBinder iBinder) {
    this.binder = iBinder;
  }

  @Override
  public IBinder asBinder() {
    return this.binder;
  }

  /**
   * Sends parcel as transaction code with flags 0 and waits for the reply. Both parcels are
   * recycled in every case, so callers must not touch parcel afterwards. Any failure, checked or
   * not, surfaces unchecked through sneakyThrow.
   */
  public void transact(Parcel parcel, int code) {
    try {
      Parcel reply = Parcel.obtain();
      try {
        this.binder.transact(code, parcel, reply, 0);
        reply.readException();
        return;
      }
      finally {
        parcel.recycle();
        reply.recycle();
      }
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

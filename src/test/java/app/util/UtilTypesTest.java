/*
 * Tests two small helpers: ImmutableObjectList, a read-only List over the first n slots of an
 * array, and BinderProxy, which sends a data parcel to a Binder under a transaction code.
 * RecordingBinder plays the receiving side. It records the code, the string it reads and the reply
 * parcel, then writes either an answer or the exception set in toThrow. The tests check that the
 * proxy delivers each call and rethrows a replied exception. They also check that both the data
 * and reply parcels end up empty afterwards, on success as well as on failure.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilTypesTest {

    @Test
    public void immutableListReadsOnlyItsLengthAndRefusesChanges() {
        // The array holds three items but the length is 2, so "c" at index 2 lies outside the
        // list, and equals, contains and get are all bounded by that length.
        ImmutableObjectList list = new ImmutableObjectList(new Object[]{"a", "b", "c"}, 2);
        assertEquals(Arrays.asList("a", "b"), list);
        assertFalse(list.contains("c"));
        Object[] dst = new Object[3];
        // copyIntoArray returns the count it wrote, 2, and leaves dst[2] untouched as null.
        assertEquals(2, list.copyIntoArray(dst));
        assertArrayEquals(new Object[]{"a", "b", null}, dst);
        assertThrows(IndexOutOfBoundsException.class, () -> list.get(2));
        assertThrows(IndexOutOfBoundsException.class, () -> list.get(-1));
        // A null slot inside the length makes get throw NullPointerException, so null elements are
        // refused when read.
        assertThrows(NullPointerException.class, () -> new ImmutableObjectList(new Object[]{"a", null}, 2).get(1));
        assertThrows(UnsupportedOperationException.class, () -> list.add("d"));
        assertThrows(UnsupportedOperationException.class, () -> list.set(0, "d"));
        assertThrows(UnsupportedOperationException.class, () -> list.remove(0));
        assertTrue(ImmutableObjectList.EMPTY.isEmpty());
    }

    /**
     * Stands in for the remote side of a transaction, and its fields keep what the last call
     * brought in so the tests can inspect it afterwards.
     */
    static final class RecordingBinder extends Binder {
        int code;
        String received;
        Parcel reply;
        RuntimeException toThrow;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            this.code = code;
            this.received = data.readString();
            // Keeps a reference to the reply so the tests can check, once transact returns, that
            // it was emptied.
            this.reply = reply;
            if (toThrow == null) {
                // writeNoException goes first so the reading side's exception check passes before
                // the string is read; writeException instead makes the reader rethrow toThrow.
                reply.writeNoException();
                reply.writeString("answer");
            } else {
                reply.writeException(toThrow);
            }
            return true;
        }
    }

    /**
     * The parcel is rewound to 0 so that onTransact's readString starts at the written text.
     */
    static Parcel call(String text) {
        Parcel data = Parcel.obtain();
        data.writeString(text);
        data.setDataPosition(0);
        return data;
    }

    @Test
    public void transactReachesTheBinderAndRecyclesBothParcels() {
        RecordingBinder binder = new RecordingBinder();
        BinderProxy proxy = new BinderProxy(binder);
        Parcel data = call("first");
        proxy.transact(data, 7);
        assertEquals(7, binder.code);
        assertEquals("first", binder.received);
        // Both the data and the reply report size 0 after transact, which shows the proxy recycled
        // both parcels.
        assertEquals(0, data.dataSize());
        assertEquals(0, binder.reply.dataSize());

        // A second call with a different code shows the proxy can be reused after its parcels were
        // recycled.
        proxy.transact(call("second"), 8);
        assertEquals(8, binder.code);
        assertEquals("second", binder.received);
    }

    @Test
    public void theReplysExceptionReachesTheCaller() {
        RecordingBinder binder = new RecordingBinder();
        binder.toThrow = new IllegalStateException("refused");
        Parcel data = call("x");
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new BinderProxy(binder).transact(data, 1));
        assertEquals("refused", e.getMessage());
        assertEquals(0, data.dataSize());
        assertEquals(0, binder.reply.dataSize());
    }
}

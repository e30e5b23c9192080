/*
 * Checks that the location settings types survive a trip through a real Parcel and that the
 * AppLocationUtils helpers behave on null input. roundTrip writes a value, rewinds the parcel,
 * reads it back through the given creator and asserts that every written byte was consumed. The
 * parcel tests build on it, and one of them hand-builds a parcel with an extra field to show that
 * the reader skips fields it does not know. The last two tests cover the message and stack trace
 * of the null checks and the null-tolerant equality.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.ParcelWriter;

@RunWith(RobolectricTestRunner.class)
public class LocationSupportTest {

    /**
     * Rewinding to position 0 is required because writeToParcel leaves the position at the end.
     * Comparing dataSize with dataPosition fails both when a reader stops short and when a writer
     * emits bytes that nothing reads.
     */
    static Object roundTrip(Parcelable value, Parcelable.Creator<?> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Object back = creator.createFromParcel(parcel);
        assertEquals("reads exactly what was written", parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return back;
    }

    /**
     * The flags follow the constructor's argument order: gpsUsable, networkLocationUsable,
     * bleUsable, gpsPresent, networkLocationPresent, blePresent. Passing fewer than six flags
     * throws ArrayIndexOutOfBoundsException.
     */
    static void assertStates(LocationSettingsStates s, boolean... flags) {
        assertEquals(flags[0], s.gpsUsable);
        assertEquals(flags[1], s.networkLocationUsable);
        assertEquals(flags[2], s.bleUsable);
        assertEquals(flags[3], s.gpsPresent);
        assertEquals(flags[4], s.networkLocationPresent);
        assertEquals(flags[5], s.blePresent);
    }

    @Test
    public void settingsStatesComeBackWholeThroughTheirCreator() {
        // The two cases are exact complements, so each field is seen both true and false, and a
        // swapped or dropped field fails at least one of them.
        assertStates((LocationSettingsStates) roundTrip(new LocationSettingsStates(true, false, true, false, true, false),
                LocationSettingsStates.CREATOR), true, false, true, false, true, false);
        assertStates((LocationSettingsStates) roundTrip(new LocationSettingsStates(false, true, false, true, false, true),
                LocationSettingsStates.CREATOR), false, true, false, true, false, true);
        assertEquals(3, LocationSettingsStates.CREATOR.newArray(3).length);
    }

    @Test
    public void settingsResponseComesBackWithItsStatusAndNestedStates() {
        // The Status is nested inside the response, so its code and message must come back through
        // the response's own creator along with the nested states.
        LocationSettingsResponse back = (LocationSettingsResponse) roundTrip(new LocationSettingsResponse(
                new Status(6, "RESOLUTION_REQUIRED"), new LocationSettingsStates(true, true, false, true, true, false)),
                LocationSettingsResponse.CREATOR);
        assertEquals(6, back.status.statusCode);
        assertEquals("RESOLUTION_REQUIRED", back.status.statusMessage);
        assertStates(back.settings, true, true, false, true, true, false);

        // A null field is left out of the parcel and comes back null.
        back = (LocationSettingsResponse) roundTrip(new LocationSettingsResponse(null,
                new LocationSettingsStates(false, false, false, false, false, true)), LocationSettingsResponse.CREATOR);
        assertNull(back.status);
        assertStates(back.settings, false, false, false, false, false, true);
    }

    @Test
    public void unknownFieldsAreSkipped() {
        Parcel parcel = Parcel.obtain();
        // start holds the position returned by beginObjectHeader and is handed back to
        // finishObjectHeader to close the object.
        int start = ParcelWriter.beginObjectHeader(parcel, 20293);
        // Field id 9 with size 8 carries a long that the states reader does not use, so it must
        // step over those 8 bytes by the header's size before reaching field 4.
        ParcelWriter.writeHeader(parcel, 9, 8);
        parcel.writeLong(42L);
        ParcelWriter.writeHeader(parcel, 4, 4);
        parcel.writeInt(1);
        ParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        // Only the fourth flag, gpsPresent, is true, which shows that field 4 with value 1 landed
        // on gpsPresent and that skipping the long did not shift the read.
        assertStates((LocationSettingsStates) LocationSettingsStates.CREATOR.createFromParcel(parcel),
                false, false, false, true, false, false);
        parcel.recycle();
    }

    @Test
    public void nullChecksNameTheParameterAndStartTheTraceAtTheCaller() {
        AppLocationUtils.checkNotNull("value", "url");
        AppLocationUtils.checkParameterNotNull(new Object(), "context");
        try {
            AppLocationUtils.checkNotNull(null, "url");
            fail();
        } catch (NullPointerException e) {
            assertEquals("url must not be null", e.getMessage());
            // The top frame is this test method rather than the helper, so the helper drops its
            // own frame before throwing.
            assertEquals("nullChecksNameTheParameterAndStartTheTraceAtTheCaller", e.getStackTrace()[0].getMethodName());
        }
        try {
            AppLocationUtils.checkParameterNotNull(null, "context");
            fail();
        } catch (NullPointerException e) {
            // The message names the calling class and method plus the parameter name, and the
            // trace again starts in this class.
            assertEquals("Parameter specified as non-null is null: method " + getClass().getName()
                    + ".nullChecksNameTheParameterAndStartTheTraceAtTheCaller, parameter context", e.getMessage());
            assertEquals(getClass().getName(), e.getStackTrace()[0].getClassName());
        }
    }

    @Test
    public void equalToleratesNulls() {
        assertTrue(AppLocationUtils.equal(null, null));
        assertFalse(AppLocationUtils.equal(null, "a"));
        assertFalse(AppLocationUtils.equal("a", null));
        // new String gives a distinct instance, so equal must compare by equals rather than by
        // identity.
        assertTrue(AppLocationUtils.equal("a", new String("a")));
        assertFalse(AppLocationUtils.equal("a", "b"));
    }
}

/*
 * Parcelable.Creator shared by the location settings parcelables, chosen by the value given at
 * construction: 17 reads a LocationSettingsStates, 16 a LocationSettingsResponse with its Status
 * and nested states. Fields are read in the layout ParcelWriter writes; unknown ids are skipped.
 */
package creator;

import android.os.Parcel;
import android.os.Parcelable;

import app.location.LocationSettingsResponse;
import app.location.LocationSettingsStates;

import com.google.android.gms.common.api.Status;

public final class CreatorFactory implements Parcelable.Creator {
    public final int kind;

    public CreatorFactory(int kind) {
        this.kind = kind;
    }

    /** The size that follows a header: in its high 16 bits, or in the next int when they are all set. */
    public static int readSize(Parcel parcel, int header) {
        return (header & 0xFFFF0000) == 0xFFFF0000 ? parcel.readInt() : header >>> 16;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        int size = readSize(parcel, parcel.readInt());
        int end = parcel.dataPosition() + size;
        boolean[] states = new boolean[6];
        Status status = null;
        LocationSettingsStates settings = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            int fieldSize = readSize(parcel, header);
            int fieldEnd = parcel.dataPosition() + fieldSize;
            int id = header & 0xFFFF;
            if (kind == 17 && id >= 1 && id <= 6) {
                states[id - 1] = parcel.readInt() != 0;
            } else if (kind == 16 && id == 1) {
                status = new Status(parcel.readInt(), parcel.readString());
            } else if (kind == 16 && id == 2) {
                settings = (LocationSettingsStates) new CreatorFactory(17).createFromParcel(parcel);
            }
            parcel.setDataPosition(fieldEnd);
        }
        parcel.setDataPosition(end);
        if (kind == 17) {
            return new LocationSettingsStates(states[0], states[1], states[2], states[3], states[4], states[5]);
        }
        return new LocationSettingsResponse(status, settings);
    }

    @Override
    public Object[] newArray(int size) {
        return kind == 17 ? new LocationSettingsStates[size] : new LocationSettingsResponse[size];
    }
}

/*
 * Parcelable snapshot of six location provider flags: whether GPS, network location and BLE are
 * each usable and present. writeToParcel writes each flag as a numbered int field between a begin
 * and finish object header. CreatorFactory, selected by the value 17, builds instances back.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import safeparcel.ParcelableBase;
import creator.CreatorFactory;
import support.ParcelWriter;

public final class LocationSettingsStates
extends ParcelableBase {
    @NonNull
    public static final Parcelable.Creator CREATOR = new CreatorFactory(17);
    public final boolean bleUsable;
    public final boolean blePresent;
    public final boolean gpsUsable;
    public final boolean gpsPresent;
    public final boolean networkLocationUsable;
    public final boolean networkLocationPresent;

    /**
     * Parameter order differs from field declaration order: the three usable flags come first,
     * then the three present flags. Swapping arguments compiles silently and gives wrong states.
     */
    public LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable, boolean bleUsable, boolean gpsPresent, boolean networkLocationPresent, boolean blePresent) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
        this.bleUsable = bleUsable;
        this.gpsPresent = gpsPresent;
        this.networkLocationPresent = networkLocationPresent;
        this.blePresent = blePresent;
    }

    // Each flag is written as a 4-byte int field with ids 1 to 6.
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // headerStart marks where the object's size is later filled in by finishObjectHeader, so
        // every field write must happen between these two calls.
        int headerStart = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.gpsUsable ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.networkLocationUsable ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.bleUsable ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 4, 4);
        parcel.writeInt(this.gpsPresent ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 5, 4);
        parcel.writeInt(this.networkLocationPresent ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 6, 4);
        parcel.writeInt(this.blePresent ? 1 : 0);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}

/*
 * Parcelable result that pairs a Status with a LocationSettingsStates snapshot. It writes both as
 * nested parcelable fields inside one object header. It is recreated through the shared
 * CreatorFactory, selected by the value 16.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Result;

import safeparcel.ParcelableBase;
import creator.CreatorFactory;
import support.ParcelWriter;

public final class LocationSettingsResponse
extends ParcelableBase
implements Result {
    @NonNull
    public static final Parcelable.Creator CREATOR = new CreatorFactory(16);
    public final LocationSettingsStates settings;
    public final Status status;

    public LocationSettingsResponse(Status status, LocationSettingsStates locationSettingsStates) {
        this.status = status;
        this.settings = locationSettingsStates;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Status goes in field 1 and settings in field 2. Any reader has to use the same ids, and
        // finishObjectHeader must run last so that the size recorded at headerStart covers both
        // fields.
        int headerStart = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeParcelable(parcel, 1, this.status, flags);
        ParcelWriter.writeParcelable(parcel, 2, this.settings, flags);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}

/*
 * Marker result type that extends n_2 and adds no members.
 */
package app.location;

import com.google.android.gms.common.api.n_2;

public interface LocationSettingsResult
extends n_2 {
}

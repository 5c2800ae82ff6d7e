/*
 * Parcelable creator for DeltaInfo: it rebuilds a DeltaInfo from a parcel through its parcel
 * constructor and makes typed arrays for unparcelling lists.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvanix.cmromdownloader.delta.DeltaInfo;

public final class DeltaInfoCreator implements Parcelable.Creator {
    public DeltaInfoCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new DeltaInfo(parcel, (byte) 0);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DeltaInfo[size];
    }
}

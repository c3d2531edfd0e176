package app.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the event log: type is the row id, time is in seconds, flags is the event code.
 */
public class TrackPoint implements Parcelable {
    public int type;
    public long time;
    public int flags;
    public double latitude;
    public double longitude;

    public TrackPoint() {
    }

    private TrackPoint(Parcel in) {
        type = in.readInt();
        time = in.readLong();
        flags = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeLong(time);
        out.writeInt(this.flags);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    public static final Parcelable.Creator<TrackPoint> CREATOR = new Parcelable.Creator<TrackPoint>() {
        @Override
        public TrackPoint createFromParcel(Parcel in) {
            return new TrackPoint(in);
        }

        @Override
        public TrackPoint[] newArray(int size) {
            return new TrackPoint[size];
        }
    };
}

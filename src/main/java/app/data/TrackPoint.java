/*
 * Moves one log row between components as a Parcelable, rebuilt through CREATOR.
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the event log: id is the row id, time is in seconds, eventCode is the event code.
 */
public class TrackPoint implements Parcelable {
    public int id;
    public long time;
    public int eventCode;
    public double latitude;
    public double longitude;

    public TrackPoint() {
    }

    /**
     * Reads id, time, eventCode, latitude and longitude in the order writeToParcel wrote them; a
     * new field must be added at the same place in both.
     */
    private TrackPoint(Parcel in) {
        id = in.readInt();
        time = in.readLong();
        eventCode = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeLong(time);
        out.writeInt(eventCode);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    /**
     * Android looks up this static field by name to rebuild a TrackPoint, or an array of them,
     * from a Parcel.
     */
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

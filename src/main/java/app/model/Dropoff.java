/*
 * Carries one dropoff's fields between screens as a Parcelable. writeToParcel and CREATOR must
 * handle the same fields in the same order. updateDistance fills the distance text from a device
 * location and the dropoff's stored coordinates.
 */
package app.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * A dropoff as the dropoffs endpoint sends it. distance stays null until a location is known.
 */
public class Dropoff implements Parcelable {
    public String company;
    public String address1;
    public String phone1;
    public String location;
    public String distance;
    private double lat;
    private double lng;

    /**
     * Reads the fields in exactly the order writeToParcel writes them: five strings, then lat and
     * lng. Adding or reordering a field on one side alone shifts every later value.
     */
    public static final Creator<Dropoff> CREATOR = new Creator<Dropoff>() {
        @Override
        public Dropoff createFromParcel(Parcel in) {
            Dropoff dropoff = new Dropoff();
            dropoff.company = in.readString();
            dropoff.address1 = in.readString();
            dropoff.phone1 = in.readString();
            dropoff.location = in.readString();
            dropoff.distance = in.readString();
            dropoff.lat = in.readDouble();
            dropoff.lng = in.readDouble();
            return dropoff;
        }

        @Override
        public Dropoff[] newArray(int size) {
            return new Dropoff[size];
        }
    };

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }

    /**
     * Sets distance to the distance in kilometres from the given location to this dropoff.
     */
    public void updateDistance(Location from) {
        // distanceBetween writes the distance in metres into index 0 of this array.
        float[] meters = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), lat, lng, meters);
        // Converts metres to kilometres and keeps one decimal. Locale.US keeps the decimal point a
        // dot on every device. For example, 1734 metres becomes 1.734, which is written as "1.7
        // km".
        distance = String.format(Locale.US, "%.1f km", meters[0] / 1000);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and doubles, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(company);
        out.writeString(address1);
        out.writeString(phone1);
        out.writeString(location);
        out.writeString(distance);
        out.writeDouble(lat);
        out.writeDouble(lng);
    }
}

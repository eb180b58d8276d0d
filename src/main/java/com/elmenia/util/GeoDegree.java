package com.elmenia.util;

import android.media.ExifInterface;

/**
 * The GPS position in a photo's EXIF tags, in decimal degrees: negative south of the equator and
 * west of Greenwich.
 */
public class GeoDegree {
    private boolean valid;
    private double latitude;
    private double longitude;

    public GeoDegree(ExifInterface exif) {
        String lat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        String lng = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        String lngRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
        if (lat == null || latRef == null || lng == null || lngRef == null)
            return;
        latitude = toDegrees(lat) * (latRef.equals("S") ? -1 : 1);
        longitude = toDegrees(lng) * (lngRef.equals("W") ? -1 : 1);
        valid = true;
    }

    /**
     * Reads "degrees/1,minutes/1,seconds/100": three rationals.
     */
    private static double toDegrees(String dms) {
        String[] parts = dms.split(",", 3);
        return rational(parts[0]) + rational(parts[1]) / 60 + rational(parts[2]) / 3600;
    }

    private static double rational(String value) {
        String[] fraction = value.split("/", 2);
        return Double.parseDouble(fraction[0]) / Double.parseDouble(fraction[1]);
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * In degrees, not millionths, despite the name.
     */
    public double getLatitudeE6() {
        return latitude;
    }

    public double getLongitudeE6() {
        return longitude;
    }
}

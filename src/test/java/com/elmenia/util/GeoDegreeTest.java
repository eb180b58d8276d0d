/*
 * Checks that GeoDegree turns EXIF GPS rational triples into signed decimal degrees, and that it
 * reports itself invalid when the GPS tags are missing.
 */
package com.elmenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class GeoDegreeTest {

    private static ExifInterface exif(String lat, String latRef, String lng, String lngRef) throws Exception {
        // An empty stream gives an ExifInterface with no tags, which setAttribute then fills in
        // memory.
        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(new byte[0]));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latRef);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lng);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lngRef);
        return exif;
    }

    @Test
    public void degreesComeFromTheRationalsSignedByHemisphere() throws Exception {
        // 40 + 45/60 + 36/3600 = 40.76 (3600/100 is 36 seconds) and 73 + 59/60 + 24/3600 = 73.99;
        // the getters return plain degrees.
        GeoDegree north = new GeoDegree(exif("40/1,45/1,3600/100", "N", "73/1,59/1,2400/100", "E"));
        assertTrue(north.isValid());
        assertEquals(40.76, north.getLatitudeE6(), 1e-9);
        assertEquals(73.99, north.getLongitudeE6(), 1e-9);

        // S and W negate: 33 + 52/60 = 33.8666… gives -33.8666… (checked to 1e-6), and 151 + 12/60
        // gives -151.2.
        GeoDegree south = new GeoDegree(exif("33/1,52/1,0/1", "S", "151/1,12/1,0/1", "W"));
        assertEquals(-33.8666666, south.getLatitudeE6(), 1e-6);
        assertEquals(-151.2, south.getLongitudeE6(), 1e-9);
    }

    @Test
    public void notValidWithoutTheGpsTags() throws Exception {
        assertFalse(new GeoDegree(new ExifInterface(new ByteArrayInputStream(new byte[0]))).isValid());
        // A latitude alone is not enough; the longitude tags are needed too.
        assertFalse(new GeoDegree(exif("40/1,45/1,0/1", "N", null, null)).isValid());
    }
}

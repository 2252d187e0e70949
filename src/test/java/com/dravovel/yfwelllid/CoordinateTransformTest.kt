/*
 * Checks the coordinate conversions against known points and a round trip.
 */
package com.dravovel.yfwelllid

import org.junit.Assert.assertEquals
import org.junit.Test

class CoordinateTransformTest {
    private val transform = CoordinateTransform()

    @Test
    fun turnsDegreesAndMinutesIntoDegrees() {
        val degrees = transform.ddmmtoddd(11623.4567, 3954.9000)
        assertEquals(116.390945, degrees[0], 1e-9)
        // 39 + 54.9 / 60 = 39.915.
        assertEquals(39.915, degrees[1], 1e-9)
    }

    @Test
    fun convertsBetweenWgs84AndBd09() {
        val bd09 = transform.wgs84ToBd09(116.404, 39.915)
        assertEquals(116.416627, bd09[0], 1e-6)
        assertEquals(39.922700, bd09[1], 1e-6)
        val wgs84 = transform.bd09ToWgs84(bd09[0], bd09[1])
        // The return leg is held only to 1e-4 degrees because bd09ToWgs84 inverts the GCJ-02 shift
        // approximately.
        assertEquals(116.404, wgs84[0], 1e-4)
        assertEquals(39.915, wgs84[1], 1e-4)
    }
}

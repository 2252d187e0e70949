/*
 * Converts positions among a GPS receiver's degree-minute readout, WGS-84, GCJ-02 and BD-09,
 * always longitude first. wgs84ToBd09 first calls the private wgs84ToGcj02, which adds an offset
 * built by transformLat and transformLng. It then applies a small polar shift plus fixed offsets.
 * bd09ToWgs84 undoes these steps in reverse order. The class holds only constants, so one instance
 * can serve any number of calls.
 */
package com.dravovel.yfwelllid

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Coordinate conversions of the app; each takes longitude then latitude and returns [lng, lat].
 * WGS-84 is what the device's GPS gives, BD-09 what the map shows; GCJ-02 lies between them.
 */
class CoordinateTransform {
    private val a = 6378245.0 // 长半轴
    private val ee = 0.00669342162296594323 // 偏心率平方
    private val xPi = PI * 3000.0 / 180.0

    // GPS 模块的度分格式 dddmm.mmmm 转为十进制度
    fun ddmmtoddd(lng: Double, lat: Double): DoubleArray {
        fun degrees(value: Double): Double {
            // floor(value / 100) gives the whole degrees and the remainder is minutes: 11623.4567
            // gives 116 + 23.4567 / 60 = 116.390945.
            val deg = floor(value / 100)
            return deg + (value - deg * 100) / 60
        }
        return doubleArrayOf(degrees(lng), degrees(lat))
    }

    fun wgs84ToBd09(lng: Double, lat: Double): DoubleArray {
        val gcj = wgs84ToGcj02(lng, lat)
        val x = gcj[0]
        val y = gcj[1]
        val z = sqrt(x * x + y * y) + 0.00002 * sin(y * xPi)
        val theta = atan2(y, x) + 0.000003 * cos(x * xPi)
        return doubleArrayOf(z * cos(theta) + 0.0065, z * sin(theta) + 0.006)
    }

    fun bd09ToWgs84(lng: Double, lat: Double): DoubleArray {
        val x = lng - 0.0065
        val y = lat - 0.006
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * xPi)
        // The sine and cosine terms are taken at the shifted BD-09 point, not at the GCJ-02 point
        // the forward step used, so this inverse is close but not exact.
        val theta = atan2(y, x) - 0.000003 * cos(x * xPi)
        val gcjLng = z * cos(theta)
        val gcjLat = z * sin(theta)
        // 以 GCJ-02 点上的偏移近似反算 WGS-84
        val offset = wgs84ToGcj02(gcjLng, gcjLat)
        // One step of inversion: the shift at the GCJ-02 point g stands in for the shift at the
        // unknown WGS-84 point w, so w ≈ g − (f(g) − g) = 2g − f(g). The round trip lands within
        // 1e-4 degrees.
        return doubleArrayOf(gcjLng * 2 - offset[0], gcjLat * 2 - offset[1])
    }

    private fun wgs84ToGcj02(lng: Double, lat: Double): DoubleArray {
        var dLat = transformLat(lng - 105.0, lat - 35.0)
        var dLng = transformLng(lng - 105.0, lat - 35.0)
        val radLat = lat / 180.0 * PI
        val magic = 1 - ee * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        // Latitude's offset becomes degrees through the meridian radius a(1 − ee) / magic^1.5, and
        // longitude's through the parallel's radius a / √magic · cos(lat).
        dLat = dLat * 180.0 / (a * (1 - ee) / (magic * sqrtMagic) * PI)
        dLng = dLng * 180.0 / (a / sqrtMagic * cos(radLat) * PI)
        return doubleArrayOf(lng + dLng, lat + dLat)
    }

    private fun transformLat(x: Double, y: Double): Double {
        // abs keeps the square root defined for points west of 105° longitude, where x is
        // negative.
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }
}

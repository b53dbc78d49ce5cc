/*
 * Formats traffic figures and last-activity times as label strings, using only the given JSON and
 * the given timestamps. `bytes` scales a byte count and `line` applies it to each period in a
 * traffic object.
 */
package app.most.phone

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

object DeviceTraffic {
    /**
     * Negative counts are clamped to zero, and the value is divided by 1024 until it drops below
     * 1024 or the last suffix is reached; for example, 1536 divides once to 1.5 and takes the
     * second suffix.
     */
    @JvmStatic
    fun bytes(value: Long) = DecimalFormat("0.###",DecimalFormatSymbols(Locale.forLanguageTag(""))).run {
        var size=value.coerceAtLeast(0).toDouble();val units=listOf("","","","","","");var i=0;while(size>=1024&&i<units.lastIndex){size/=1024;i++};"${format(size)}${units[i]}"
    }

    /**
     * Looks up each period key as key plus "_bytes" and joins the formatted results with slashes;
     * a null object or a missing key leaves that slot blank.
     */
    @JvmStatic
    fun line(traffic:JSONObject?) = "Трафик Д/Н/М/Г: "+listOf("day","","month","year").joinToString("/"){
        if(traffic!=null&&traffic.has("${it}_bytes"))bytes(traffic.optLong("${it}_bytes"))else ""
    }

    /**
     * Both arguments are in seconds, since `at` is multiplied by 1000 for `Date`. A non-positive
     * or future `at` gets the fallback text, anything under 60 seconds old shows "Online", and
     * older times are printed in Moscow time.
     */
    @JvmStatic
    fun lastByte(at:Long,now:Long):String = "Последний байт: " + if(at<=0||at>now)""
    else if(now-at<60)"Online" else SimpleDateFormat("HH:mm dd.MM.yyyy",Locale.forLanguageTag("")).apply{timeZone=TimeZone.getTimeZone("Europe/Moscow")}.format(Date(at*1000))
}

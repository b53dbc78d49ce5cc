/*
 * Draws a speed chart from JSON samples, each read for `elapsed_ms`, `phase` and
 * `normalized_5s_bps`. Touching or dragging picks the sample nearest in time, passes it to the
 * consumer and redraws a marker at it. `onTouchEvent` writes `index` and `onDraw` reads it, so a
 * selection shows up on the next frame.
 */
package app.most.phone

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

import java.util.Locale
import java.util.function.Consumer

import kotlin.math.abs
import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

class DiagnosticChart(context:Context,private val samples:JSONArray,private val selected:Consumer<JSONObject>):View(context){
    /**
     * `index` is -1 until the first touch, and `onDraw` draws the marker only while it falls
     * inside the array.
     */
    private val paint=Paint(Paint.ANTI_ALIAS_FLAG);private var index=-1
    /**
     * The minimum height is 180 dp, converted to pixels through the display density.
     */
    init{contentDescription="График скорости. Проведите пальцем, чтобы выбрать время и координаты.";minimumHeight=(180*resources.displayMetrics.density).roundToInt()}
    override fun onDraw(canvas:Canvas){super.onDraw(canvas)
        val left=16f;val right=(width-16).toFloat();val top=30f;val bottom=(height-30).toFloat()
        paint.style=Paint.Style.FILL;paint.color=Color.rgb(29,45,60);canvas.drawRoundRect(0f,0f,width.toFloat(),height.toFloat(),16f,16f,paint)
        // `last` is kept at least one millisecond past `first`, so the time span used as a divisor
        // below is never zero; with no samples the span is 0..1.
        var first=0L;var last=1L;if(samples.length()>0){first=samples.optJSONObject(0).optLong("elapsed_ms");last=maxOf(first+1,samples.optJSONObject(samples.length()-1).optLong("elapsed_ms"))}
        // Starting at 1.0 keeps `high` positive, so the y scaling never divides by zero.
        var high=1.0;for(i in 0 until samples.length())high=maxOf(high,samples.optJSONObject(i).optDouble("normalized_5s_bps",0.0))
        paint.textSize=12*resources.displayMetrics.scaledDensity;paint.color=Color.LTGRAY
        canvas.drawText(String.format(Locale.ROOT,"%.2f Мбит/с · секундные замеры, окно 5",high/1_000_000),left,top-8,paint)
        var lastX=0f;var lastY=0f;var lastPhase="";var painting=false
        // x maps time linearly between the 16 px insets; with `first` 0 and `last` 10000, a sample
        // at 5000 lands halfway between `left` and `right`.
        for(i in 0 until samples.length()){val item=samples.optJSONObject(i);val t=item.optLong("elapsed_ms");val x=left+(right-left)*(t-first)/(last-first)
            val phase=item.optString("phase")
            // A vertical line marks only the first sample of each run of "reconnecting" (red) or
            // "waiting" (yellow), because it is drawn when the phase changes.
            if(phase!=lastPhase&&(phase=="reconnecting"||phase=="waiting")){paint.color=if(phase=="waiting")Color.rgb(240,200,120)else Color.rgb(255,135,135);paint.strokeWidth=1f;canvas.drawLine(x,top,x,bottom,paint)}
            lastPhase=phase
            // A null or non-finite speed resets `painting`, so the curve breaks at the gap instead
            // of bridging it.
            val v=if(item.isNull("normalized_5s_bps"))Double.NaN else item.optDouble("normalized_5s_bps",Double.NaN)
            if(!v.isFinite()){painting=false;continue}
            // y is scaled so that `high` reaches `top` and zero sits at `bottom`.
            val y=bottom-(v/high).toFloat()*(bottom-top)
            paint.color=Color.rgb(106,224,190);paint.strokeWidth=3f;if(painting)canvas.drawLine(lastX,lastY,x,y,paint);lastX=x;lastY=y;painting=true}
        if(index in 0 until samples.length()){val x=left+(right-left)*(samples.optJSONObject(index).optLong("elapsed_ms")-first)/(last-first);paint.color=Color.WHITE;paint.strokeWidth=2f;canvas.drawLine(x,top,x,bottom,paint)}
        paint.color=Color.LTGRAY;paint.textSize=11*resources.displayMetrics.scaledDensity
        canvas.drawText("Красный — потеря связи · жёлтый — ограничение ПК",left,height-9f,paint)}
    /**
     * Returning false with no samples lets the touch pass to other views.
     */
    override fun onTouchEvent(event:MotionEvent):Boolean{if(samples.length()==0)return false
        // Stops the parent from taking over the drag, so a scrolling container does not steal the
        // gesture; the lock is released on ACTION_UP.
        if(event.action==MotionEvent.ACTION_DOWN)parent.requestDisallowInterceptTouchEvent(true)
        if(event.action==MotionEvent.ACTION_DOWN||event.action==MotionEvent.ACTION_MOVE){
            val first=samples.optJSONObject(0).optLong("elapsed_ms");val last=samples.optJSONObject(samples.length()-1).optLong("elapsed_ms")
            // The ratio uses the same 16 px insets as drawing and is clamped to 0..1. `maxOf(1,
            // …)` guards against a view narrower than 32 px.
            val ratio=((event.x-16)/maxOf(1,width-32)).coerceIn(0f,1f)
            val target=first+((last-first).toDouble()*ratio).toLong();var best=Long.MAX_VALUE
            // Linear nearest-time search; the strict `<` keeps the earlier sample on a tie.
            for(i in 0 until samples.length()){val diff=abs(samples.optJSONObject(i).optLong("elapsed_ms")-target);if(diff<best){best=diff;index=i}}
            selected.accept(samples.optJSONObject(index));invalidate()}
        if(event.action==MotionEvent.ACTION_UP){parent.requestDisallowInterceptTouchEvent(false);performClick()}
        return true}
    /**
     * Overridden so the `performClick` call on ACTION_UP runs the default click handling,
     * including accessibility events.
     */
    override fun performClick():Boolean{super.performClick();return true}
}

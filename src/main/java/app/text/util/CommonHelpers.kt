@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:JvmName("CommonHelpers")

package app.text.util

import android.graphics.Canvas
import android.net.Uri
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.adobe.marketing.mobile.EventData
import com.google.crypto.tink.shaded.protobuf.BinaryWriter
import kotlin.jvm.internal.InlineMarker
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.cancelConsumed
import kotlinx.coroutines.flow.noImpl
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.threeten.bp.temporal.TemporalField

/**
 * If key1 equals key2, value2 replaces value1 and the map holds one entry.
 */
fun createMap(key1: String, value1: String, key2: String, value2: String): HashMap<String, String> {
    return hashMapOf(key1 to value1, key2 to value2)
}

fun throwNoImpl(): Nothing = noImpl()

fun newIntRef(x: Any?): Ref.IntRef {
    // Rethrows the exception held by a failed Result
    if (x is Result.Failure) throw x.exception
    return Ref.IntRef()
}

fun newObjectRef(x: Any?): Ref.ObjectRef<Any?> {
    // Rethrows the exception held by a failed Result
    if (x is Result.Failure) throw x.exception
    return Ref.ObjectRef()
}

/**
 * The restore call must stay between the two markers, which bracket it as the body of a finally
 * block.
 */
fun restoreCanvas(finallyStartMarker: Int, canvas: Canvas, saveCount: Int, finallyEndMarker: Int) {
    InlineMarker.finallyStart(finallyStartMarker)
    canvas.restoreToCount(saveCount)
    InlineMarker.finallyEnd(finallyEndMarker)
}

/**
 * Cancelling the channel sits between the finally markers, so it runs whether consumption ended
 * normally or with e. A null e means normal completion.
 */
fun cancelChannelConsumed(finallyStartMarker: Int, ch: ReceiveChannel<*>, e: Throwable?, finallyEndMarker: Int) {
    InlineMarker.finallyStart(finallyStartMarker)
    ch.cancelConsumed(e)
    InlineMarker.finallyEnd(finallyEndMarker)
}

/**
 * BinaryWriter fills its buffer from the end toward the start, so the length is written before the
 * tag but ends up after it in the output. The length is the bytes written since startPos: with
 * startPos 10 and 15 bytes written in total, the prefix is 5.
 */
fun writeLengthPrefixedTag(w: BinaryWriter, startPos: Int, fieldNumber: Int, wireType: Int) {
    w.writeVarint32(w.totalBytesWritten - startPos)
    w.writeTag(fieldNumber, wireType)
}

fun logException(e: Exception, sb: StringBuilder, log: KPLog, tag: String) {
    sb.append(e.message)
    log.d(tag, sb.toString())
}

fun applyToCharAt(s: CharSequence, i: Int, block: Function1<Char, Any?>): Any? {
    return block(s[i])
}

fun logWithIndex(message: String?, index: Int, tag: String?) {
    Log.d(tag, message + index)
}

fun logFragment(sb: StringBuilder, fragment: Fragment?, tag: String?) {
    sb.append(fragment)
    Log.d(tag, sb.toString())
}

fun appendAll(sb: StringBuilder, a: String?, b: String?, c: String?, d: String?) {
    sb.append(a).append(b).append(c).append(d)
}

/**
 * Equal strings collapse, so the set may grow by fewer than four.
 */
fun addAllToSet(set: HashSet<String>, a: String, b: String, c: String, d: String) {
    set.add(a)
    set.add(b)
    set.add(c)
    set.add(d)
}

/**
 * The new array takes its component type from the runtime class of array, so a String array passed
 * as Array<Any?> yields a String array.
 */
fun newArrayOfSameType(array: Array<Any?>, size: Int): Any {
    return java.lang.reflect.Array.newInstance(array.javaClass.componentType, size)
}

/**
 * The capacity is only the initial size, and the builder grows past it when needed.
 */
fun concatWithCapacity(capacity: Int, a: String?, b: String?, c: String?): String {
    val sb2 = StringBuilder(capacity)
    return sb2.append(a).append(b).append(c).toString()
}

fun appendViewInfo(recyclerView: RecyclerView, sb: StringBuilder): String {
    return sb.append(recyclerView.v()).toString()
}

fun appendClassName(cls: Class<*>, sb: StringBuilder, suffix: String?): String {
    return sb.append(cls.name).append(suffix).toString()
}

fun concatChar(base: String?, c: Char): String {
    return base + c
}

/**
 * Maps value from a range starting at origin onto one starting at offset. For value 5, origin 2,
 * scale 3 and offset 1 the result is 10.
 */
fun scaleOffset(value: Float, origin: Float, scale: Float, offset: Float): Float {
    return (value - origin) * scale + offset
}

/**
 * Multiplying before the integer division keeps precision, but send * h can overflow Int. For send
 * 3, h 100, height 7 and ih 2 the result is 300 / 7 = 42, plus 2, giving 44. A height of zero
 * throws ArithmeticException.
 */
fun scaleIntOffset(send: Int, h: Int, height: Int, ih: Int): Int {
    return send * h / height + ih
}

/**
 * A null base is rendered as "null", as in every string template concatenation here.
 */
fun concatInt(base: String?, value: Int): String {
    return base + value
}

fun concatIntBetween(prefix: String?, value: Int, suffix: String?): String {
    return prefix + value + suffix
}

fun concatIntsAndStrings(a: String?, b: Int, c: String?, d: Int): String {
    return a + b + c + d
}

fun concatLong(base: String?, value: Long): String {
    return base + value
}

fun concatUri(base: String?, uri: Uri?): String {
    return base + uri
}

fun concatFragment(base: String?, fragment: Fragment?, suffix: String?): String {
    return base + fragment + suffix
}

fun concatObject(a: String?, b: Any?): String {
    return a + b
}

fun concatStrings(a: String?, b: String?): String {
    return a + b
}

fun concatThree(a: String?, b: String?, c: String?): String {
    return a + b + c
}

fun concatFour(a: String?, b: String?, c: String?, d: String?): String {
    return a + b + c + d
}

/**
 * A null base counts as "null", adding 4 to suffixLength.
 */
fun lengthPlus(base: String?, suffixLength: Int): Int {
    return base.toString().length + suffixLength
}

fun concatField(label: String?, field: TemporalField?): String {
    return label + field
}

fun appendIntChar(sb: StringBuilder, num: Int, char: Char): String {
    return sb.append(num).append(char).toString()
}

fun appendIntString(sb: StringBuilder, total: Int, labelPrefix: String?): String {
    return sb.append(total).append(labelPrefix).toString()
}

fun appendTwoStrings(sb: StringBuilder, a: String?, b: String?): String {
    return sb.append(a).append(b).toString()
}

fun newBuilderWithCapacity(capacity: Int, a: String?): StringBuilder {
    return StringBuilder(capacity).append(a)
}

fun newBuilder(a: String?): StringBuilder {
    return StringBuilder().append(a)
}

fun newBuilderWithInt(prefix: String?, value: Int, suffix: String?): StringBuilder {
    return StringBuilder().append(prefix).append(value).append(suffix)
}

fun newBuilderWithInts(a: String?, b: Int, c: String?, d: Int, e: String?): StringBuilder {
    return StringBuilder().append(a).append(b).append(c).append(d).append(e)
}

fun newBuilderTwo(a: String?, b: String?): StringBuilder {
    return StringBuilder().append(a).append(b)
}

fun newBuilderThree(a: String?, b: String?, c: String?): StringBuilder {
    return StringBuilder().append(a).append(b).append(c)
}

fun createEventData(key: String, value: String?): EventData {
    val data = EventData()
    data.o(key, value)
    return data
}

/**
 * Any list already stored under key is replaced, not merged.
 */
fun LinkedHashMap<Any, Any>.putNewList(key: Any): ArrayList<Any> {
    val v = arrayListOf<Any>()
    put(key, v)
    return v
}

fun MutableMap<Any, Any>.putNewListInMap(key: Any): ArrayList<Any> {
    val value = arrayListOf<Any>()
    put(key, value)
    return value
}

package com.fenvevik.devicesync.command.read

import com.fenvevik.devicesync.enumeration.BloodGlucoseCommentType
import com.fenvevik.devicesync.enumeration.BloodGlucoseRecordError
import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType
import com.fenvevik.devicesync.enumeration.MealTag
import com.fenvevik.devicesync.util.TimeUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The meter's record replies, as the read job parses them. A command's constructor takes its
 * characteristic UUIDs from the native string table, which is not here, so the commands are
 * allocated without it; parsing uses only the bytes this test makes.
 */
class RecordCommandsTest {

    private inline fun <reified T> command(): T {
        val field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = field.get(null)
        return unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, T::class.java) as T
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    // 2026-01-02 03:04:05 is 820,638,245 s after 2000-01-01 00:00:00 = 0x30E9_F225
    private val seconds = bytes(0x25, 0xF2, 0xE9, 0x30)
    private val millis = 1767323045000L

    @Test
    fun enhancedRecordGivesValueTimeTagsAndAnchor() {
        val data = bytes(0x00, 0x00, 0x00, 0x2A, 0x01) + seconds +
                bytes(0x7B, 0x00, 0x02, 0x06, 0x64, 0x00, 0x00)
        val record = command<ReadEnhancedRecordCommand>().parseRecord(data)!!
        assertEquals(123, record.value)
        assertEquals(millis, record.date)
        assertEquals(0x012A, record.anchor)
        assertEquals(BloodGlucoseTestType.BLOOD_TEST, record.testType)
        assertEquals(MealTag.POST_MEAL, record.mealTag)
        assertEquals(BloodGlucoseCommentType.STRESS, record.comment)
        assertEquals(100, record.batteryLevel)
        assertFalse(record.isCorrupted)
        assertEquals(BloodGlucoseRecordError.NO_ERROR, record.error)
        assertNull(command<ReadEnhancedRecordCommand>().parseRecord(data.copyOf(15)))
    }

    @Test
    fun bulkRepliesGiveOneRecordPerFourteenBytesAndDropEmptyErrors() {
        val good = bytes(0x05, 0x00) + seconds + bytes(0x58, 0x02, 0x01, 0x01, 0x00, 0x50, 0x00, 0x01)
        val empty = bytes(0x06, 0x00) + seconds + bytes(0x00, 0x00, 0x00, 0x00, 0x00, 0x50, 0x00, 0x02)
        val records = command<ReadBulkRecordsCommand>().parseRecords(good + empty)
        assertEquals(1, records.size)
        records[0].let {
            assertEquals(600, it.value)
            assertEquals(5, it.anchor)
            assertEquals(BloodGlucoseTestType.CONTROL_SOLUTION, it.testType)
            assertTrue(it.isCorrupted)
        }
        assertTrue(command<ReadBulkRecordsCommand>().parseRecords(good.copyOf(13)).isEmpty())
    }

    @Test
    fun meterTimeCountsSecondsSince2000() {
        assertEquals(millis, command<ReadRealTimeClockCommand>().parseTime(seconds))
        assertEquals(820638245L, TimeUtil.toSecondsSince2000(millis))
        assertEquals(TimeUtil.fromSecondsSince2000(0xFFFFFFFFL), TimeUtil.fromSecondsSince2000(-1))
        assertTrue(TimeUtil.isInRange(millis))
        assertFalse(TimeUtil.isInRange(TimeUtil.EPOCH_2000_MILLIS - 1000))
        assertFalse(TimeUtil.isInRange(null))
    }

    @Test
    fun dieIdIsSixteenBitCharacters() {
        assertEquals("AB12", command<ReadDieIdCommand>().parseDieId(bytes(0x41, 0, 0x42, 0, 0x31, 0, 0x32, 0, 0x20, 0)))
    }
}

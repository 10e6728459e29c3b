package com.fenvevik.devicesync.response

import com.fenvevik.devicesync.checksum.Crc16
import com.fenvevik.devicesync.enumeration.OneTouchError
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageTest {

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** A meter reply: 0x02, length, 0x00, 0x00, status, payload, 0x03, CRC low, CRC high. */
    private fun reply(status: Int, payload: ByteArray): ByteArray {
        val body = bytes(0x02, payload.size + 8, 0x00, 0x00, status) + payload + bytes(0x03)
        return body + Crc16().computeChecksum(body)
    }

    /** Splits a reply into frames of 19 bytes behind a header, as the meter sends them. */
    private fun frames(data: ByteArray): List<Frame> {
        val chunks = data.toList().chunked(19)
        return chunks.mapIndexed { i, chunk ->
            Frame(bytes(if (i == 0) chunks.size else 0x40 or i) + chunk.toByteArray())
        }
    }

    private fun receive(data: ByteArray): ResponseMessage {
        val message = ResponseMessage(null)
        frames(data).forEach {
            assertTrue(it.isValid)
            message.addFrame(it)
        }
        assertTrue(message.isComplete)
        return message
    }

    @Test
    fun commandIsFramedWithLengthEndMarkerAndChecksum() {
        val message = SendMessage(bytes(0x04, 0x0A, 0x02, 0x00))
        val body = bytes(0x02, 10, 0x00, 0x04, 0x0A, 0x02, 0x00, 0x03)
        assertArrayEquals(body + Crc16().computeChecksum(body), message.data)
        assertTrue(message.isValid)
        assertArrayEquals(bytes(0x01) + message.data, message.nextFrame().payload)
        assertNull(message.nextFrame())
    }

    @Test
    fun longCommandSendsEveryByteInCountedFrames() {
        for (length in listOf(13, 33)) {
            val message = SendMessage(ByteArray(length) { it.toByte() })
            val sent = generateSequence { message.nextFrame() }.map { it.payload }.toList()
            assertEquals((length + 6 + 18) / 19, sent.size)
            assertEquals(sent.size, sent[0][0].toInt())
            sent.drop(1).forEachIndexed { i, frame -> assertEquals(0x40 or (i + 1), frame[0].toInt()) }
            assertArrayEquals(message.data, sent.flatMap { it.drop(1) }.toByteArray())
        }
    }

    @Test
    fun replyGivesItsPayloadAcrossFrames() {
        val payload = ByteArray(16) { (it * 7).toByte() }
        assertArrayEquals(payload, receive(reply(0x06, payload)).let { it.extractPayload(it.data) })
    }

    @Test
    fun badChecksumOrRefusalGivesNoPayloadAndAnError() {
        val corrupt = reply(0x06, bytes(1, 2)).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        val refused = reply(0x09, bytes(1, 2))
        receive(corrupt).let {
            assertNull(it.extractPayload(it.data))
            assertEquals(OneTouchError.OPERATION_FAILED, it.error)
        }
        receive(refused).let {
            assertNull(it.extractPayload(it.data))
            assertEquals(OneTouchError.INVALID_PARAMETER, it.error)
        }
    }
}

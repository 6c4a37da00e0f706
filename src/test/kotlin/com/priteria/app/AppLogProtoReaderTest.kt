/*
 * Each malformed record must fail readFields with its own IOException message: a varint cut off
 * after 0x80, a length of 5 with one byte left, wire type 3 in key 0x0b, and a ten-byte varint
 * whose last byte reaches past 64 bits.
 */
package com.priteria.app

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AppLogProtoReaderTest {
    private fun failure(bytes: ByteArray) =
        assertThrows(IOException::class.java) { AppLogProtoReader(bytes).readFields(setOf(1)) }.message

    @Test
    fun malformedRecordsAreRejected() {
        assertEquals("系统崩溃记录意外结束", failure(byteArrayOf(0x08, 0x80.toByte())))
        assertEquals("系统崩溃记录字段长度无效", failure(byteArrayOf(0x0a, 0x05, 0x01)))
        assertEquals("系统崩溃记录字段类型无效", failure(byteArrayOf(0x0b)))
        assertEquals("系统崩溃记录整数越界", failure(byteArrayOf(0x08) + ByteArray(9) { 0x80.toByte() } + byteArrayOf(0x02)))
    }
}

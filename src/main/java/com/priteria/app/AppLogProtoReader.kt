/*
 * Walks a protobuf byte array once and collects the values of requested field numbers, skipping
 * the rest. readFields returns varints as Long and length-delimited values as copied byte arrays,
 * keeping repeated fields in order. Fixed 32- and 64-bit fields are skipped, never returned.
 * Malformed keys, lengths or varints throw IOException. Position is never reset, so each instance
 * reads its bytes only once.
 */
package com.priteria.app

import java.io.IOException

/** 仅解析诊断所需字段的最小 protobuf reader。 */
class AppLogProtoReader(private val bytes: ByteArray) {
  private var position = 0
  fun readFields(wanted: Set<Int>): Map<Int, List<Any>> {
    val wantedFields = mutableMapOf<Int, MutableList<Any>>()
    while (position < bytes.size) {
      val key = readVarint()
      // Key 0x12 splits into field 2 and wire type 2.
      val field = (key ushr 3).toInt()
      if (field <= 0) throw IOException("系统崩溃记录字段编号无效")
      // Group wire types 3 and 4, and the unused types 6 and 7, are rejected.
      val value: Any? = when ((key and 0x7L).toInt()) {
        0 -> readVarint()
        1 -> {
          skip(8)
          null
        }
        2 -> {
          val length = readVarint()
          if (length < 0 || length > (bytes.size - position).toLong()) {
            throw IOException("系统崩溃记录字段长度无效")
          }
          val start = position
          skip(length.toInt())
          if (field in wanted) bytes.copyOfRange(start, position) else null
        }
        5 -> {
          skip(4)
          null
        }
        else -> throw IOException("系统崩溃记录字段类型无效")
      }
      if (field in wanted && value != null) wantedFields.getOrPut(field) { mutableListOf() }.add(value)
    }
    return wantedFields
  }

  private fun readVarint(): Long {
    var result = 0L
    for (shift in 0 until 10) {
      if (position >= bytes.size) throw IOException("系统崩溃记录意外结束")
      val current = bytes[position++].toInt()
      // The tenth byte supplies only bit 63, so a value above 1 would overflow a Long.
      if (shift == 9 && current and 0xff > 1) throw IOException("系统崩溃记录整数越界")
      result = result or ((current and 0x7f).toLong() shl (7 * shift))
      if (current and 0x80 == 0) return result
    }
    throw IOException("系统崩溃记录整数格式无效")
  }

  private fun skip(length: Int) {
    if (length < 0 || length > bytes.size - position) throw IOException("系统崩溃记录长度越界")
    position += length
  }
}

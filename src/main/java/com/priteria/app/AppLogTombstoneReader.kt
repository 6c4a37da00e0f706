/*
 * Turns an encoded crash tombstone into a nested map of plain values. The root message is parsed
 * for a fixed set of field numbers, and each nested byte-array field (signal, causes, threads,
 * frames) is parsed again with a new AppLogProtoReader. Parsed fields come back as lists of values
 * keyed by field number, and the private text, number and hex helpers read the first value of a
 * field. Only the thread whose id equals the root's crashed thread id contributes its name, notes,
 * libraries and frames, and list sizes and string lengths are capped.
 */
package com.priteria.app

object AppLogTombstoneReader {
    /**
     * Frames beyond this count are dropped; for 70 frames, 64 are kept and framesTruncated is
     * true.
     */
    private const val MAX_FRAMES = 64
    private const val MAX_TEXT_LENGTH = 8192

    fun read(bytes: ByteArray): Map<String, Any?> {
        val root = AppLogProtoReader(bytes).readFields(
            setOf(4, 5, 6, 10, 14, 15, 16, 20),
        )
        // A missing id field gives 0, so a thread with no id or id 0 would then match in the loop
        // below.
        val threadId = root.number(6)
        val result = mutableMapOf<String, Any?>(
            "timestamp" to root.text(4),
            "pid" to root.number(5),
            "crashedTid" to threadId,
            "abortMessage" to root.text(14),
            "processUptimeSeconds" to root.number(20),
        )
        (root[10]?.firstOrNull() as? ByteArray)?.let { signalBytes ->
            val signal = AppLogProtoReader(signalBytes).readFields(
                setOf(1, 2, 3, 4, 8, 9),
            )
            result["signal"] = mapOf(
                "number" to signal.number(1),
                "name" to signal.text(2),
                "code" to signal.number(3),
                "codeName" to signal.text(4),
                "hasFaultAddress" to (signal.number(8) != 0L),
                "faultAddress" to signal.number(9).hex(),
            )
        }

        // At most four causes are kept, each reduced to the text of its field 1.
        result["causes"] = (root[15] ?: emptyList())
            .take(4)
            .map { causeBytes ->
                val cause = AppLogProtoReader(causeBytes as ByteArray)
                    .readFields(setOf(1))
                cause.text(1)
            }

        // Only the thread whose id matches the crashed thread is reported.
        for (threadBytes in root[16] ?: emptyList()) {
            val thread = AppLogProtoReader(threadBytes as ByteArray)
                .readFields(setOf(1, 2))
            if (thread.number(1) != threadId) {
                continue
            }
            val threadBody = (thread[2]?.firstOrNull() as? ByteArray)
                ?: continue
            val fields = AppLogProtoReader(threadBody).readFields(
                setOf(2, 4, 7, 9),
            )
            result["threadName"] = fields.text(2)
            result["backtraceNotes"] = (fields[7] ?: emptyList())
                .take(8)
                .map { value ->
                    String(value as ByteArray, Charsets.UTF_8)
                        .take(MAX_TEXT_LENGTH)
                }
            result["unreadableLibraries"] = (fields[9] ?: emptyList())
                .take(8)
                .map { value ->
                    String(value as ByteArray, Charsets.UTF_8)
                        .take(MAX_TEXT_LENGTH)
                }
            val allFrames = fields[4] ?: emptyList()
            result["framesTruncated"] = allFrames.size > MAX_FRAMES
            result["frames"] = allFrames
                .take(MAX_FRAMES)
                .map { frameBytes ->
                    val frame = AppLogProtoReader(frameBytes as ByteArray)
                        .readFields(setOf(1, 2, 4, 5, 6, 8))
                    mapOf(
                        "relativePc" to frame.number(1).hex(),
                        "pc" to frame.number(2).hex(),
                        "function" to frame.text(4),
                        "functionOffset" to frame.number(5),
                        "library" to frame.text(6),
                        "buildId" to frame.text(8),
                    )
                }
            // Stops after the first matching thread, so a later thread with the same id is
            // ignored.
            break
        }
        return result
    }

    /**
     * Decodes the first value as UTF-8 and cuts it to MAX_TEXT_LENGTH characters; an absent field
     * or a value that isn't a byte array yields an empty string.
     */
    private fun Map<Int, List<Any>>.text(field: Int): String =
        (this[field]?.firstOrNull() as? ByteArray)
            ?.let { String(it, Charsets.UTF_8).take(MAX_TEXT_LENGTH) }
            .orEmpty()

    /**
     * An absent field or a value that isn't a Long yields 0.
     */
    private fun Map<Int, List<Any>>.number(field: Int): Long =
        this[field]?.firstOrNull() as? Long ?: 0

    /**
     * Formats the bits as unsigned, so -1 becomes 0xffffffffffffffff and 255 becomes 0xff.
     */
    private fun Long.hex(): String =
        "0x${java.lang.Long.toUnsignedString(this, 16)}"
}

package xyz.brinotro.ouimot.rules

import kotlin.jvm.JvmStatic

/**
 * JNI bridge to the native library `ouimot_rules`, which is loaded when this
 * object is first initialized.
 */
internal object NativeRules {
    init {
        // If loading fails, this initializer throws and every later use of NativeRules fails as
        // well.
        System.loadLibrary("ouimot_rules")
    }

    @JvmStatic external fun open(
        bundle: ByteArray,
        bridge: ByteArray,
        errorOut: Array<ByteArray?>,
    ): Long

    @JvmStatic external fun call(
        handle: Long,
        name: ByteArray,
        args: ByteArray,
    ): ByteArray

    @JvmStatic external fun close(handle: Long)
}

package xyz.brinotro.ouimot.study

/** Deterministic SplitMix64 generator. Not for cryptography. */
class SeededGenerator(seed: ULong) {
    private var state = seed

    /**
     * Same seed, same sequence.
     */
    fun next(): ULong {
        state += 0x9E3779B97F4A7C15uL
        var z = state
        z = (z xor (z shr 30)) * 0xBF58476D1CE4E5B9uL
        z = (z xor (z shr 27)) * 0x94D049BB133111EBuL
        return z xor (z shr 31)
    }

    /**
     * Uniform in `[0, upperBound)` via Lemire's debiased multiply-shift. The rejection loop only
     * runs when the low word of the product falls below `upperBound`.
     */
    fun next(upperBound: ULong): ULong {
        var drawn = next()
        // The high word lies in [0, upperBound); toLong only reinterprets the unsigned bits.
        var scaled = Math.unsignedMultiplyHigh(drawn.toLong(), upperBound.toLong()).toULong()
        var slop = drawn * upperBound // the low 64 bits — where a draw lands in its slot of 2^64
        // Threshold is below upperBound, so a larger slop is never rejected and the modulo is
        // skipped.
        if (slop < upperBound) {
            val threshold = (0uL - upperBound) % upperBound // == 2^64 mod upperBound
            while (slop < threshold) {
                drawn = next()
                scaled = Math.unsignedMultiplyHigh(drawn.toLong(), upperBound.toLong()).toULong()
                slop = drawn * upperBound
            }
        }
        return scaled
    }
}

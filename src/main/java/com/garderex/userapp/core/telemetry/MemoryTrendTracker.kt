/*
 * Follows resident-memory samples and returns an event in three cases: on the first valid sample,
 * whenever the peak rises by another reporting step, and when growth turns suspicious. The first
 * positive sample fixes the baseline. Each later sample updates a streak of consecutive large
 * rises and the running peak. Suspicion needs both enough total peak growth over the baseline and
 * a long enough streak. Suspicion alone triggers an event at most once, but later peak-step events
 * still carry the flag while both conditions hold.
 */
package com.garderex.userapp.core.telemetry

class MemoryTrendTracker(
    private val peakReportStepBytes: Long = 16L * 1024L * 1024L,
    private val suspiciousGrowthBytes: Long = 64L * 1024L * 1024L,
    private val minimumGrowthStepBytes: Long = 1024L * 1024L,
    private val suspiciousGrowthSamples: Int = 3,
) {
    private var baselineBytes: Long? = null
    private var previousBytes: Long? = null
    private var peakBytes = 0L
    private var reportedPeakBytes = 0L
    private var consecutiveGrowthSamples = 0
    private var suspiciousGrowthReported = false

    init {
        require(peakReportStepBytes > 0)
        require(suspiciousGrowthBytes > 0)
        require(minimumGrowthStepBytes >= 0)
        require(suspiciousGrowthSamples > 0)
    }

    fun record(sample: ProcessMemorySnapshot): MemoryTrendEvent? {
        val currentBytes = sample.residentBytes
        // Zero or negative readings are skipped without changing any state.
        if (currentBytes <= 0) return null

        val currentBaselineBytes =
            baselineBytes
                ?: currentBytes.also { firstBytes ->
                    baselineBytes = firstBytes
                    previousBytes = firstBytes
                    peakBytes = firstBytes
                    reportedPeakBytes = firstBytes
                    // This return exits record itself, so the first sample yields a baseline event
                    // whose peak equals it.
                    return event(sample, firstBytes, firstBytes, suspicious = false)
                }

        val effectivePreviousBytes = previousBytes ?: currentBytes
        val requiredNextBytes = effectivePreviousBytes + minimumGrowthStepBytes
        consecutiveGrowthSamples =
            if (currentBytes >= requiredNextBytes) {
                consecutiveGrowthSamples + 1
            } else {
                0
            }
        previousBytes = currentBytes
        peakBytes = maxOf(peakBytes, currentBytes)

        // With defaults, baseline 100 MiB and peak 170 MiB pass the total-growth test. Suspicion
        // also needs three consecutive rises of at least 1 MiB each.
        val suspiciousByTotalGrowth = peakBytes - currentBaselineBytes >= suspiciousGrowthBytes
        val suspiciousByGrowthRate = consecutiveGrowthSamples >= suspiciousGrowthSamples
        val isSuspicious = suspiciousByTotalGrowth && suspiciousByGrowthRate && !suspiciousGrowthReported
        // Measured from the last reported peak: with the 16 MiB default, a reported peak of 100
        // MiB and a current peak of 116 MiB trigger an event.
        val isPeakStep = peakBytes - reportedPeakBytes >= peakReportStepBytes
        if (!isSuspicious && !isPeakStep) return null

        suspiciousGrowthReported = suspiciousGrowthReported || isSuspicious
        // Every emitted event, suspicious or not, moves the reported peak, so the next step counts
        // from here.
        reportedPeakBytes = peakBytes
        return event(sample, currentBaselineBytes, peakBytes, suspiciousByTotalGrowth && suspiciousByGrowthRate)
    }

    private fun event(
        sample: ProcessMemorySnapshot,
        baseline: Long,
        peak: Long,
        suspicious: Boolean,
    ) = MemoryTrendEvent(
        residentBytes = sample.residentBytes,
        peakResidentBytes = peak,
        baselineResidentBytes = baseline,
        managedHeapBytes = sample.managedHeapBytes,
        residentValueIsPeak = sample.residentValueIsPeak,
        suspiciousGrowth = suspicious,
    )
}

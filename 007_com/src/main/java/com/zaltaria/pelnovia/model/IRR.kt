package com.zaltaria.pelnovia.model

import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppLogger
import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.DateUtil
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.pow

/**
 * IRR Calculation logic.
 *
 * This class / code makes no assumptions about the underlying data - with the single caveat that all cashflows must be in the same currency.
 *
 * If 1) cashflows, and 2) base currency are specified at instantiation, then some basic checks will be offered for cashflows, and
 * the ability to convert to other currencies and dates will be provided.
 *
 * To use:
 *  1. Intantiate the IRR object with cashflows (List<ROICashFlowEntry>) and optionally other fields.
 *     NOTE: cashflows must be 'absolute' value! Positive value means money 'in', negative means money 'out'.
 *           Cash flows must be sorted by date (earliest date first)
 *  2. call IRR.computeIRR()
 *  3. call IRR.getIRR()
 *
 */
class IRR @JvmOverloads constructor(
    /** Cashflows must be sorted with the earliest date seen first */
    val cashFlows: List<ROICashFlowEntry>?,
    /** select true to solve even if cashFlows are all zeros (return IRR of 0.00%) */
    val allowAllZerosCashFlows: Boolean = false,
    /** title applies to this instance of IRR calculation */
    var title: String? = null,
    /** Currency applies to all passed cashflow amounts */
    val currency: CurrencyType? = null,
    /** optional Security or Investment account */
    val account: Account? = null
) {
    enum class SolveStrategy(val requiresSeed: Boolean, val algorithmName: String, val resourceKey: String) {
        secant(requiresSeed = true, algorithmName = "Secant", resourceKey = "irr_method_secant"),
        newton_raphson(requiresSeed = true, algorithmName = "Newton-Raphson", resourceKey = "irr_method_newton_raphson"),
        bisection(requiresSeed = false, algorithmName = "Bisection", resourceKey = "irr_method_bisection");

        /** a convenience method */
        val ID: String
            get() = this.toString()
    }

    data class CalculationResult(val strategy: SolveStrategy? = null,
                                 val seedRate: Double? = null,
                                 val irr: Double? = null,
                                 val didSolve: Boolean = false) {
        val sanitizedIRR: Double
            get() = sanitizeIRR(irr)

        fun getSanitizedIRR(maxIRR: Double?): Double = sanitizeIRR(irr, maxIRR)

        /**
         * This shows the rate both clamped at MAX_SENSIBLE_IRR and unclamped.
         */
        override fun toString(): String = "CalculationResult(strategy=$strategy, seedRate=$seedRate, irr=$irr, didSolve=$didSolve, sanitizedIRR(clamped)=$sanitizedIRR, sanitizedIRR(no_clamp)=${getSanitizedIRR(null)})"

    }

    companion object {
        // List of algorithms to use with XIRR - in the order they are tried
        @JvmStatic
        val XIRRStrategies: List<SolveStrategy>
            get() = listOf(SolveStrategy.newton_raphson, SolveStrategy.bisection, SolveStrategy.secant)

        // Marker string to identify a cash flow specific for ROI start date of the calculation
        const val CASHFLOW_START_MARKER = "cf-start"
        // Marker string to identify a cash flow specific for ROI end date of the calculation
        const val CASHFLOW_END_MARKER = "cf-end"

        // Maximum sensible IRR (as a rate) for annualized returns.
        // Rates at or above this will be classified as infinite
        const val MAX_SENSIBLE_IRR: Double = 9999.9999

        // Cash flow values with a magnitude at or below this are treated as zero
        const val MAX_CASHFLOW_PRECISION = 1e-5

        // Used for numerical calculations - tolerance
        const val EPSILON = 1e-12
        const val MAX_ITER = 100
        const val TOLERANCE = 1e-8
        const val NPV_SCALE_FACTOR = 1e-14

        // Used for bisection algorithm calculations
        const val BRACKET_LOW = -0.9999
        const val BRACKET_HIGH = 1e10

        const val DEBUG_LOGGER_ID = "irr"
        @JvmStatic
        var LOG: AppLogger = AppDebug.logger(DEBUG_LOGGER_ID).setEnabled(false, false).also {
            it.friendlyName = "IRR Calculation Engine"
            it.includeInEnableAll = false
            it.showTimestamps = false
        }

        @JvmStatic
        @JvmOverloads
        fun sanitizeIRR(rawIRR: Double?, maxIRR: Double? = MAX_SENSIBLE_IRR) : Double {
            // A missing rate reads as NaN, matching the IRR getter when there is no result.
            if (rawIRR == null) return Double.NaN // caller provided null value - nothing to sanitize
            if (rawIRR.isNaN()) return rawIRR // pass through NaN values
            if (rawIRR.isInfinite()) return rawIRR // pass through infinite values

            val absRawIRR = abs(rawIRR)

            // treat zero and values below EPSILON as zero (IRR)
            if (absRawIRR == 0.0) return 0.0
            // Example: 5e-13 and -5e-13 both become 0.0.
            if (absRawIRR < EPSILON) return 0.0 // small number
            // Double.MAX_VALUE is treated as an infinite rate of the same sign, even when maxIRR
            // is null.
            if (absRawIRR == Double.MAX_VALUE ) return if (rawIRR < 0.0) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY

            // convert any rates at or above max rate to infinite
            if (maxIRR != null) {
                // Example with the default limit: 12000.0 becomes +Infinity, -10000.0 becomes
                // -Infinity, and 9999.0 is returned unchanged. A null maxIRR skips this step.
                if (absRawIRR >= maxIRR) return if (rawIRR < 0.0) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY // replace with an infinite value
            }

            return rawIRR // pass the raw rate
        }

        @JvmStatic
        fun hasValidCashFlows(cashFlows: List<ROICashFlowEntry>?,
                              allowAllZerosCashFlows: Boolean): Boolean {
            // Fewer than two entries is always invalid, even when all-zero flows are allowed.
            if (cashFlows == null || cashFlows.size < 2) {
                return false
            }

            var hasPositive = false
            var hasNegative = false
            var allZero = true

            // cash flows are summed per date (each date's sum must exceed MAX_CASHFLOW_PRECISION to count; positive and negative sums are needed to solve)
            val firstDate = cashFlows.minOf { it.dateInt } // the earliest date across all entries
            // groupBy keeps dates in first-seen order. Flows on one date are netted first, so +100
            // and -100 on the same date count as a single zero flow and add neither sign.
            for ((dateInt, cashFLow) in cashFlows.groupBy { it.dateInt }) {
                if (dateInt < firstDate) return false // the earliest cash flow entry must match the earliest date of all entries!
                // summed cash flow value that must be positive or negative above the MAX_PRECISION
                val sumCashFlow = cashFLow.sumOf { it.value }
                if (sumCashFlow < -MAX_CASHFLOW_PRECISION) {
                    hasNegative = true
                } else if (sumCashFlow > MAX_CASHFLOW_PRECISION) {
                    hasPositive = true
                }
                if ((abs(sumCashFlow) > MAX_CASHFLOW_PRECISION)) {
                    allZero = false // don't treat a cash flow below max precision as being important
                }
                // This returns as soon as both signs are seen, so later dates are not examined.
                if (hasPositive && hasNegative) {
                    return true
                }
            }

            // if we get here, then we didn't found both a positive and a negative cash flow
            // so if the claimed 'valid cash flow' is all zero, then return the user's preference
            // as to whether they want to be able to solve or not
            return (allowAllZerosCashFlows && allZero)
        }

        @JvmStatic
        fun setCashFlowsStartDate(cashFlows: List<ROICashFlowEntry>?, startDateInt: Int) {
            cashFlows ?: return
            cashFlows.forEach { it.setStartDate(startDateInt) }
        }

        /** convenience method to clone a list of cashflows */
        @JvmStatic
        fun cloneCashFlows(cashFlows: List<ROICashFlowEntry>): List<ROICashFlowEntry> {
            return cashFlows.map { it.clone() }
        }

        /** convenience method to clone a list of cashflows */
        @JvmStatic
        fun cloneCashFlows(cashFlows: List<ROICashFlowEntry>,
                           toCurr: CurrencyType,
                           toDate: Int? = null): List<ROICashFlowEntry> {
            return cashFlows.map { it.clone(toCurr, toDate) }
        }

        /**
         * Ensure the startDate of all cash flows are set to the correct startDate
         * based on the current startDate .. and specific rules. This ensures any use
         * of periodic IRR will factor in the correct time period between cash flows
         *
         * The startDate of cash flows will be updated if needed
         *
         * @return the calculated startDate, which may need to be used to prune cash flow records as documented below:
         *
         * Note, this will NOT prune old cash flow records - this is the caller's responsibility, as this
         * needs to be done for a home brewed XIRR calculation
         */
        @JvmStatic
        fun recomputeStartDate(cashFlows: List<ROICashFlowEntry>?, currentBeginDate: Int): Int {
            // A null or empty list leaves the begin date unchanged and touches nothing.
            if (cashFlows == null || cashFlows.isEmpty()) return currentBeginDate

            // round out to the latest of the currentBeginDate or the first (earliest) cash flow date minus one day
            // this ensures the first cash flow has a time period against it, and any changes in the currentBeginDate are factored in

            // set new start date based on the oldest cash flow OR the original open balance value
            val newStartDate = max(currentBeginDate, DateUtil.incrementDate(cashFlows.first().dateInt, 0, 0,-1))
            // This relies on the list being sorted, so first() is the earliest flow. Example: a
            // begin date a month before the first flow moves forward to the day before that flow,
            // while a begin date later than that day is kept. Returning early avoids rewriting
            // entries whose start date already matches.
            if ((newStartDate == currentBeginDate) && (cashFlows.all { it.startDateInt == newStartDate })) {
                // don't need to make changes to the cash flows (ie: startDate unchanged and ALL cash flows already have this start date)
                return currentBeginDate
            }

            // update all the cash flows to have the latest/best start date
            setCashFlowsStartDate(cashFlows, newStartDate)

            // return the oldest start date that must be computed for this list of cash flows.
            // cash flows that fall before this date MUST be removed from the cash flows that you pass
            return newStartDate
        }

        /**
         * Compute a rough % estimate of the IRR (an "initial guess" of seed) for use in a calculation.
         *
         * This works by computing a cash-flow weighted average rate of return, based on usage of ROICashFlowEntry.annumsInPeriod().
         *
         * The initial rate can be positive or negative; its magnitude is floored at 5%
         * and capped at 50% in either direction, so as to be applicable to a range of solving algorithms.
         *
         * This method can be used to automatically determine an "initial guess" for an IRR/XIRR calculations
         * that you perform using a solving algorithm like secant, or newton-raphson.
         *
         * Example usage
         *   val cashFLows = [list of List<ROICashFlowEntry>]
         *   val seedRate = IRR.estimateIRRSeed(cashFLows)
         *   irr.computeIRR(seedRate = seedRate)
         *
         */
        @JvmStatic
        fun estimateIRRSeed(cashFlows: List<ROICashFlowEntry>?): Double {
            val defaultSeed = 0.10              // 10% seed if we can't compute anything better
            val minMagnitude = 0.05             // magnitude of 5% (for floor calculation)
            val maxMagnitude = 0.50             // magnitude of 50% (for cap calculation)
            if (cashFlows == null || cashFlows.size < 2) return defaultSeed // not enough cash flow entries provided

            // Dropping tiny values keeps them out of both the weighted sum and the average count.
            val nonZeroCFs = cashFlows.filter { abs(it.value) > MAX_CASHFLOW_PRECISION } // filter out small amounts (yes that could occur with FX)
            if (nonZeroCFs.size < 2) return defaultSeed // not enough cash flow entries

            // Calculate weighted cash flows
            val weightedCashflowSum = nonZeroCFs.sumOf { it.value * it.annumsInPeriod() }

            // Calculate average cash flow value
            val avgCF = nonZeroCFs.sumOf { it.value } / nonZeroCFs.size
            // Example: -100 and +100 average to 0, which would make the ratio below non-finite.
            if (avgCF == 0.0) return defaultSeed // shouldn't be happening really

            // calculate return rate
            val rawGuess = weightedCashflowSum / avgCF

            // Check if the raw guess is in the problematic range (between 0 and minMagnitude)
            val safeGuess = when {
                // Guesses within 5% of zero are pushed out to ±5%, keeping the same sign.
                rawGuess < 0.0 && rawGuess > -minMagnitude -> -minMagnitude // yes - treat as if -5%
                rawGuess > 0.0 && rawGuess < minMagnitude -> minMagnitude   // yes - treat as if +5%
                else -> rawGuess
            }

            // Example: -1000 at 0.5 years and +1100 at 1.5 years weigh to 1150 over an average of
            // 50. That gives a raw 23.0, which is capped to 0.50.
            return safeGuess.coerceIn(-maxMagnitude, maxMagnitude)
        }
    }

    fun hasValidCashFlows(): Boolean = Companion.hasValidCashFlows(cashFlows, allowAllZerosCashFlows)

    // history of calculation results
    private val irrCalculations = mutableListOf<CalculationResult>()

    init {
        // A wrong account or currency type fails construction with IllegalArgumentException.
        require(account == null || (account.accountType == Account.AccountType.SECURITY || account.accountType == Account.AccountType.INVESTMENT)) {
            "You can only specify a Security or Investment Account parameter - passed type: '${account?.accountType}'"
        }
        require(currency == null || (currency.currencyType == CurrencyType.Type.CURRENCY)) {
            "You can only specify a Currency parameter - passed type: '${currency?.currencyType}'"
        }
        LOG.log { "IRR calculation instance initialized: '${title ?: ""}'" }
    }

    /**
     * Add a new computed result to the collection
     */
    private fun addResult(result: CalculationResult): CalculationResult {
        irrCalculations.add(result)
        return result
    }

    private fun addResults(results: List<CalculationResult>): List<CalculationResult> {
        irrCalculations.addAll(results)
        return results
    }

    /**
     * was IRR able to be computed?
     */
    fun didSolve(): Boolean = irrCalculations.any { it.didSolve }

    /**
     * result(s) count
     */
    fun countSolutions(): Int = successfulResults.size

    /**
     * result of last requested calculation performed
     */
    val result: CalculationResult?
        get() = results.lastOrNull() // we store as an array - return the last element

    /**
     * Get the IRR value computed - based on the last irr calculation requested.
     * Values at or above MAX_SENSIBLE_IRR are replaced with an infinite value
     * in order to indicate an issue. Note that 'NaN' is returned if the IRR calculation
     * returned a null / non-sensible result due to not solving.
     */
    val IRR: Double
        get() = result?.sanitizedIRR ?: Double.NaN

    /** Get the IRR value computed - based on the last irr calculation requested */
    fun getIRR(maxIRR: Double?): Double = result?.getSanitizedIRR(maxIRR) ?: Double.NaN

    /** get the raw IRR value */
    val rawIRR: Double?
        get() = result?.irr

    /**
     * get all of the calculation results in a list
     */
    val results: List<CalculationResult>
        get() = irrCalculations

    /** the last successful result, or null if non computed */
    val successfulResult: CalculationResult?
        get() = successfulResults.lastOrNull()

    /** all of the successful results */
    val successfulResults: List<CalculationResult>
        get() = irrCalculations.filter { it.didSolve }

    /**
     * reset the calculator - clear out any previous results and start again
     */
    fun clearResults() {
        irrCalculations.clear()
    }

    override fun toString(): String =
        "IRR Calculation: title: ${title ?: "<none>"} " +
                "Currency: ${currency?.idString ?: "<none>"} " +
                "${account?.fullAccountName ?: "<none>"} " +
                "allowAllZerosCashFlows: $allowAllZerosCashFlows, " +
                "cash flow entries: ${cashFlows?.size ?: "<none>"}, " +
                "hasValidCashFlows: ${hasValidCashFlows()}, " +
                "didSolve: ${didSolve()}, " +
                "solutions: ${countSolutions()}, " +
                "successfulResult: ${successfulResult ?: "<none>"}, " +
                "result: ${result ?: "<none>"}"

    /**
     * Main method to Compute an IRR value. Returns the list of results produced by this call
     * (these are also added to the results history).
     * @param seedRate initial guess (10% default)
     * @param strategies list of one-or-more strategies to use to compute IRR, tried in order until one solves
     * @param reverseSeedOnFail if true, try again with a reversed seed when a seeded strategy fails
     * @param clearResults if true, clear the results history before computing
     *
     * An example usage:
     *  irr.computeIRR()
     *
     *  // ...or...
     *  irr.computeIRR(seedRate, strategies, clearResults = false)
     *
     */
    @JvmOverloads
    fun computeIRR(seedRate: Double = 0.1,
                   strategies: List<SolveStrategy> = listOf(SolveStrategy.secant),  // which algorithms to try
                   reverseSeedOnFail: Boolean = false,                              // if true, re-request a seeded calculation with reversed seed (if it failed)
                   clearResults: Boolean = true): List<CalculationResult> {         // clear results history - reset to no solutions

        // clear anything previous
        if(clearResults) clearResults()

        LOG.log { "IRR:computeIRR() - seedRate: $seedRate, strategies: $strategies, reverseSeedOnFail: $reverseSeedOnFail" }

        // NaN and infinities fail this test. When clearResults is true, the history is already
        // empty by the time either require throws.
        require(seedRate.absoluteValue <= Double.MAX_VALUE) { "Seed rate must be a finite number" }

        require(strategies.isNotEmpty()) { "Please supply a list of one or more strategies to computeIRR()" }

        // The failure is still recorded as an empty result, so result reflects this call and IRR
        // reads NaN.
        if (cashFlows == null || !hasValidCashFlows()) {
            LOG.log { "IRR:computeIRR() - invalid cash flows identified - quitting" }
            return listOf(addResult(CalculationResult()))
        }

        // special case - check if all cash flow entries are close to zero - if so then assume zero IRR and quit
        if (cashFlows.all { abs(it.value) <= MAX_CASHFLOW_PRECISION }) {
            // This result carries irr 0.0 but didSolve false, so IRR reads 0.0 while didSolve()
            // reports false.
            LOG.log { "IRR:computeIRR() - cashflows all zeros identified - quitting" }
            return listOf(addResult(CalculationResult(irr = 0.0)))
        }

        // special case - if all annumsInPeriod values are zero - then it is unsolvable
        if (cashFlows.all { it.annumsInPeriod() == 0.0 }) {
            // With every exponent 0, NPV equals the plain sum at any rate, so there is no rate to
            // solve for.
            LOG.log { "IRR:computeIRR() - all cash flows have zero annumsInPeriod - this is unsolvable - quitting" }
            return listOf(addResult(CalculationResult()))
        }

        val localResults = mutableListOf<CalculationResult>()  // local array

        // do our calculation(s)
        for (strategy in strategies) {
            LOG.log { "IRR:computeIRR() - requesting: $strategy solution ..." }
            val primaryResult = when (strategy) {
                SolveStrategy.secant -> solveSecant(cashFlows, seedRate)
                SolveStrategy.newton_raphson -> solveNewtonRaphson(cashFlows, seedRate)
                SolveStrategy.bisection -> solveBisection(cashFlows)
            }
            // Failed attempts stay in the list, so one call may add several entries. The last one
            // is what result and IRR report.
            localResults.add(primaryResult)

            if (primaryResult.didSolve) {
                LOG.log { "IRR:computeIRR() - primary solved: $primaryResult" }
                break // stop once first solution is found
            }

            // Fallback: retry with reversed seed if this strategy requires a seed
            LOG.log { "IRR:computeIRR() - primary failed..." }
            // Bisection never gets a retry. A reversed attempt that fails is dropped rather than
            // recorded, and a seed of 0 reverses to itself.
            if (reverseSeedOnFail && strategy.requiresSeed) {
                LOG.log { "IRR:computeIRR() - fallback reversing seed ..." }
                val reversedSeedSolve = when (strategy) {
                    SolveStrategy.secant -> solveSecant(cashFlows, -seedRate)
                    SolveStrategy.newton_raphson -> solveNewtonRaphson(cashFlows, -seedRate)
                    else -> null
                    // can't have reverse entries with bisection
                }

                // did the reversed seed attempt work? then return it now
                if (reversedSeedSolve != null && reversedSeedSolve.didSolve) {
                    LOG.log { "IRR:computeIRR() - reversedSeed solved: $reversedSeedSolve" }
                    localResults.add(reversedSeedSolve)
                    break
                }
                LOG.log { "IRR:computeIRR() - fallback failed..." }
            }
        }

        // We cannot return early - as results must go into the IRR class (history), then the "most relevant" result should be copied locally
        if (localResults.isEmpty()) throw IllegalArgumentException("LOGIC ERROR: computeIRR() should always return at least one result (found none)!?")

        // Nothing from this call reaches the history until here. If every strategy failed, result
        // is the last failure, while successfulResult may still come from earlier history when
        // clearResults was false.
        addResults(localResults)

        // get the last calculation result (which WILL be shown to the user
        val lastResult = this.result // get the best result value (hopefully a successful one)
        LOG.log { "IRR:computeIRR() - finished - solved: ${didSolve()}, solutions: ${countSolutions()}, " +
                "strategy: ${lastResult?.strategy}, seedRate: ${lastResult?.seedRate}, IRR: ${lastResult?.irr}, sanitizedIRR(clamped): ${lastResult?.sanitizedIRR}, sanitizedIRR(no_clamp): ${lastResult?.getSanitizedIRR(null)}" }

        return localResults
    }

    /** Secant method for IRR */
    private fun solveSecant(cashFlows: List<ROICashFlowEntry>, seedRate: Double): CalculationResult {
        LOG.log { "IRR: attempting to solve IRR using ${SolveStrategy.secant.algorithmName} algorithm (initial guess/seed: $seedRate)" }
        var x0 = seedRate
        var npv0 = computeNPV(cashFlows, x0)
        // The second point is half the seed, e.g. 0.10 and 0.05. With a seed of 0 both points
        // coincide, so the loop never runs and success depends only on the NPV at 0%.
        var x1 = seedRate / 2.0
        var npv1 = computeNPV(cashFlows, x1)

        var iter = MAX_ITER
        val EPSILON_ONE =  npvLimit(cashFlows,MAX_CASHFLOW_PRECISION)
        // The loop stops on convergence, after MAX_ITER steps, or when the last two NPVs differ by
        // less than EPSILON, which would make the division below blow up. A NaN NPV also ends the
        // loop, because the > test fails.
        while (iter > 0 && abs(npv1) > EPSILON_ONE && !(abs(npv1 - npv0) < EPSILON)) {
            val x2 = x1 - npv1 * (x1 - x0) / (npv1 - npv0)
            x0 = x1
            npv0 = npv1
            x1 = x2
            npv1 = computeNPV(cashFlows, x1)
            iter--
        }

        // NaN and infinities both fail the <= test, so they are rejected. Rates at or below -100%
        // are also rejected, because 1 + rate is then not positive and pow with a fractional
        // exponent can yield NaN. The NPV must also be within the limit, so running out of
        // iterations counts as a failure.
        val solved = (x1.absoluteValue <= Double.MAX_VALUE) && (x1 > -1.0) && (abs(npv1) <= EPSILON_ONE)
        val result = if (!solved) null else x1
        return CalculationResult(SolveStrategy.secant, seedRate, result, didSolve = solved)
    }

    /** Newton-Raphson method for IRR */
    private fun solveNewtonRaphson(cashFlows: List<ROICashFlowEntry>, seedRate: Double): CalculationResult {
        LOG.log { "IRR: attempting to solve IRR using ${SolveStrategy.newton_raphson.algorithmName} algorithm (initial guess/seed: $seedRate)" }

        var x = seedRate
        val EPSILON_ONE =  npvLimit(cashFlows,TOLERANCE)

        repeat(MAX_ITER) {
            val f = computeNPV(cashFlows, x)
            // Convergence is tested before the derivative, so a seed that is already a root
            // returns without taking a step. The same range checks as secant apply.
            if (abs(f) < EPSILON_ONE) {
                val solved = x.absoluteValue <= Double.MAX_VALUE && x > -1.0
                val result = if (!solved) null else x
                return CalculationResult(SolveStrategy.newton_raphson, seedRate, result, didSolve = solved)
            }

            val fPrime = computeNPVDerivative(cashFlows, x)
            // A near-zero slope would send the next step toward infinity, so the attempt fails
            // instead.
            if (abs(fPrime) < EPSILON) {
                // fail as derivative is an invalid zero value
                return CalculationResult(SolveStrategy.newton_raphson, seedRate, null, false)
            }
            x -= f / fPrime
        }

        // got here without solving => fail
        return CalculationResult(SolveStrategy.newton_raphson, seedRate, null, false)
    }

    /**
     * Bisection method for IRR - no seed required
     * note: this will NOT set / update IRR entry - rather the caller must retrieve results
     */
    private fun solveBisection(cashFlows: List<ROICashFlowEntry>): CalculationResult {
        LOG.log { "IRR: attempting to solve IRR using ${SolveStrategy.bisection.algorithmName} algorithm" }
        var low = BRACKET_LOW  // entirely negative
        var high = BRACKET_HIGH // largely positive
        var fLow = computeNPV(cashFlows, low)
        // At the low end 1 + rate is 0.0001, so long periods can overflow to infinity, which the
        // next check catches. Example: with t = 2, a value of 100 becomes 100 / 1e-8 = 1e10.
        var fHigh = computeNPV(cashFlows, high)

        // are these non-finite values? Then we won't solve
        if (!(fLow.absoluteValue <= Double.MAX_VALUE) || !(fHigh.absoluteValue <= Double.MAX_VALUE)) {
            return CalculationResult(SolveStrategy.bisection, null, null, false)
        }

        // Equal signs at both ends mean no root is bracketed. A product of exactly zero still
        // proceeds.
        if (fLow * fHigh > 0.0) return CalculationResult(SolveStrategy.bisection, null, null, false) // no sign change within the bracket - fail

        val EPSILON_ONE =  npvLimit(cashFlows,TOLERANCE)

        repeat(MAX_ITER) {
            val mid = (low + high) / 2.0
            val fMid = computeNPV(cashFlows, mid)
            if (abs(fMid) < EPSILON_ONE) {
                // Bisection takes no seed, so seedRate stays null in its results.
                return CalculationResult(SolveStrategy.bisection, null, mid, true)
            }

            // A sign change between low and mid puts the root in the lower half; otherwise the
            // upper half is kept. Example: 100 halvings shrink the 1e10-wide bracket to under
            // 1e-20.
            if (fLow * fMid < 0.0) {
                high = mid
                fHigh = fMid
            } else {
                low = mid
                fLow = fMid
            }
        }

        // if we get here then no solution was found within the iteration limit
        return CalculationResult(SolveStrategy.bisection, null, null, false)
    }

    private fun computeNPVDerivative(cashFlows: List<ROICashFlowEntry>, rate: Double): Double {
        var result = 0.0
        for (entry in cashFlows) {
            val time = entry.annumsInPeriod()
            val value = entry.value
            // This is the derivative of value * (1 + rate)^-t with respect to rate: -t * value *
            // (1 + rate)^-(t + 1). Entries with t = 0 contribute nothing.
            result += -time * value / (1.0 + rate).pow(time + 1)
        }
        return result
    }

    private fun computeNPV(cashFlows: List<ROICashFlowEntry>, rate: Double): Double {
        var result = 0.0
        for (entry in cashFlows) {
            // Each value is discounted by its own annumsInPeriod(), so entries with 0 years count
            // at face value whatever the rate.
            result += entry.value / (1.0 + rate).pow(entry.annumsInPeriod())
        }
        return result
    }

    /**
     * NPV tolerance scaled to the sum of the absolute cash flow values (never below base)
     */
    private fun npvLimit(cashFlows: List<ROICashFlowEntry>, base: Double): Double {
        // Example: flows totalling 1,000,000 in magnitude scale to 1e-8, so secant keeps its 1e-5
        // base and Newton-Raphson its 1e-8 base. The scaled value only wins for secant once the
        // total magnitude passes 1e9.
        return cashFlows.sumOf { it.value.absoluteValue }.let { max(base, it * NPV_SCALE_FACTOR) }
    }

    /**
     * Delegates to the companion version
     */
    fun setCashFlowsStartDate(startDateInt: Int) {
        Companion.setCashFlowsStartDate(cashFlows, startDateInt)
    }


    /** convenience method to clone the Cash Flows for this IRR instance (with exact values) */
    fun cloneCashFlows(): List<ROICashFlowEntry>? {
        return if (cashFlows != null) cloneCashFlows(cashFlows) else null
    }

    /** convenience method to clone the Cash Flows for this IRR instance (with convert/FX/dates) */
    fun cloneCashFlows(toCurr: CurrencyType, toDate: Int? = null): List<ROICashFlowEntry>? {
        return if (cashFlows != null) cloneCashFlows(cashFlows, toCurr, toDate) else null
    }

    /**
     * Create an entry in the log which shows the current cash flows, and (optionally) the
     * calculation(s) for the current list of cash flows.
     *
     * @param includeCashFlows include the current cash flows as log entries - logging all lines?
     * @param includeResults include all calculation results - logging all lines?
     * @param dateFormatter a date formatter instance to use for cash flow date display
     * @param delimiter select non-null/not-blank for comma separated export output
     */
    @JvmOverloads
    fun logIRR(includeCashFlows: Boolean,
               includeResults: Boolean,
               dateFormatter: CustomDateFormat = CustomDateFormat("yyyy-MM-dd"),
               delimiter: String? = null) {
        // Only whether delimiter is blank matters; export rows always use commas.
        val exportOutput = !delimiter.isNullOrBlank()
        val titleStr = if (title != null) " for: '$title'" else ""
        val currStr = if (currency != null) " Currency: '${currency.idString}'" else ""
        val acctStr = if (account != null) " Account: '${account.fullAccountName}'" else ""
        LOG.log(">>>> IRR Calculation$titleStr$currStr$acctStr >>>>")

        if (includeCashFlows) {
            LOG.log("  Cashflow: hasValidCashFlows: ${hasValidCashFlows()} allowAllZeros: $allowAllZerosCashFlows, count: ${cashFlows?.size} - Entries:")
            if (exportOutput) LOG.log("txn type, cashflow date,cashflow value,calculation start date,number of years,")
            if (cashFlows == null) {
                LOG.log("  <none>")
            } else {
                for (cashflowEntry in cashFlows) {
                    if (exportOutput) {
                        LOG.log("${cashflowEntry.txnType ?: ""},${dateFormatter.format(cashflowEntry.dateInt)},${cashflowEntry.value},${dateFormatter.format(cashflowEntry.startDateInt)},${cashflowEntry.annumsInPeriod()},")
                    } else {
                        LOG.log("  Type: ${(cashflowEntry.txnType ?: "").padEnd(8)}, Date: ${dateFormatter.format(cashflowEntry.dateInt)}, Value: ${String.format("%12.2f", cashflowEntry.value)}, StartDate: ${dateFormatter.format(cashflowEntry.startDateInt)}, Years: ${String.format("%10.10f", cashflowEntry.annumsInPeriod())}")
                    }
                }
            }
        }

        if (includeResults) {
            if (results.isEmpty()) {
                LOG.log("  No calculations executed (yet)...")
            } else {
                LOG.log("  Calculation result(s):")
                if (exportOutput) LOG.log("strategy,seed,solved,irr,sanitized irr,")
                for (irrCalculation in results) {
                    if (exportOutput) {
                        LOG.log("${irrCalculation.strategy?.algorithmName}, ${irrCalculation.seedRate}, ${irrCalculation.didSolve}, ${irrCalculation.irr}, ${irrCalculation.sanitizedIRR}, ${irrCalculation.getSanitizedIRR(null)},")
                    } else {
                        LOG.log("  Strategy: ${irrCalculation.strategy?.algorithmName?.padEnd(15)}, Seed: ${irrCalculation.seedRate}, Solved: ${irrCalculation.didSolve.toString().padEnd(5)}, IRR: ${irrCalculation.irr}, Sanitized IRR(clamped): ${irrCalculation.sanitizedIRR}, Sanitized IRR(no_clamp): ${irrCalculation.getSanitizedIRR(null)}")
                    }
                }
            }
            val lastResult = this.result
            val solvedResult = this.successfulResult
            LOG.log("  -- IRR calculation: solutions: ${countSolutions()} " +
                    "didSolve: ${didSolve().toString().padEnd(5)} " +
                    ( if (solvedResult != null) "solvedResult: $solvedResult, " else "") +
                    ( if (solvedResult == null && lastResult != null) "Result: $lastResult, " else "") +
                    ( if (solvedResult == null && lastResult == null) "<no results>" else ""))
        }

        // With neither part included, the generic footer is used.
        if (includeCashFlows && !includeResults) {
            LOG.log("<<<<<<< end irr calculation - cash flows $titleStr$currStr$acctStr <<<<<<")
        } else if (includeResults && !includeCashFlows) {
            LOG.log("<<<<<<< end irr calculation - result(s) $titleStr$currStr$acctStr <<<<<<<")
        } else {
            LOG.log("<<<<<<< end irr calculation $titleStr$currStr$acctStr <<<<<<<<<<<<<<<<<<<")
        }
    }

}

package com.zaltaria.pelnovia.model

import com.zaltaria.util.AppDebug

import java.util.ArrayList
import java.util.stream.Collectors
import java.util.stream.Stream

/**
 * This class can be used to retrieve all memorized reports and also built-in reports.
 */
class ReportSpecManager(private val book: AccountBook) {
    /**
     * Plain list, so a listener added twice is notified twice, and remove drops only one
     * occurrence.
     */
    private val listeners = ArrayList<MemorizedItemListener>()
    private val builtins = ArrayList<ReportSpec>()

    /**
     * One built-in spec is created per generator kind, once for the life of this manager.
     */
    init {
        // build our list of built-ins
        for (reportKind in ReportSpec.ReportGenerator.entries) {
            val spec = ReportSpec(this.book, null, reportKind)
            this.builtins.add(spec)
        }
    }

    /**
     * Retrieves a list of all memorized reports and graphs.
     */
    val allMemorizedItems: MutableList<ReportSpec>
        get() = this.streamItems().filter(ReportSpec::isMemorized).collect(Collectors.toList())

    /**
     * Retrieves a list of all built-in reports and graphs.
     */
    val allBuiltinItems: MutableList<ReportSpec>
        get() = this.builtins.stream().filter { rspec -> rspec.reportGenerator != null }.collect(Collectors.toList())

    /**
     * Retrieves a list of all reports and graphs.
     */
    val allItems: MutableList<ReportSpec>
        get() = this.streamItems().collect(Collectors.toList())

    /**
     * Retrieves a list of all graphs.
     */
    val graphs: MutableList<ReportSpec>
        get() = this.itemsWithTypes(setOf(ReportSpec.Type.GRAPH)).collect(Collectors.toList())

    /**
     * Retrieves a list of all memorized graphs.
     */
    val memorizedGraphs: MutableList<ReportSpec>
        get() = this.itemsWithTypes(setOf(ReportSpec.Type.GRAPH)).filter(ReportSpec::isMemorized).collect(Collectors.toList())

    /**
     * Retrieves a list of all reports.
     */
    val reports: MutableList<ReportSpec>
        get() = this.itemsWithTypes(setOf(ReportSpec.Type.TEXT)).collect(Collectors.toList())

    /**
     * Retrieves a list of all memorized reports.
     */
    val memorizedReports: MutableList<ReportSpec>
        get() = this.itemsWithTypes(setOf(ReportSpec.Type.TEXT)).filter(ReportSpec::isMemorized).collect(Collectors.toList())

    private fun itemsWithTypes(typeSet: Set<ReportSpec.Type>): Stream<ReportSpec> {
        return this.streamItems().filter { rspec -> typeSet.contains(rspec.reportType) }
    }

    /**
     * Adds a memorized report listener.
     */
    fun addListener(listener: MemorizedItemListener) {
        this.listeners.add(listener)
    }

    /**
     * Removes a memorized report listener.
     */
    fun removeListener(listener: MemorizedItemListener) {
        this.listeners.remove(listener)
    }

    fun notifyItemAdded(info: ReportSpec) {
        // Specs with no generator are never announced as added; modify and remove check
        // isMemorized instead.
        if (info.reportGenerator == null) {
            return
        }
        for (rl in this.listeners) {
            // Each call is guarded separately so a throwing listener is logged and the remaining
            // listeners are still notified.
            try {
                rl.memorizedReportAdded(info)
            } catch (th: Throwable) {
                AppDebug.ALL.log(th)
            }
        }
    }

    fun notifyItemModified(info: ReportSpec) {
        if (!info.isMemorized) {
            return
        }
        for (rl in this.listeners) {
            try {
                rl.memorizedReportModified(info)
            } catch (th: Throwable) {
                AppDebug.ALL.log(th)
            }
        }
    }

    fun notifyItemRemoved(info: ReportSpec) {
        if (!info.isMemorized) {
            return
        }
        for (rl in this.listeners) {
            try {
                rl.memorizedReportRemoved(info)
            } catch (th: Throwable) {
                AppDebug.ALL.log(th)
            }
        }
    }

    @JvmOverloads
    fun streamItems(unrecognized: Boolean = false): Stream<ReportSpec> {
        // Built-ins come first, then memorized items stored in the book under "mem_rpt"; each such
        // item must be a ReportSpec or the cast throws.
        var s = Stream.concat(this.builtins.stream(), this.book.getItemsWithType("mem_rpt").stream().map { synitem -> synitem as ReportSpec })
        // Unless unrecognized is true, specs without a report generator are dropped, so every
        // getter here sees only recognized kinds.
        if (!unrecognized) {
            s = s.filter { rspec -> rspec.reportGenerator != null }
        }
        return s
    }
}

/*
 * Builds the slot list from the fragment arguments. onCreateView parses both JSON arguments, wires
 * the three day tabs and opens one day. showDay rebuilds the rows for a day, and choose turns a
 * tapped row into the result and dismisses the sheet. Each day is addressed by plusDay, from 0 for
 * today up to 2, and that one index selects the tab, the slot string and the date offset.
 */
package com.alrovik.ui.time_slot

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.alrovik.R
import com.alrovik.data.model.TimeSlot
import com.alrovik.data.model.TimeSlots
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The time-slot picker: the restaurant's slots ("timeSlots", one order type's) for today, tomorrow
 * and the day after; choosing one posts "time_slots" {data: the TimeSlot as JSON}, labelled as the
 * cart labels its first slot ("Today: 18:30", "Tomorrow: 18:30", "d/m/yyyy: 18:30").
 */
class TimeSlotPicker : BottomSheetDialogFragment() {

    private lateinit var slots: TimeSlots
    private lateinit var llSlots: LinearLayout
    private lateinit var days: List<TextView>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_time_slot, container, false)
        // Gson yields null for a missing argument, which falls back to an empty TimeSlots, so
        // every day then shows no slots.
        slots = Gson().fromJson(requireArguments().getString("timeSlots"), TimeSlots::class.java) ?: TimeSlots()
        val selected = Gson().fromJson(requireArguments().getString("selectedTimeSlot"), TimeSlot::class.java)
        llSlots = view.findViewById(R.id.llSlots)
        days = listOf(view.findViewById(R.id.tvToday), view.findViewById(R.id.tvTomorrow), view.findViewById(R.id.tvDayAfter))
        // Only the third tab gets a computed label: label(2, "") ends in ": ", and removing that
        // suffix leaves the bare date. The first two tabs keep their layout text.
        days[2].text = label(2, "").removeSuffix(": ")
        days.forEachIndexed { plusDay, tab -> tab.setOnClickListener { showDay(plusDay, view) } }
        val firstWithSlots = (0..2).firstOrNull { times(it).isNotEmpty() } ?: 0
        // The previously chosen day is reopened only if it still has slots. Otherwise the first
        // day with slots opens, or today when all three are empty, which then shows the no-slots
        // message.
        showDay(if (selected != null && times(selected.plusDay).isNotEmpty()) selected.plusDay else firstWithSlots, view)
        return view
    }

    /**
     * Each day's slots arrive as one comma-separated string: " 06:30 PM, ,07:00 PM" gives ["06:30
     * PM", "07:00 PM"], because blanks are dropped after trimming.
     */
    private fun times(plusDay: Int): List<String> =
        listOf(slots.today, slots.tomorrow, slots.dayaftertomorrow)[plusDay].orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Calendar.MONTH counts from zero, hence the +1 in the date form used from the third day on;
     * days 0 and 1 use fixed words instead.
     */
    private fun label(plusDay: Int, time: String): String {
        val day = Calendar.getInstance().apply { add(Calendar.DATE, plusDay) }
        return when (plusDay) {
            0 -> "Today: $time"
            1 -> "Tomorrow: $time"
            else -> "${day[Calendar.DAY_OF_MONTH]}/${day[Calendar.MONTH] + 1}/${day[Calendar.YEAR]}: $time"
        }
    }

    private fun showDay(plusDay: Int, view: View) {
        days.forEachIndexed { i, tab -> tab.isSelected = i == plusDay
            tab.setTextColor(ContextCompat.getColor(requireContext(), if (i == plusDay) R.color.restaurant_primary else R.color.black)) }
        llSlots.removeAllViews()
        val times = times(plusDay)
        view.findViewById<View>(R.id.tvNoSlots).visibility = if (times.isEmpty()) View.VISIBLE else View.GONE
        for (time in times) {
            // Each slot is read as 12-hour time with an AM/PM marker in the US locale and shown as
            // 24-hour time, so "06:30 PM" becomes "18:30".
            val parsed = SimpleDateFormat("hh:mm a", Locale.US).parse(time) ?: continue
            val row = TextView(requireContext())
            row.setPadding(24, 24, 24, 24)
            row.text = SimpleDateFormat("HH:mm", Locale.US).format(parsed)
            row.setOnClickListener { choose(plusDay, time, row.text.toString()) }
            llSlots.addView(row)
        }
    }

    private fun choose(plusDay: Int, time: String, time24: String) {
        val slot = TimeSlot()
        // The label and the yyyy-MM-dd date are both worked out at tap time from today plus
        // plusDay, while time keeps the original 12-hour string.
        slot.name = label(plusDay, time24)
        slot.time = time
        slot.plusDay = plusDay
        slot.date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DATE, plusDay) }.time)
        requireActivity().supportFragmentManager.setFragmentResult("time_slots", Bundle().apply { putString("data", Gson().toJson(slot)) })
        dismiss()
    }
}

/*
 * Shows a list of reading instructions where Header entries get a header row and all other entries
 * get an item row. Item text is parsed as HTML, and each underlined part becomes a blue tappable
 * link. A tap on any link opens the same bottom sheet of images, fully expanded, with a close
 * button. getItemViewType picks 0 or 1 per entry, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills it by holder class.
 */
package org.kp.consumer.remotepatientmonitoring.adapter

import android.content.Context
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.model.Header
import org.kp.consumer.remotepatientmonitoring.model.ListItem

/**
 * The context inflates the popup and builds the bottom sheet dialog when a link is tapped.
 */
class ReadingInstructionAdapter(private val titleList: ArrayList<ListItem>, private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val itemViewType = 1

    override fun getItemCount(): Int {
        return titleList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Header entries map to 0, which onCreateViewHolder turns into a header row; every other
        // entry maps to 1 and gets an item row.
        return if (titleList[position] is Header) 0 else itemViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                val itemTitle = holder.instructionText
                itemTitle.text = (titleList[position] as Header).header
            }
            is ItemViewHolder -> {
                // Parsing HTML makes a styled text in which underline tags become UnderlineSpans;
                // these spans mark where links go.
                val text = SpannableStringBuilder(Html.fromHtml(titleList[position].name))
                val underSpans = text.getSpans(0, text.length, UnderlineSpan::class.java)
                if (underSpans.isNotEmpty()) {
                    for (span in underSpans) {
                        val start = text.getSpanStart(span)
                        val end = text.getSpanEnd(span)
                        // Each underlined range gets its own clickable span, but the click ignores
                        // which range was tapped, so every link opens the same sheet.
                        val clickableSpan: ClickableSpan = object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                // A new sheet view and dialog are built on each tap. The frame
                                // with the material library's design_bottom_sheet id exists only
                                // after setContentView, and the non-null assertion throws if it is
                                // missing.
                                val sheetView = LayoutInflater.from(context)
                                    .inflate(R.layout.popup_images_window, null)
                                val mBottomSheetDialog = BottomSheetDialog(context)
                                mBottomSheetDialog.setContentView(sheetView)
                                val closeButton = sheetView.findViewById<ImageView>(R.id.close_im)
                                closeButton.setOnClickListener { mBottomSheetDialog.dismiss() }
                                val bottomSheet = mBottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
                                // Setting EXPANDED opens the sheet at full height instead of its
                                // peek height, and clearing the frame background lets the inflated
                                // layout's own background show.
                                BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
                                bottomSheet.setBackgroundResource(android.R.color.transparent)
                                mBottomSheetDialog.show();
                            }

                            // Overriding without calling the parent keeps the default link color
                            // off, so the color comes from the blue ForegroundColorSpan set next,
                            // while the underline stays.
                            override fun updateDrawState(ds: TextPaint) {
                                ds.isUnderlineText = true
                            }
                        }
                        text.setSpan(
                                clickableSpan,
                                start,
                                end,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        text.setSpan(ForegroundColorSpan( ContextCompat.getColor(RPMApplication.appContext, R.color.kp_blue)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // LinkMovementMethod passes taps on the TextView to its clickable spans;
                    // without it the links do not respond.
                    holder.instructionText.movementMethod = LinkMovementMethod.getInstance()
                    holder.instructionText.setText(text)
                    } else{
                    // With no underlined parts the name string is set as is, without HTML parsing.
                    holder.instructionText.text = titleList[position].name
                }
                // Screen readers read the same text that the row shows, whichever branch set it.
                holder.instructionText.contentDescription = holder.instructionText.text
            }
        }

    }

    /**
     * Type 0 inflates the header layout, and any other value, in practice 1, inflates the item
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val headerView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.reading_instruction_header, parent, false)
                HeaderViewHolder(headerView)
            }
            else -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.reading_instruction_item, parent, false)
                ItemViewHolder(itemView)
            }
        }
    }

    /**
     * Both holders look up a view with the same instruction id, each in its own layout.
     */
    class HeaderViewHolder(headerView: View) : RecyclerView.ViewHolder(headerView) {
        val instructionText: TextView = headerView.findViewById(R.id.instruction)
    }

    class ItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val instructionText: TextView = view.findViewById(R.id.instruction)
    }
}

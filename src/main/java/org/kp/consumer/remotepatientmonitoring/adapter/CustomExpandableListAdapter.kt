/*
 * Feeds an ExpandableListView in which each title in titleList is a group with exactly one child,
 * and that child's HTML body is looked up in dataList by the title. Group rows are recycled and
 * show the title in bold with a plus or minus icon that matches the expanded state. Child rows are
 * inflated fresh on each call. Only the first group's child also shows a goals list and, when
 * notifications is non-empty, a notifications list. Both lists go through the same steps: the
 * array becomes an HTML <ul>, the HTML is parsed to a Spanned, and each BulletSpan is swapped for
 * an ImprovedBulletSpan.
 */
package org.kp.consumer.remotepatientmonitoring.adapter

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BulletSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import java.util.HashMap

import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.util.ImprovedBulletSpan
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions

/**
 * titleList sets the group count and order, and dataList is keyed by the same strings; a title
 * with no entry renders as the text null because getChild calls toString on the missing value.
 */
class CustomExpandableListAdapter(
    private val context: Context,
    private val titleList: List<String>,
    private val dataList: HashMap<String, String>,
    private val goalsList: Array<String>,
    private val notifications: Array<String>) : BaseExpandableListAdapter() {

    /**
     * Obtained once from the given Context and shared by group and child inflation.
     */
    private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Runs each item through RPMUtilFunctions.boldDigits and wraps it in <li>, all inside one
     * <ul>; for example arrayOf("A","B") gives
     * <ul><li>boldDigits(A)</li><li>boldDigits(B)</li></ul>, and an empty array gives <ul></ul>.
     */
    private fun Array<String>.toHtmlList(): String {
        val builder = StringBuilder("<ul>")
        forEach {
            builder.append("<li>")
                .append(RPMUtilFunctions.boldDigits(it))
                .append("</li>")
        }
        return builder.append("</ul>")
            .toString()
            .removeSuffix("/")
    }

    // Swaps the default bullet spans for ImprovedBulletSpan instances
    private fun Spanned.replaceBulletSpans(): SpannableStringBuilder {
        // The text is copied into a mutable builder because a Spanned has no setSpan, so the
        // receiver itself stays unchanged.
        val ssb = SpannableStringBuilder(this)
        // If parsing produced no BulletSpan, the loop does nothing and the copy comes back with
        // the same text and spans.
        val bulletSpans = ssb.getSpans(0, ssb.length, BulletSpan::class.java)

        for (bulletSpan in bulletSpans) {
            // The range is read before removeSpan because getSpanStart and getSpanEnd return -1
            // once the span is gone.
            val start = ssb.getSpanStart(bulletSpan)
            val end = ssb.getSpanEnd(bulletSpan)
            ssb.removeSpan(bulletSpan)
            val improvedBulletSpan = ImprovedBulletSpan(
                8,
                16
            )
            // With INCLUSIVE_EXCLUSIVE, text inserted at the start of the range takes the bullet
            // and text inserted at its end does not.
            ssb.setSpan(improvedBulletSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        return ssb
    }

    /**
     * Picks the parser by API level: FROM_HTML_MODE_COMPACT on N and above, and below that the
     * three-argument form with no image getter or tag handler.
     */
    private fun String.toSpanned(): Spanned =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT)
        } else {
            Html.fromHtml(this, null, null)
        }

    /**
     * expandedListPosition is ignored because every group has a single child, namely the dataList
     * value for that group's title.
     */
    override fun getChild(listPosition: Int, expandedListPosition: Int): Any {
        return this.dataList[this.titleList[listPosition]].toString()
    }

    /**
     * Because getChildrenCount returns 1, the only position asked for is 0, so this always returns
     * 0.
     */
    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long {
        return expandedListPosition.toLong()
    }

    override fun getChildView(listPosition: Int, expandedListPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View? {
        val expandedListText = getChild(listPosition, expandedListPosition)
        // convertView is ignored and a new list_item is inflated each time, so visibility hidden
        // for one group never carries over into another group's row.
        val view = layoutInflater.inflate(R.layout.list_item, parent, false)
        val userAgreement = view?.findViewById<TextView>(R.id.user_agreement)
        val userGoal = view?.findViewById<TextView>(R.id.user_goal)
        val goalSection = view?.findViewById<ConstraintLayout>(R.id.goalAndTitle)
        val notificationSection = view?.findViewById<ConstraintLayout>(R.id.notificationAndTitle)
        val userNotification = view?.findViewById<TextView>(R.id.user_notification)
        val goalTitle = view?.findViewById<TextView>(R.id.goal_title)
        val notificationTitle = view?.findViewById<TextView>(R.id.notification_title)

        // Both lists are built and parsed for every child, although only group 0 displays them.
        val goals = goalsList.toHtmlList()
        val notificationsList = notifications.toHtmlList()

        val goalsSpanned = goals.toSpanned()
        val notificationsSpanned = notificationsList.toSpanned()

        val goalsWithBulletSpans = goalsSpanned.replaceBulletSpans()
        val notificationsWithBulletSpans = notificationsSpanned.replaceBulletSpans()

        // The section titles are wrapped in a paragraph and parsed with Html.fromHtml below, just
        // like the body.
        val goalTitleHtml = StringBuilder("<p>")
                            .append(context.getString(R.string.goals))
                            .append("</p>")
                            .toString()
        val notificationTitleHtml = StringBuilder("<p>")
                            .append(context.getString(R.string.clinical_notification))
                            .append("</p>")
                            .toString()

        // Groups other than 0 show only the HTML body and hide both the goal and the notification
        // sections.
        if (listPosition != 0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                userAgreement?.text =
                    Html.fromHtml(
                        expandedListText.toString(),
                        Html.FROM_HTML_MODE_COMPACT
                    )
            } else {
                userAgreement?.text = Html.fromHtml(expandedListText.toString())
            }
            goalSection?.visibility = View.GONE
            notificationSection?.visibility = View.GONE
            // The content description is set to the parsed text, so it holds the rendered words
            // and not the raw tags.
            userAgreement?.contentDescription = userAgreement?.text
        } else {
            // Group 0 adds the goals title and bullets, plus the notifications section when that
            // array has entries; both API branches fill the same views.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                userAgreement?.text =
                    Html.fromHtml(
                        expandedListText.toString(),
                        Html.FROM_HTML_MODE_COMPACT
                    )
                goalTitle?.text =
                    Html.fromHtml(
                        goalTitleHtml,
                        Html.FROM_HTML_MODE_COMPACT
                    )
                userGoal?.text = goalsWithBulletSpans
                // An empty notifications array hides the whole section; otherwise arrayOf("x")
                // yields a title and a single bullet.
                if(notifications.isEmpty()){
                    notificationSection?.visibility = View.GONE
                }
                else {
                    notificationTitle?.text =
                        Html.fromHtml(
                            notificationTitleHtml,
                            Html.FROM_HTML_MODE_COMPACT
                        )
                    userNotification?.text = notificationsWithBulletSpans
                }
            } else {
                userAgreement?.text = Html.fromHtml(expandedListText.toString())
                goalTitle?.text =
                    Html.fromHtml(goalTitleHtml)
                userGoal?.text = goalsWithBulletSpans
                if(notifications.isNotEmpty()) {
                    notificationTitle?.text =
                        Html.fromHtml(notificationTitleHtml)
                    userNotification?.text = notificationsWithBulletSpans
                }
                else{
                    notificationSection?.visibility = View.GONE
                }
                userGoal?.contentDescription = userGoal?.text
                userNotification?.contentDescription = userNotification?.text
                userAgreement?.contentDescription = userAgreement?.text
            }
        }

        return view
    }

    /**
     * Each group has exactly one child, the body text from dataList.
     */
    override fun getChildrenCount(listPosition: Int): Int {
        return 1
    }

    override fun getGroup(listPosition: Int): Any {
        return this.titleList[listPosition]
    }

    override fun getGroupCount(): Int {
        return this.titleList.size
    }

    override fun getGroupId(listPosition: Int): Long {
        return listPosition.toLong()
    }

    override fun getGroupView(listPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View? {
        val listTitle = getGroup(listPosition) as String
        // A recycled convertView is reused when one is given, so the text, typeface and icon below
        // are all reset on every bind.
        var view: View? = convertView
        if (view == null) {
            view = layoutInflater.inflate(R.layout.list_group, parent, false)
        }
        val listTitleTextView = view?.findViewById<TextView>(R.id.listTitle)
        val listTitleImageView = view?.findViewById<ImageView>(R.id.listImage)
        // Passing a null typeface with BOLD applies bold to the default font family.
        listTitleTextView?.setTypeface(null, Typeface.BOLD)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            listTitleTextView?.text =
                Html.fromHtml(listTitle, Html.FROM_HTML_MODE_COMPACT)
        } else {
            listTitleTextView?.text = Html.fromHtml(listTitle)
        }
        listTitleTextView?.contentDescription = listTitleTextView?.text
        // The icon and its spoken description follow isExpanded: ic_remove_circle and the expanded
        // string when open, ic_add_circle and the not_expanded string when closed.
        if(isExpanded){
            listTitleImageView?.setImageResource(R.drawable.ic_remove_circle)
            listTitleImageView?.contentDescription = context.getString(R.string.expanded)
        }
        else{
            listTitleImageView?.setImageResource(R.drawable.ic_add_circle)
            listTitleImageView?.contentDescription = context.getString(R.string.not_expanded)
        }
        return view
    }

    /**
     * IDs are plain positions, so they are not declared stable.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Children report as selectable, which lets the list deliver child click events.
     */
    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
        return true
    }
}

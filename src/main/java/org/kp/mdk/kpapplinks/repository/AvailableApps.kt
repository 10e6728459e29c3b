/*
 * Defines the fixed catalog of linkable apps, with each enum entry wrapping one AppLink that is
 * built once when the enum class initializes. AppLinksDirectory reads every entry's value, drops
 * the one whose id string matches the host package, and sorts the rest by appName. The directory
 * adds these same AppLink objects, so changing one of their var fields through the directory also
 * changes the catalog entry.
 */
package org.kp.mdk.kpapplinks.repository

import java.net.URI

import org.kp.mdk.kpapplinks.R
import org.kp.mdk.kpapplinks.model.AppLink
import org.kp.mdk.kpapplinks.model.AppTag

enum class AvailableApps(val value: AppLink) {
    /**
     * Every id is a package name wrapped in a URI. The directory compares id.toString() with
     * Context.packageName, so the id must match the package string exactly for the host app to be
     * left out. appStatus starts as null in each entry.
     */
    GINGER(AppLink(
        id = URI("com.ginger"),
        appShortName = "ginger",
        appName = "Ginger Emotional Support",
        appDescription = "Ginger offers confidential, around-the-clock emotional support and guided self-care through your smartphone.",
        appIcon = R.drawable.ginger,
        appStatus = null,
        appTags = arrayListOf(AppTag.OTHER, AppTag.MENTAL_HEALTH))),
    /**
     * Example: a host whose package is org.kp.m drops this entry, which leaves nine of the ten
     * entries, sorted by appName.
     */
    KP(AppLink(
        id = URI("org.kp.m"),
        appShortName = "kp",
        appName = "Northwind Health",
        appDescription = "Managing your health care just got easier with the latest version of our app.",
        appIcon = R.drawable.kp_icon,
        appStatus = null,
        appTags = arrayListOf(AppTag.MEDICAL, AppTag.PHARMACEUTICAL, AppTag.OTHER, AppTag.TOOLS, AppTag.OTHER))),
    KPWA(AppLink(
        id = URI("org.ghc.android"),
            appShortName = "kpwa",
            appName = "Northwind Health Washington",
            appDescription = "The Northwind Health of Washington app makes it easier than ever to manage your health.",
            appIcon = R.drawable.kpw_icon,
            appStatus = null,
            appTags = arrayListOf(AppTag.MEDICAL, AppTag.PHARMACEUTICAL, AppTag.OTHER, AppTag.TOOLS))),
    /**
     * appIcon holds an Android drawable resource id from the generated R class, not an image
     * object.
     */
    CALM(AppLink(
        id = URI("com.calm.android"),
            appShortName = "calm",
            appName = "Calm - Meditate, Sleep, Relax",
            appDescription = "Calm is a leading app for meditation and sleep.",
            appIcon = R.drawable.calm,
            appStatus = null,
            appTags = arrayListOf(AppTag.MENTAL_HEALTH, AppTag.OTHER))),
    HEADSPACE(AppLink(
        id = URI("com.getsomeheadspace.android"),
            appShortName = "headspace",
            appName = "Headspace: Meditation & Sleep",
            appDescription = "Learn the life-changing skills of meditation in just a few minutes a day with Headspace.",
            appIcon = R.drawable.headspace,
            appStatus = null,
            appTags = arrayListOf(AppTag.MENTAL_HEALTH, AppTag.OTHER))),
    /**
     * appShortName is free text and may contain spaces, as it does here. The directory's filtering
     * uses only id, and its sorting uses only appName.
     */
    MYDOCTORONLINE(AppLink(
        id = URI("org.kp.tpmg.preventivecare"),
            appShortName = "my doctor online",
            appName = "My Doctor Online",
            appDescription = "My Doctor Online for Northwind Health Northern California members. Stay connected with your doctor and care – and your family's – anytime, anywhere.",
            appIcon = R.drawable.mydoctor,
            appStatus = null,
            appTags = arrayListOf(AppTag.MEDICAL, AppTag.OTHER))),
    MYKPMEDS(AppLink(
            id = URI("org.kp.tpmg.android.mykpmeds"),
            appShortName = "",
            appName = "My Northwind Meds",
            appDescription = "My Northwind Meds automatically imports your list of Northwind medications and helps you stay on track. Create reminders that work with your schedule.",
            appIcon = R.drawable.my_kp_meds,
            appStatus = null,
            appTags = arrayListOf(AppTag.PHARMACEUTICAL, AppTag.OTHER))),
    KP4U(AppLink(
            id = URI("org.kp.workforce.kp4u"),
            appShortName = "kp4u",
            appName = "Northwind4U",
            appDescription = "Northwind4U is an easy-to-use app exclusively for Northwind Health employees and physicians that provides news and information on your mobile device.",
            appIcon = R.drawable.kp4u,
            appStatus = null,
            appTags = arrayListOf(AppTag.MEDICAL, AppTag.TOOLS))),
    KPBALANCETRACKER(AppLink(
            id = URI("com.lighthouse1.mobilebenefits.kpbp"),
            appShortName = "balance tracker",
            appName = "Northwind Balance Tracker",
            appDescription = "Manage your health reimbursement arrangement (HRA), health savings account (HSA), or flexible spending account (FSA) through Northwind Health when you’re on the go.",
            appIcon = R.drawable.balance_tracker,
            appStatus = null,
            appTags = arrayListOf(AppTag.MEDICAL, AppTag.TOOLS))),
    /**
     * To add an app, declare a new constant here with a unique package-name id and a drawable
     * resource. The directory picks it up through values() with no other change.
     */
    KPAppLinks(AppLink(
            id = URI("org.kp.mdk.sample"),
            appShortName = "applinks",
            appName = "Northwind AppLinks",
            appDescription = "Give your users a quick and easy way to access recommended applications.",
            appIcon = R.drawable.kpapplinks,
            appStatus = null,
            appTags = arrayListOf(AppTag.TOOLS)))
}

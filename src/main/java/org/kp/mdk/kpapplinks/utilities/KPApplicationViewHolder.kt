/*
 * Holds one list row, looking up its views once and filling them on each bind. bind sets the text,
 * runs an installation check that also writes application.appStatus, picks the download or open
 * icon, and draws a rounded-corner copy of the app icon into a new bitmap.
 */
package org.kp.mdk.kpapplinks.utilities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.kp.mdk.kpapplinks.R
import org.kp.mdk.kpapplinks.model.AppLink

class KPApplicationViewHolder constructor(
    inflater: LayoutInflater, parent: ViewGroup
) : RecyclerView.ViewHolder(inflater.inflate(R.layout.kpapplication_list_item_layout, parent, false)) {

    private var title: TextView = itemView.findViewById(R.id.applicationItemTitle)
    private var description: TextView = itemView.findViewById(R.id.applicationItemDescription)
    private var icon: ImageButton = itemView.findViewById(R.id.applicationItemIcon)
    private var statusButton: ImageButton = itemView.findViewById(R.id.applicationItemStatus)
    /**
     * Public because the adapter takes its context and finds the status button through it, so that
     * button must sit inside this layout.
     */
    var kpApplicationLayout: LinearLayout = itemView.findViewById(R.id.applicationItem)

    fun bind(application: AppLink) {

        title.text = application.appName
        description.text = application.appDescription

        // A new checker on each bind starts with its installed flag set to false.
        val app_installed_on_App = InstallationStatusChecker().checkAppInstalled(
            application,
             kpApplicationLayout.context
        )
        if (!app_installed_on_App) {
            statusButton.setBackgroundResource(R.drawable.ic_download)

        } else if (app_installed_on_App) {
            statusButton.setBackgroundResource(R.drawable.ic_open)
        }

        val res = itemView.resources

        val appIconDrawable: Drawable? = ContextCompat.getDrawable(kpApplicationLayout.context, application.appIcon)
        // The icon resource must be a BitmapDrawable; a null or any other drawable type fails this
        // cast.
        val b = (appIconDrawable as BitmapDrawable).bitmap
        // The radius is in bitmap pixels, not dp, so a 140×140 icon comes out as a full circle.
        val radius = 70.0f
        // ARGB_8888 keeps an alpha channel, so the corners outside the mask can stay transparent.
        val bitmap: Bitmap =
            Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)

        canvas.drawARGB(0, 0, 0, 0)

        // Draw a rounded mask, then paint the icon only where the mask is
        val paint = Paint()
        paint.isAntiAlias = true
        // Only the mask's alpha matters, because SRC_IN keeps the icon where the mask is drawn.
        paint.color = ContextCompat.getColor(itemView.context, R.color.black)
        val rect = Rect(0, 0, b.width, b.height)
        val rectF = RectF(rect)

        canvas.drawRoundRect(rectF, radius, radius, paint)

        // From here on, each draw keeps source pixels only where the rounded mask is already
        // drawn.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

        // The same rect is used for source and destination, so the icon is copied 1:1 without
        // scaling.
        canvas.drawBitmap(b, rect, rect, paint)

        // Passing resources lets the drawable use the display density.
        val source: BitmapDrawable = BitmapDrawable(res, bitmap)

        icon.setImageDrawable(source)

    }
}

/*
 * Extends an editable text field with optional left and right icons whose taps go to an
 * IKPEditTextActionHandler, while other taps go to its normal action. Icons come from XML
 * attributes or setters, and init applies the current pair through
 * setCompoundDrawablesWithIntrinsicBounds. Without touch exploration the icons are compound
 * drawables, and onTouchEvent hit-tests them by coordinates. With it, onAttachedToWindow wraps the
 * field in an inflated RelativeLayout, where the icons become clickable ImageViews and the field's
 * padding widens to clear them. When flipping is on, onDraw swaps the right icon depending on
 * whether the field holds text.
 */
package org.kp.mdk.kpconsumerauth.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatEditText

import org.kp.mdk.kpconsumerauth.R

class KPEditText : AppCompatEditText {
    /**
     * Set to this view by every constructor; used to remove and reinsert the field and to send
     * focus events.
     */
    private var mEditText: KPEditText? = null
    internal var actionHandler: IKPEditTextActionHandler? = null

    private var mLeftIconImage: Drawable? = null
    private var mFlipRightImage = false
    private var mRightIconImage: Drawable? = null
    private var mRightIconImageFlip: Drawable? = null

    /**
     * The right icon that is drawn and hit-tested. With flipping on, it is the flip image while
     * the text is empty and the plain image otherwise.
     */
    private var mRightIconImageCurrent: Drawable? = null

    /**
     * Rebuilt on each ACTION_UP hit test; only its width is read.
     */
    private var mLeftRectangle: Rect? = null
    private var mRightRectangle: Rect? = null

    var leftImage: ImageView? = null
        internal set
    private var mRightImage: ImageView? = null

    /**
     * Non-null once the accessibility wrapper has been inserted, which stops resetLayoutForADA
     * from running again.
     */
    private var mParentLayout: RelativeLayout? = null

    /**
     * Stays -1 until setPropertiesToParent records the field's padding before icons widen it.
     * setLeftImage and setRightImage build on these values rather than on the current padding, so
     * repeated calls don't keep growing it.
     */
    private var defaultPaddingRight = -1
    private var defaultPaddingLeft = -1

    /**
     * True while the flip image is chosen for an empty field; changed only by onDraw with flipping
     * on.
     */
    var isFlipped: Boolean = false
        internal set

    /**
     * This constructor reads no attributes, so both icons start as null until a setter supplies
     * them.
     */
    constructor(context: Context) : super(context) {
        init()
        mEditText = this
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        fillLocalVariables(context, attrs)
        init()
        mEditText = this
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        fillLocalVariables(context, attrs)
        init()
        mEditText = this
    }

    /**
     * Setting an icon re-applies both current icons together through init.
     */
    fun setLeftDrawable(d: Drawable) {
        mLeftIconImage = d
        init()
    }

    fun setRightDrawable(d: Drawable) {
        mRightIconImage = d
        init()
    }

    fun setActionHandler(handler: IKPEditTextActionHandler) {
        actionHandler = handler
    }

    /**
     * Reads the icons and the flip flag from XML. With flipping on, the flip image starts as
     * current, matching an empty field. The typed array is recycled in finally, so it is released
     * even if a read throws.
     */
    private fun fillLocalVariables(context: Context, attrs: AttributeSet) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.KPEditText, 0, 0)
        try {
            mLeftIconImage = attributes.getDrawable(R.styleable.KPEditText_left_icon_image)

            mFlipRightImage = attributes.getBoolean(R.styleable.KPEditText_flip_right_icon_image, false)
            mRightIconImage = attributes.getDrawable(R.styleable.KPEditText_right_button_icon_image)
            mRightIconImageFlip = attributes.getDrawable(R.styleable.KPEditText_right_button_icon_image_flip)

            if (mFlipRightImage) {
                mRightIconImageCurrent = mRightIconImageFlip
            } else {
                mRightIconImageCurrent = mRightIconImage
            }
        } finally {
            attributes.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Checked on every draw. init runs only when the chosen image actually differs, because it
        // resets the compound drawables.
        if (mFlipRightImage) {
            if (super.getText() != null && super.getText()!!.length > 0) {
                flipIsFlippedBooleanIfTrue(isFlipped)
                if (mRightIconImageCurrent !== mRightIconImage) {
                    mRightIconImageCurrent = mRightIconImage
                    init()
                }
            } else {
                flipIsFlippedBooleanIfFalse(isFlipped)
                if (mRightIconImageCurrent !== mRightIconImageFlip) {
                    mRightIconImageCurrent = mRightIconImageFlip
                    init()
                }
            }
        }
        super.onDraw(canvas)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {

        // Only ACTION_UP is examined, and only when a handler is set. Every event still reaches
        // the base class at the end.
        if (actionHandler != null) {
            if (event.action == MotionEvent.ACTION_UP) {


                // With touch exploration on, icons are not hit-tested here because the wrapper's
                // ImageViews handle them. The handler gets a normal action, and the base result is
                // returned at once.
                checkIsAccessibilityEnabled(event)?.let { return it }

                val x = event.x.toInt()
                val y = event.y.toInt()

                val executedYet: Boolean

                val rightButton = mRightIconImageCurrent
                // A tap on the right half tests only the right icon, and one on the left half only
                // the left icon. A tap exactly at width / 2 goes right when a right icon exists.
                if (x >= width / 2 && rightButton != null) {
                    val bounds = rightButton.bounds
                    val touchRadius = 1
                    // The hit width is 2 × bounds.right. For example, a 24px-wide icon gives a
                    // 48px-wide strip ending at width - paddingRight. The comparison uses the
                    // view's own width, in the same local coordinates as the touch.
                    val touchThreshold = (bounds.bottom * 2 * touchRadius).toFloat()
                    val h = -Math.round(touchThreshold)
                    val touchRadiusWidth = 1
                    val s = -Math.round((bounds.right * touchRadiusWidth).toFloat())

                    mRightRectangle = Rect(s, h, Math.round((bounds.right * touchRadiusWidth).toFloat()), Math.round((bounds.bottom * 2 * touchRadius).toFloat()))
                    // A hit needs y within the top and bottom padding. The rectangle's height
                    // plays no part here.
                    executedYet = (x >= width - mRightRectangle!!.width() && x <= width - paddingRight && y >= paddingTop && y <= height - paddingBottom)
                    if (executedYet) {
                        // Switching the action to ACTION_CANCEL before super.onTouchEvent makes
                        // the base field see a cancelled touch instead of a tap.
                        event.action = MotionEvent.ACTION_CANCEL
                        actionHandler!!.performRightButtonAction()
                    }
                } else if (x <= width / 2 && mLeftIconImage != null) {
                    val bounds = mLeftIconImage!!.bounds
                    val h = -Math.round(bounds.bottom.toFloat())
                    val s = -Math.round(bounds.right.toFloat())
                    // The rect spans -right to round(right × 1.25). For example, a 24px-wide icon
                    // gives 24 + 30 = 54px of hit width, measured from paddingLeft.
                    mLeftRectangle = Rect(s, h, Math.round(bounds.right * ROUND_COEFFICIENT).toInt(), Math.round(bounds.bottom * ROUND_COEFFICIENT).toInt())
                    executedYet = (x >= paddingLeft && x <= paddingLeft + mLeftRectangle!!.width() && y >= paddingTop && y <= height - paddingBottom)
                    if (executedYet) {
                        event.action = MotionEvent.ACTION_CANCEL
                        actionHandler!!.performLeftButtonAction()
                    }
                } else {
                    executedYet = false
                }
                // Any ACTION_UP that hits no icon becomes a normal action, including a tap on a
                // half whose icon is null.
                performActionIfNotExecutedYet(executedYet, event)
            }
        }


        return super.onTouchEvent(event)
    }

    private fun performActionIfNotExecutedYet(executedYet: Boolean, event: MotionEvent) {
        if (!executedYet) {
            actionHandler!!.performNormalAction(event)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun performClick(): Boolean {
        return true
    }


    /**
     * Returns null when touch exploration is off, which tells onTouchEvent to go on with
     * hit-testing.
     */
    private fun checkIsAccessibilityEnabled(event: MotionEvent): Boolean? {
        var isEnabled: Boolean? = null
        if (isAccessibilityEnabled()) {
            actionHandler!!.performNormalAction(event)
            isEnabled = super.onTouchEvent(event)
        }
        return isEnabled
    }

    private fun isAccessibilityEnabled(): Boolean {
        val a11yMgr = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Both the service and touch exploration must be on. Enabled services without touch
        // exploration keep the coordinate-based icons.
        return a11yMgr.isEnabled && a11yMgr.isTouchExplorationEnabled
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The wrapper is built only if touch exploration is on when the view is attached.
        if (isAccessibilityEnabled()) {
            resetLayoutForADA()
        }
    }

    /**
     * Replaces this field in its parent, at the same index, with the inflated
     * kpca_edittext_layout. The field then takes the place of that layout's edit_text placeholder.
     */
    private fun resetLayoutForADA() {

        try {
            if (mParentLayout != null) return

            val parentViewGroup = parent as ViewGroup
            val indexOfEditText = parentViewGroup.indexOfChild(this@KPEditText)

            val layout = LayoutInflater.from(context).inflate(R.layout.kpca_edittext_layout, parentViewGroup, false)

            mParentLayout = layout.findViewById(R.id.editBoxLayout) as RelativeLayout?

            initImageViews(mParentLayout)

            // The placeholder's index is read before it is removed, so the field lands at the same
            // stacking position among the icon ImageViews.
            val indexInParent = mParentLayout!!.indexOfChild(layout.findViewById(R.id.edit_text))

            parentViewGroup.removeView(mEditText)
            mParentLayout!!.removeView(layout.findViewById(R.id.edit_text))

            // Must run before init: it records the default padding that icon placement builds on,
            // and it hands the wrapper this field's old layout params.
            setPropertiesToParent()
            init()
            mParentLayout!!.addView(mEditText, indexInParent)

            parentViewGroup.addView(mParentLayout, indexOfEditText)

        } catch (e: Exception) {
        }

    }

    /**
     * Icon clicks go straight to the handler's left or right action, then the field sends a
     * TYPE_VIEW_FOCUSED accessibility event.
     */
    fun initImageViews(rl: RelativeLayout?) {

        leftImage = rl!!.findViewById(R.id.left_icon) as ImageView?
        mRightImage = rl.findViewById(R.id.right_icon) as ImageView?

        leftImage!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (actionHandler != null) {
                    actionHandler!!.performLeftButtonAction()
                }
                mEditText!!.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }
        })

        mRightImage!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (actionHandler != null) {
                    actionHandler!!.performRightButtonAction()
                }
                mEditText!!.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }
        })

    }


    private fun setLeftImage(left: Drawable?) {
        if (leftImage != null) {
            val leftPadding = defaultPaddingLeft

            leftImage!!.visibility = if (left != null) View.VISIBLE else View.GONE

            leftImage!!.setImageDrawable(left)
            // Left padding becomes twice the default plus the icon width. For example, a default
            // of 16 and a 24px icon give 56. With no icon, the default is restored.
            setPadding(if (left != null) leftPadding * 2 + left.getIntrinsicWidth() else leftPadding, paddingTop, paddingRight, paddingBottom)

            // Raises the icon above the field inside the RelativeLayout.
            leftImage!!.bringToFront()
            leftImage!!.invalidate()
        }
    }

    private fun setRightImage(right: Drawable?) {
        if (mRightImage != null) {
            val rightPadding = defaultPaddingRight
            mRightImage!!.visibility = if (right != null) View.VISIBLE else View.GONE
            mRightImage!!.setImageDrawable(right)
            setPadding(paddingLeft, paddingTop, if (right != null) rightPadding * 2 + right.getIntrinsicWidth() else rightPadding, paddingBottom)
            mRightImage!!.bringToFront()
            mRightImage!!.invalidate()
        }
    }

    /**
     * Gives the wrapper this field's layout params so it fills the old slot. The field then gets
     * full width at the old height, centered vertically.
     */
    private fun setPropertiesToParent() {
        // parent
        mParentLayout!!.setLayoutParams(layoutParams)
        val height = mParentLayout!!.layoutParams.height
        val newLP = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height)
        newLP.addRule(RelativeLayout.CENTER_VERTICAL)
        setLayoutParams(newLP)

        //imageviews
        leftImage!!.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        mRightImage!!.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        // The icons take the field's padding as it stands now. The same values become the defaults
        // that setLeftImage and setRightImage double.
        defaultPaddingRight = paddingRight
        defaultPaddingLeft = paddingLeft

    }

    /**
     * In accessibility mode no compound drawables are drawn and the icons go to the wrapper's
     * ImageViews. This does nothing until initImageViews has assigned those views.
     */
    override fun setCompoundDrawablesWithIntrinsicBounds(left: Drawable?, top: Drawable?, right: Drawable?, bottom: Drawable?) {
        if (!isAccessibilityEnabled()) {
            super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
        } else {
            super.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            setRightImage(right)
            setLeftImage(left)

        }
    }

    /**
     * Applies the current left and right icons. Through the override, they become either compound
     * drawables or the wrapper's ImageViews.
     */
    private fun init() {
        setCompoundDrawablesWithIntrinsicBounds(mLeftIconImage, null, mRightIconImageCurrent, null)
    }

    /**
     * Re-applies the icons first, then reports the plain right image's intrinsic size, not the
     * flip image shown for empty text.
     */
    fun getRightDrawableHeight(): Int {
        init()
        return mRightIconImage!!.getIntrinsicHeight()
    }

    fun getRightDrawableWidth(): Int {
        init()
        return mRightIconImage!!.getIntrinsicWidth()
    }

    /**
     * Together, these make isFlipped track the chosen image: text present clears it, and empty
     * text sets it.
     */
    private fun flipIsFlippedBooleanIfTrue(shouldFlip: Boolean) {
        if (shouldFlip)
            isFlipped = false
    }

    private fun flipIsFlippedBooleanIfFalse(shouldFlip: Boolean) {
        if (!shouldFlip)
            isFlipped = true
    }

    companion object {
        /**
         * Widens the left icon's hit strip to 2.25 × the icon's width.
         */
        const val ROUND_COEFFICIENT = 1.25
    }

    enum class PopupType {
        Keyboard,
        NumberBoard,
        DatePicker
    }

}

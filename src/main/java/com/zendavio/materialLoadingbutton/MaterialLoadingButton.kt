/*
 * Wraps a MaterialButton and a ProgressBar into one RelativeLayout, where a loading state disables
 * the button and shows the spinner over it. Every constructor calls init, which inflates the
 * layout and builds the button from this view's own attributes and style. It then reads the
 * spinner height and elevation attributes. Clicks, the enabled state and loading all go to the
 * inner views that init creates, so init must run before any of them.
 */
package com.zendavio.materialLoadingbutton

import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import com.google.android.material.button.MaterialButton

class MaterialLoadingButton : RelativeLayout {

    private lateinit var mRootView: RelativeLayout
    private lateinit var materialButton: MaterialButton
    private lateinit var progressBar: ProgressBar

    constructor(context: Context) : super(context) {
        init(context, null, R.attr.materialButtonStyle)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, R.attr.materialButtonStyle)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs
    ) {
        init(context, attrs, defStyleAttr)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyleAtt: Int) {
        mRootView = inflate(context, R.layout.view_material_loading_button, this)
                as RelativeLayout
        mRootView.background = null
        mRootView.isClickable = false

        // Built in code there are no attrs, and the default layout params stand in for them.
        val params = if (attrs != null) generateLayoutParams(attrs) else generateDefaultLayoutParams()

        // A width or height of 0 is replaced by MATCH_PARENT for the inner button
        val buttonParams: LayoutParams = LayoutParams(
            if (params.width == 0) LayoutParams.MATCH_PARENT else params.width,
            if (params.height == 0) LayoutParams.MATCH_PARENT else params.height
        )

        // The button gets the same attrs and style as this layout, so text, colors and sizes
        // declared on this view in XML apply to the button.
        materialButton = MaterialButton(context, attrs, defStyleAtt)

        mRootView.addView(materialButton, buttonParams)

        mRootView.setPadding(0, 0, 0, 0)
        // The spinner is not created here; it comes from the inflated layout, so that layout must
        // contain this id.
        progressBar = mRootView.findViewById(R.id.loading_button_view_progressBar)

        val a: TypedArray =
            context.getTheme().obtainStyledAttributes(attrs, R.styleable.MaterialLoadingButton, 0, 0)

        try {
            val progressViewHeight: Int = a.getDimensionPixelSize(
                R.styleable.MaterialLoadingButton_progressViewHeight,
                convertDpToPixel(32f, context).toInt()
            )
            // Without progressViewHeight the spinner is 32dp tall, for example 64px at densityDpi
            // 320.
            progressBar.layoutParams = progressBar.layoutParams.apply { height = progressViewHeight }

            val buttonElevation: Int = a.getDimensionPixelSize(
                R.styleable.MaterialLoadingButton_android_elevation,
                convertDpToPixel(0f, context).toInt()
            )
            // A nonzero elevation pads the root by that amount on every side. Clipping is turned
            // off so the button's shadow can draw into that padding.
            if (buttonElevation != 0) {
                mRootView.setPadding(buttonElevation, buttonElevation, buttonElevation, buttonElevation)
                mRootView.setClipToPadding(false)
            }

        } finally {
            a.recycle()
        }

        // The button was added to the root after the spinner, so it would draw over it. The 24dp
        // elevation lifts the spinner above the button.
        ViewCompat.setElevation(progressBar, convertDpToPixel(24f, context))
        progressBar.visibility = View.GONE
        materialButton.visibility = View.VISIBLE
    }

    override fun setOnClickListener(onClickListener: OnClickListener?) {
        materialButton.setOnClickListener(onClickListener)
    }

    var loading = false
        set(loading) {
            materialButton.isEnabled = !loading
            progressBar.visibility = if (loading) View.VISIBLE else View.GONE
            field = loading
        }

    /**
     * This reads the inner button, so it returns false while loading.
     */
    override fun isEnabled(): Boolean = materialButton.isEnabled

    override fun setEnabled(enabled: Boolean) {
        materialButton.isEnabled = enabled
    }

    /**
     * Unlike setOnClickListener, the callback receives this wrapper rather than the inner button.
     * It replaces any listener set earlier.
     */
    fun onClick(onClick: (MaterialLoadingButton) -> Unit){
        materialButton.setOnClickListener {
            onClick(this@MaterialLoadingButton)
        }
    }

    companion object {
        /**
         * Converts to pixel from dp.
         *
         * @param dp The dp to convert into pixel
         * @param context Context used to get the DisplayMetrics
         *
         * @return The dp in pixel
         */
        fun convertDpToPixel(dp: Float, context: Context): Float {
            val resources: Resources = context.getResources()
            val metrics: DisplayMetrics = resources.getDisplayMetrics()
            // DENSITY_DEFAULT is 160, so at densityDpi 480 one dp becomes 3 pixels.
            return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        }
    }
}

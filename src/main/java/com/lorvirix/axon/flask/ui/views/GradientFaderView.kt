/*
 * Cycles a full-size backdrop between two diagonal gradients that hold the same two colors in
 * opposite order. Two stacked ImageViews share the work: the upper one repeats a
 * transparent-to-opaque fade, and on each restart the listener copies its drawable to the lower
 * layer and loads the other gradient on top. Start and stop only toggle the layers and the
 * animation.
 */
package com.lorvirix.axon.flask.ui.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.koin.core.KoinComponent

class GradientFaderView : FrameLayout , KoinComponent {
    companion object {
        const val TAG = "Gradientview"
        const val FADE_DURATION_MILLIS = 5000L
    }

    /**
     * First read while gradients is built, so Koin must already supply PatientAppPreferences when
     * the view is constructed.
     */
    private val preferences : PatientAppPreferences by lazy {
        getKoin().rootScope.get<PatientAppPreferences>()
    }
    private val gradients = arrayOf(
        GradientDrawable(
            GradientDrawable.Orientation.TL_BR, intArrayOf(
                preferences.themeColorGradientPrimary,
                preferences.themeColorSecondary
            )
        ),
        GradientDrawable(
            GradientDrawable.Orientation.TL_BR, intArrayOf(
                preferences.themeColorSecondary,
                preferences.themeColorGradientPrimary
            )
        ),
    )
    private lateinit var imageFadeIn : ImageView
    private lateinit var imageFadeOut : ImageView
    var alphaAnimation : Animation? = null
    var fadeInImageIndex : Int = 0 // Index of the image that will fade "in" next

    private val animationListener = object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
        }
        override fun onAnimationEnd(animation: Animation) {
        }

        // Runs at each restart. With two gradients the index goes 0, 1, 0, since (1 + 1) % 2 is 0.
        override fun onAnimationRepeat(animation: Animation) {
            fadeInImageIndex++

            // Point to next image to "fade in" next
            fadeInImageIndex %= gradients.size
            try {
                // This must copy the current drawable before setImageDrawable below replaces it, or
                // the layer underneath would match the incoming image.
                imageFadeOut.background = imageFadeIn.drawable
                imageFadeIn.setImageDrawable(gradients[fadeInImageIndex])
            } catch(e : OutOfMemoryError) {
                // The error is only logged; the animation keeps repeating.
                MDLog.e(TAG, "onAnimationRepeat - OOM")
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    /**
     * Declared after all property initializers, which Kotlin runs in textual order, so gradients
     * and animationListener exist when initialize uses them.
     */
    init {
        initialize()
    }

    private fun initialize() {
        setPadding(0,0,0,0)
        background = gradients[0]
        val params = LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT)
        imageFadeOut = ImageView(context).apply {
            layoutParams = params
            scaleType = ImageView.ScaleType.FIT_XY
            visibility = View.INVISIBLE
        }
        imageFadeIn = ImageView(context).apply {
            layoutParams = params
            scaleType = ImageView.ScaleType.FIT_XY
            visibility = View.INVISIBLE
        }
        // RESTART snaps back to transparent each pass, so the freshly loaded gradient emerges over
        // the copy beneath; fillBefore and fillAfter keep alpha pinned outside the run.
        alphaAnimation = AlphaAnimation(0.0f, 1.0f).apply {
            duration = GradientFaderView.FADE_DURATION_MILLIS
            fillBefore = true
            fillAfter = true
            repeatCount = Animation.INFINITE
            repeatMode = Animation.RESTART
            setAnimationListener(animationListener)
        }

        addView(imageFadeOut, 0)
        addView(imageFadeIn, 1)
    }

    /**
     * Changes only the array: shown drawables and the view's background keep the old colors until
     * a start or repeat loads these.
     */
    fun setColors(gradientA : Int, gradientB : Int) {
        gradients[0] = GradientDrawable(
            GradientDrawable.Orientation.TL_BR, intArrayOf(
                gradientA,
                gradientB
            )
        )
        gradients[1] = GradientDrawable(
            GradientDrawable.Orientation.TL_BR, intArrayOf(
                gradientB,
                gradientA
            )
        )
    }

    fun startImageLoadingAnimation() {
        // The first start has no lower-layer background yet, so gradients[0] fades in over the
        // frame's identical background.
        fadeInImageIndex = 0
        imageFadeOut.visibility = View.VISIBLE
        imageFadeIn.visibility = View.VISIBLE
        try {
            imageFadeIn.setImageDrawable(gradients[fadeInImageIndex])
            imageFadeIn.startAnimation(alphaAnimation)
        } catch(e : OutOfMemoryError) {
            MDLog.e(TAG, "onAnimationRepeat - OOM")
        }
    }

    /**
     * The background from initialize stays visible; the next start resets the index.
     */
    fun stopImageLoadingAnimation() {
        imageFadeIn.clearAnimation()
        imageFadeIn.visibility = View.INVISIBLE
        imageFadeOut.visibility = View.INVISIBLE
    }

}

/*
 * Holds a study's theme colors and its logo and consent files, and builds button backgrounds and
 * text color lists from those colors. setConfiguration fills the private fields from a property
 * map and also writes each parsed color into PatientAppPreferences. Each color getter returns the
 * configured value when one is set, and otherwise the stored preference value, so colors saved
 * earlier still apply before any configuration arrives. The drawable and ColorStateList getters
 * read those color getters and build a new object on every access.
 */
package com.lorvirix.axon.flask.models

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.cortex.model.contextobjects.FilePropertyInstance
import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance

import java.util.Arrays

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The Context is used only to resolve color resources such as white and faintest_grey for the
 * drawables.
 */
class StudyConfiguration(private val context: Context) : KoinComponent {

    /**
     * Properties
     */
    private var _colorPrimary: String? = null
    /**
     * Color fields hold hex text without a leading '#'; the getters and setConfiguration prepend
     * it before parsing, so "FF0000" becomes red.
     */
    private var _colorSecondary: String? = null
    private var _secondaryTextColor: String? = null
    private var _principalTextColor: String? = null
    private var _gradientPrincipalColor: String? = null
    private var _gradientSecondaryColor: String? = null
    private var _actionFailedColor: String? = null
    /**
     * File fields have no stored fallback and stay null until setConfiguration finds their key.
     */
    private var _studyLogo: FilePropertyInstance? = null
    private var _organizationLogo: FilePropertyInstance? = null
    private var _studyConsent: FilePropertyInstance? = null
    /**
     * Resolved lazily from Koin on first access; it is both the fallback source for the getters
     * and the place setConfiguration persists colors.
     */
    private val preferences: PatientAppPreferences by inject()
    /**
     * Getters
     */

    val studyLogo: FilePropertyInstance? get() {
        return _studyLogo
    }

    val organizationLogo: FilePropertyInstance? get() {
        return _organizationLogo
    }

    val studyConsent: FilePropertyInstance? get() {
        return _studyConsent
    }

    val secondaryTextColor: Int get() {
        // Color.parseColor throws IllegalArgumentException if the stored text is not a valid
        // color, so a bad value fails here on every read.
        return if (_secondaryTextColor != null) Color.parseColor("#" + this._secondaryTextColor)
               else preferences.themeColorTextSecondary
    }

    val principalTextColor: Int get() {
        return if (_principalTextColor != null) Color.parseColor("#" + this._principalTextColor)
               else preferences.themeColorTextPrincipal
    }

    val colorPrimary: Int get() {
        return if (_colorPrimary != null) Color.parseColor("#" + this._colorPrimary)
               else preferences.themeColorPrimary
    }

    /**
     * Keeps the primary RGB and scales only alpha by 0.8, giving a translucent variant rather than
     * a brighter one.
     */
    val colorPrimaryLight: Int get() {
        return if (_colorPrimary != null) generateLightColor(Color.parseColor("#" + this._colorPrimary), 0.8f)
               else generateLightColor(preferences.themeColorPrimary, 0.8f)
    }

    /**
     * Scales each RGB channel by 0.8 with alpha unchanged; see generateDarkColor for the
     * arithmetic.
     */
    val colorPrimaryDark: Int get() {
        return if (_colorPrimary != null) generateDarkColor(Color.parseColor("#" + this._colorPrimary), 0.8f)
               else generateDarkColor(preferences.themeColorPrimary, 0.8f)
    }

    val colorSecondary: Int get() {
        return if (_colorSecondary != null) Color.parseColor("#" + this._colorSecondary)
               else preferences.themeColorSecondary
    }

    val actionFailedColor: Int get() {
        return if (_actionFailedColor != null) Color.parseColor("#" + this._actionFailedColor)
               else preferences.themeColorActionFailed
    }

    val gradientPrincipal: Int get() {
        return if (_gradientPrincipalColor != null) Color.parseColor("#" + this._gradientPrincipalColor)
               else preferences.themeColorGradientPrimary
    }

    val gradientSecondary: Int get() {
        return if (_gradientSecondaryColor != null) Color.parseColor("#" + this._gradientSecondaryColor)
               else preferences.themeColorGradientSecondary
    }

    /**
     * Mappers
     */

    fun setConfiguration(configurationMap: Map<String, Any>) {
        // Each key is handled on its own: a missing or null entry leaves the previous field and
        // preference untouched, so partial maps only overwrite what they contain.
        if (configurationMap["c_principal_color"] != null) {
            // A non-null entry of another type throws ClassCastException here, before the
            // preference is written.
            this._colorPrimary = (configurationMap["c_principal_color"] as StringPropertyInstance).value
            preferences.themeColorPrimary = Color.parseColor("#" + this._colorPrimary)
        }

        if (configurationMap["c_secondary_color"] != null) {
            this._colorSecondary = (configurationMap["c_secondary_color"] as StringPropertyInstance).value
            preferences.themeColorSecondary = Color.parseColor("#" + this._colorSecondary)
        }

        if (configurationMap["c_principal_text_color"] != null) {
            this._principalTextColor = (configurationMap["c_principal_text_color"] as StringPropertyInstance).value
            preferences.themeColorTextPrincipal = Color.parseColor("#" + this._principalTextColor)
        }

        if (configurationMap["c_secondary_text_color"] != null) {
            this._secondaryTextColor = (configurationMap["c_secondary_text_color"] as StringPropertyInstance).value
            preferences.themeColorTextSecondary = Color.parseColor("#" + this._secondaryTextColor)
        }

        if (configurationMap["c_gradient_principal"] != null) {
            this._gradientPrincipalColor = (configurationMap["c_gradient_principal"] as StringPropertyInstance).value
            preferences.themeColorGradientPrimary = Color.parseColor("#" + this._gradientPrincipalColor)
        }

        if (configurationMap["c_gradient_secondary"] != null) {
            this._gradientSecondaryColor = (configurationMap["c_gradient_secondary"] as StringPropertyInstance).value
            preferences.themeColorGradientSecondary = Color.parseColor("#" + this._gradientSecondaryColor)
        }

        if (configurationMap["c_action_failed_color"] != null) {
            this._actionFailedColor = (configurationMap["c_action_failed_color"] as StringPropertyInstance).value
            preferences.themeColorActionFailed = Color.parseColor("#" + this._actionFailedColor)
        }

        // File entries are kept as given and are not persisted to preferences, unlike the colors
        // above.
        if (configurationMap["c_study_logo"] != null) {
            this._studyLogo = configurationMap["c_study_logo"] as FilePropertyInstance
        }

        if (configurationMap["c_organization_logo"] != null) {
            this._organizationLogo = configurationMap["c_organization_logo"] as FilePropertyInstance
        }

        if (configurationMap["c_consent"] != null) {
            this._studyConsent = configurationMap["c_consent"] as FilePropertyInstance
        }
    }

    /**
     * Chooses black or white text for a background color using weighted luminance (0.299 R, 0.587
     * G, 0.114 B).
     */
    fun getContrastColor(@ColorInt color: Int): Int {
        // Darkness runs from 0 for white to 1 for black; yellow (255,255,0) gives 1 - 225.93/255 ≈
        // 0.11, so black is returned, while blue (0,0,255) gives ≈ 0.89, so white is returned.
        val darkness = 1 - (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) / 255
        return if (darkness < 0.5) Color.BLACK else Color.WHITE
    }

    /**
     * Darkens a color by a given factor.
     *
     * @param color
     * *            The color to darken
     * @param factor
     * *            The factor to darken the color
     * @return darker version of specified color
     */
    private fun generateDarkColor(color: Int, factor: Float): Int {
        val a = Color.alpha(color)
        // With factor 0.8, a red of 200 becomes round(160.0) = 160; the min(…, 255) caps below
        // only matter for factors above 1.
        val r = Math.round(Color.red(color) * factor)
        val g = Math.round(Color.green(color) * factor)
        val b = Math.round(Color.blue(color) * factor)
        return Color.argb(a,
                          Math.min(r, 255),
                          Math.min(g, 255),
                          Math.min(b, 255))
    }

    private fun generateLightColor(color: Int, factor: Float): Int {
        // Only alpha changes: an opaque color (alpha 255) becomes round(204.0) = 204 with factor
        // 0.8.
        val a = Math.round(Color.alpha(color) * factor)
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return Color.argb(Math.min(a, 255), r, g, b)
    }

    private fun getAdaptiveRippleDrawable(normalColor: Int, pressedColor: Int): Drawable {
        // On API 21 and above, pressing shows a ripple in pressedColor; older versions swap to a
        // flat pressedColor fill through a state list.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The rounded shape is passed in RippleDrawable's content position with no mask, so it
            // is the visible normalColor background and the ripple is bounded by it.
            RippleDrawable(ColorStateList.valueOf(pressedColor), getRippleMask(normalColor), null)
        }
        else {
            getStateListDrawable(normalColor, pressedColor)
        }
    }


    private fun getAdaptiveRippleOutlineDrawable(outlineColor: Int, pressedColor: Int): Drawable {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above the ripple is always faintest_grey, so pressedColor is used only
            // by the pre-Lollipop state list.
            RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.faintest_grey)), getRippleOutlineMask(outlineColor), null)
        }
        else {
            getStateListOutlineDrawable(outlineColor, pressedColor)
        }
    }

    private fun getRippleMask(color: Int): Drawable {
        // Eight radii are four corners, each with an x and y value, all set to 10 px; null inset
        // and inner radii make a solid rounded rectangle.
        val outerRadii = FloatArray(8)
        Arrays.fill(outerRadii, 10f)

        val r = RoundRectShape(outerRadii, null, null)
        val shapeDrawable = ShapeDrawable(r)
        shapeDrawable.paint.color = color
        return shapeDrawable
    }

    private fun getRippleOutlineMask(color: Int): Drawable {
        val outerRadii = FloatArray(8)
        Arrays.fill(outerRadii, 10f)

        // White fill with a 4 px stroke in the given color and 6 px corners, the same shape as d1
        // in the pre-Lollipop state list.
        val r = GradientDrawable()
        r.cornerRadius = 6f
        r.setColor(ContextCompat.getColor(context, R.color.white))
        r.setStroke(4, color)

        return r
    }

    @Suppress("DEPRECATION")
    private fun getStateListDrawable(normalColor: Int, pressedColor: Int): StateListDrawable {
        // StateListDrawable uses the first state that matches, so the empty catch-all state must
        // be added last or it would hide the pressed, focused and activated entries.
        val states = StateListDrawable()
        states.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(pressedColor))
        states.addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(pressedColor))
        states.addState(intArrayOf(android.R.attr.state_activated), ColorDrawable(pressedColor))
        states.addState(intArrayOf(), ColorDrawable(normalColor))
        return states
    }

    private fun getStateListOutlineDrawable(outlineColor: Int, pressedColor: Int): StateListDrawable {
        // d1 is the resting look with the outline color and d2 the pressed, focused or activated
        // look; both keep a white fill and differ only in stroke color.
        val d1 = GradientDrawable()
        d1.cornerRadius = 6f
        d1.setColor(ContextCompat.getColor(context, R.color.white))
        d1.setStroke(4, outlineColor)

        val d2 = GradientDrawable()
        d2.cornerRadius = 6f
        d2.setColor(ContextCompat.getColor(context, R.color.white))
        d2.setStroke(4, pressedColor)

        val sld = StateListDrawable()
        sld.addState(intArrayOf(android.R.attr.state_pressed), d2)
        sld.addState(intArrayOf(android.R.attr.state_focused), d2)
        sld.addState(intArrayOf(android.R.attr.state_activated), d2)
        sld.addState(intArrayOf(), d1)
        return sld
    }

    /**
     * Each drawable getter builds a new instance, so two views never share one drawable's state.
     */
    val outlineButtonDrawable: Drawable get() {
        return getAdaptiveRippleOutlineDrawable(colorPrimary, colorPrimaryDark)
    }

    val principalColorButtonDrawable: Drawable get() {
        // On API 21 and above, a white ripple is drawn over the primary-colored background.
        return getAdaptiveRippleDrawable(colorPrimary, ContextCompat.getColor(context, R.color.white))
    }

    val whiteButtonDrawable: Drawable get() {
        return getAdaptiveRippleDrawable(ContextCompat.getColor(context, R.color.white), colorPrimary)
    }

    /**
     * The secondary color is the resting fill and the primary color the pressed color.
     */
    val lightBlueButtonDrawable: Drawable
        get() {
        return getAdaptiveRippleDrawable(colorSecondary, colorPrimary)
    }

    val joinStudyButtonDrawable: Drawable get() {
        return getAdaptiveRippleDrawable(colorPrimary, colorPrimaryDark)
    }

    val whiteToSecondaryColorStateList: ColorStateList get() {
        // ColorStateList also matches in order: the pressed entry comes first and the empty set
        // last as the default.
        val states = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf())
        // Pressed text takes the secondary text color; otherwise it is white.
        val colors = intArrayOf(secondaryTextColor, ContextCompat.getColor(context, R.color.white))
        return ColorStateList(states, colors)
    }

    val whiteButtonTextColorStateList: ColorStateList get() {
        val states = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf())
        // Pressed text is white, matching the primary-colored press of whiteButtonDrawable;
        // otherwise it is the primary color.
        val colors = intArrayOf(ContextCompat.getColor(context, R.color.white), colorPrimary)
        return ColorStateList(states, colors)
    }
}

/*
 * setViewPager makes the view the pager's page-change listener and puts a data set observer on the
 * pager's adapter. The selected index in current is updated from onPageSelected and from adapter
 * changes, and onDraw colours the dot at that index. The dot count is read from the pager's
 * adapter at each measure and draw, so nothing is drawn until a pager with an adapter is set.
 * Sizes are held in pixels, converted from dp by the display density.
 */
package com.lorvirix.axon.flask.ui.views

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * A row of dots, one per page of a ViewPager, the current page's dot drawn in the indicator
 * colour and the others in the unselected colour.
 */
class PageIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), ViewPager.OnPageChangeListener {

    private val density = resources.displayMetrics.density
    /**
     * Defaults to 8 dp dots with 4 dp on each side. At density 2 that gives 16 px dots with 16 px
     * between neighbours.
     */
    private var indicatorWidth = 8 * density
    private var indicatorHeight = 8 * density
    private var indicatorMargin = 4 * density
    private var indicatorGravity = Gravity.CENTER

    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val unselectedPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var viewPager: ViewPager? = null
    private var observedAdapter: PagerAdapter? = null
    private var current = 0

    /**
     * An adapter change can change both the page count and the current item, so the index is read
     * again and the view is re-measured as well as redrawn.
     */
    private val dataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            current = viewPager?.currentItem ?: 0
            requestLayout()
            invalidate()
        }
    }

    /** Dot width, height and spacing in dp, and the gravity of the row inside the view. */
    fun configureIndicator(width: Int, height: Int, margin: Int, gravity: Int) {
        indicatorWidth = width * density
        indicatorHeight = height * density
        indicatorMargin = margin * density
        indicatorGravity = gravity
        requestLayout()
        invalidate()
    }

    fun setViewPager(pager: ViewPager) {
        // Detaches from the previous pager and its adapter first, so switching pagers leaves no
        // old listener or observer behind.
        viewPager?.removeOnPageChangeListener(this)
        viewPager = pager
        current = pager.currentItem
        pager.addOnPageChangeListener(this)
        observedAdapter?.unregisterDataSetObserver(dataSetObserver)
        observedAdapter = pager.adapter
        observedAdapter?.registerDataSetObserver(dataSetObserver)
        requestLayout()
        invalidate()
    }

    fun setIndicatorColor(color: Int) {
        selectedPaint.color = color
        invalidate()
    }

    fun setUnselectedIndicatorColor(color: Int) {
        unselectedPaint.color = color
        invalidate()
    }

    private val count: Int get() = viewPager?.adapter?.count ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Each dot takes its width plus one margin on each side. For example, 3 pages of 8 dp dots
        // with 4 dp margins at density 2 want 3 × 32 = 96 px, plus padding.
        val wanted = (paddingLeft + paddingRight + count * (indicatorWidth + 2 * indicatorMargin)).toInt()
        val height = (paddingTop + paddingBottom + indicatorHeight).toInt()
        setMeasuredDimension(resolveSize(wanted, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val n = count
        if (n == 0) return
        val rowWidth = n * (indicatorWidth + 2 * indicatorMargin)
        val innerWidth = width - paddingLeft - paddingRight
        // START and END carry a relative flag that the mask strips, so they act as LEFT and RIGHT
        // whatever the layout direction.
        var left = when (indicatorGravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.LEFT -> paddingLeft.toFloat()
            Gravity.RIGHT -> paddingLeft + innerWidth - rowWidth
            else -> paddingLeft + (innerWidth - rowWidth) / 2
        }
        val innerHeight = height - paddingTop - paddingBottom
        val top = when (indicatorGravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.TOP -> paddingTop.toFloat()
            Gravity.BOTTOM -> paddingTop + innerHeight - indicatorHeight
            else -> paddingTop + (innerHeight - indicatorHeight) / 2
        }
        for (i in 0 until n) {
            // The margin goes on both sides of every dot, so the first dot starts one margin in
            // from the row's left edge.
            left += indicatorMargin
            canvas.drawOval(left, top, left + indicatorWidth, top + indicatorHeight,
                if (i == current) selectedPaint else unselectedPaint)
            left += indicatorWidth + indicatorMargin
        }
    }

    override fun onPageSelected(position: Int) {
        current = position
        invalidate()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

    override fun onPageScrollStateChanged(state: Int) = Unit
}

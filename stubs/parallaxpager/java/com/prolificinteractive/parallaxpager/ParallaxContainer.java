/*
 * A small stand-in for ParallaxContainer (com.prolificinteractive.parallaxpager), written from
 * this project's callers: a container holding a ViewPager whose pages are inflated from the
 * layouts given to setupChildren, in order.
 */
package com.prolificinteractive.parallaxpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ParallaxContainer extends FrameLayout {

    private final ViewPager viewPager;
    private boolean looping = false;
    private int[] childIds = new int[0];

    public ParallaxContainer(Context context) {
        this(context, null);
    }

    public ParallaxContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ParallaxContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** When looping, the pages repeat endlessly in both directions. Set before setupChildren. */
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPager.clearOnPageChangeListeners();
        if (listener != null) {
            viewPager.addOnPageChangeListener(listener);
        }
    }

    /** One page per layout id, inflated with this container's context. */
    public void setupChildren(int... childIds) {
        this.childIds = childIds.clone();
        viewPager.setAdapter(new PagesAdapter());
        if (looping && this.childIds.length > 0) {
            int middle = Integer.MAX_VALUE / 2;
            viewPager.setCurrentItem(middle - middle % this.childIds.length, false);
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    private class PagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return looping && childIds.length > 0 ? Integer.MAX_VALUE : childIds.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = LayoutInflater.from(getContext()).inflate(childIds[position % childIds.length], container, false);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}

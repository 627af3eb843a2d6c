/*
 * A small stand-in for ParallaxContainer (com.prolificinteractive.parallaxpager), written from
 * this project's callers: a container holding a ViewPager whose pages are inflated from the
 * layouts given to setupChildren, in order. The pages are inflated at once and wait in a hidden
 * holder inside this container while not in the pager, so their views can be looked up right away.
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

import java.util.ArrayList;
import java.util.List;

public class ParallaxContainer extends FrameLayout {

    private final ViewPager viewPager;
    private final FrameLayout holder;
    private boolean looping = false;
    private final List<View> pages = new ArrayList<>();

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
        holder = new FrameLayout(context);
        holder.setVisibility(View.GONE);
        addView(holder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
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
        for (View page : pages) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        pages.clear();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int childId : childIds) {
            View page = inflater.inflate(childId, holder, false);
            holder.addView(page);
            pages.add(page);
        }
        viewPager.setAdapter(new PagesAdapter());
        if (looping && !pages.isEmpty()) {
            int middle = Integer.MAX_VALUE / 2;
            viewPager.setCurrentItem(middle - middle % pages.size(), false);
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    private class PagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return looping && !pages.isEmpty() ? Integer.MAX_VALUE : pages.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = pages.get(position % pages.size());
            ((ViewGroup) page.getParent()).removeView(page);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View page = (View) object;
            if (page.getParent() == container) {
                container.removeView(page);
                holder.addView(page);
            }
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}

package ru.quarorel.dpsorder.fragments;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrPosition;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.List;

import ru.quarorel.dpsorder.ActivityBasket;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Promotion1337;
import ru.quarorel.dpsorder.utils.SizeUtils;

/**
 * Pager of promotion pages opened from the promotions carousel. The stocks come first, in the
 * carousel's order (the basket's carousel shows only the basket's stocks), so position is the
 * index of the tapped card; the events follow as news pages. Opened over another screen, the
 * pager closes when slid down.
 */
@EFragment(R.layout.fragment_action_slides)
public class FragmentActionSlides extends BaseDPSOrderFragment {

    /**
     * Slide-down close of the pager shown now. The promotion pages lock it while they are
     * scrolled, so a downward drag scrolls them instead of closing the pager.
     */
    public static SlidrInterface slidrInterface;

    /**
     * Index of the page to show first.
     */
    @FragmentArg
    int position;

    @ViewById
    View content_container;

    @ViewById
    ViewPager pager;

    @ViewById
    LinearLayout circle_page_indicator;

    /**
     * Stocks first, then events.
     */
    private final List<Promotion1337> promotions = new ArrayList<>();
    private int stocksCount;
    private SlidrInterface ownSlidr;
    private SlidesAdapter adapter;

    public LinearLayout getCirclePageIndicator() {
        return circle_page_indicator;
    }

    @AfterViews
    void initSlides() {
        promotions.clear();
        promotions.addAll(getActivity() instanceof ActivityBasket
                ? RequestManager.getInstance().getSavedActionsForBasket()
                : RequestManager.getInstance().getSavedActions());
        stocksCount = promotions.size();
        promotions.addAll(RequestManager.getInstance().getSavedEvents());

        // Sliding down pops the back stack, so the pager shown as a section of its own (nothing
        // under it on the back stack) gets no slide-down close: it would finish the activity.
        if (getParentFragmentManager().getBackStackEntryCount() > 0) {
            ownSlidr = Slidr.replace(content_container, new SlidrConfig.Builder()
                    .position(SlidrPosition.TOP)
                    .scrimStartAlpha(0.8f)
                    .scrimEndAlpha(0f)
                    .velocityThreshold(2400)
                    .distanceThreshold(0.25f)
                    .build());
        }
        slidrInterface = ownSlidr;

        adapter = new SlidesAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        initIndicator();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                selectDot(page);
                updateSlideLock(page);
            }
        });
        int first = Math.max(0, Math.min(position, promotions.size() - 1));
        pager.setCurrentItem(first, false);
        selectDot(first);
        updateSlideLock(first);
    }

    @Override
    public void onDestroyView() {
        if (slidrInterface == ownSlidr) {
            slidrInterface = null;
        }
        ownSlidr = null;
        super.onDestroyView();
    }

    /**
     * A news page has its own slide-down close, so the pager's one is locked there. A promotion
     * page unlocks it only while scrolled to the top.
     */
    private void updateSlideLock(int page) {
        if (ownSlidr == null) {
            return;
        }
        Fragment fragment = adapter.getPage(page);
        if (page >= stocksCount) {
            ownSlidr.lock();
        } else if (fragment instanceof FragmentActionNew && ((FragmentActionNew) fragment).getScrollYAxis() != 0) {
            ownSlidr.lock();
        } else {
            ownSlidr.unlock();
        }
    }

    /**
     * One dot a page; hidden when there is a single page.
     */
    private void initIndicator() {
        circle_page_indicator.removeAllViews();
        int size = SizeUtils.dpToPx(getContext(), 8);
        int margin = SizeUtils.dpToPx(getContext(), 4);
        for (int i = 0; i < promotions.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            dot.setLayoutParams(params);
            dot.setBackgroundResource(R.drawable.indicator_dot);
            circle_page_indicator.addView(dot);
        }
        circle_page_indicator.setVisibility(promotions.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private void selectDot(int page) {
        for (int i = 0; i < circle_page_indicator.getChildCount(); i++) {
            circle_page_indicator.getChildAt(i).setBackgroundResource(i == page
                    ? R.drawable.indicator_dot_selected : R.drawable.indicator_dot);
        }
    }

    /**
     * Only the page on screen is resumed, so only it listens to the basket and reports its view.
     */
    private class SlidesAdapter extends FragmentStatePagerAdapter {

        private final SparseArray<Fragment> pages = new SparseArray<>();

        SlidesAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int page) {
            Promotion1337 promotion = promotions.get(page);
            if (page < stocksCount) {
                return FragmentActionNew_.builder().promotionId(promotion.getId()).build();
            }
            return FragmentNews_.builder().promotionId(promotion.getId()).build();
        }

        @Override
        public int getCount() {
            return promotions.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int page) {
            Fragment fragment = (Fragment) super.instantiateItem(container, page);
            pages.put(page, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int page, @NonNull Object object) {
            pages.remove(page);
            super.destroyItem(container, page, object);
        }

        Fragment getPage(int page) {
            return pages.get(page);
        }
    }
}

/*
 * Main menu screen: a sticky-header list of menu items from RealmManager, topped by a horizontal
 * promotions carousel that advances every 3 seconds. Two broadcasts rebuild the screen: the
 * menu-load-completed one rebuilds the list, and the promotions-reload one rebuilds the carousel.
 * Both receivers are registered in onResume and unregistered in onDestroy. When the host
 * activity's loaded flag is already set, init and onResume load the screen right away. loadData
 * filters to favorites when the selected category is the favorites category, picks which empty
 * view to show, and jumps to the selected category. The carousel is filled only when the
 * NEW_ACTIONS build flag is set; otherwise it is hidden, and a scroll listener hides it away from
 * the top of the list and shows it again at the top.
 */
package ru.quarorel.dpsorder.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.UiThreadExecutor;

import ru.quarorel.dpsorder.ActivityMain;
import ru.quarorel.dpsorder.ActivityMain_;
import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.adapters.MenuItemsAdapter;
import ru.quarorel.dpsorder.adapters.PromoAdapter;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.MenuCategory1337;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.server.model.Promotion1337;
import ru.quarorel.dpsorder.utils.PositionManager;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@EFragment(R.layout.fragment_main_page)
public class FragmentMainPage extends BaseDPSOrderFragment {
    /**
     * Id shared by all delayed slideAction posts, so that initSlideAction can cancel the pending
     * one before starting a new chain.
     */
    private static final String SLIDE_ACTION = "SLIDE_ACTION";
    @ViewById
    StickyListHeadersListView list;

    @ViewById
    View progress;

    @ViewById
    View menuLayout;

    @ViewById
    LinearLayout back_btn;

    @ViewById
    TextView empty;

    @ViewById
    LinearLayout empty_layout;
    @ViewById
    ImageView empty_favorite;

    /**
     * Recreated on each loadData call and null before the first one, so onResume checks it before
     * refreshing.
     */
    MenuItemsAdapter pizzaAdapter;

    @ViewById(R.id.recycle_picker)
    RecyclerView recycle_picker;
    private PromoAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    @ViewById(R.id.app_bar)
    AppBarLayout appBar;

    /**
     * actions keeps the list from RequestManager; actionsForUse is a copy given to PromoAdapter
     * and used for the wraparound in slideAction.
     */
    List<Promotion1337> actions;
    List<Promotion1337> actionsForUse;

    /**
     * Layout manager whose smooth scroll snaps the target item to the start edge instead of
     * scrolling only until the item is visible.
     */
    public static class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

        /**
         * Horizontal and not reversed, which is what the carousel uses.
         */
        LinearLayoutManagerWithSmoothScroller(@NonNull Context context) {
            super(context, RecyclerView.HORIZONTAL, false);
        }

        public LinearLayoutManagerWithSmoothScroller(@NonNull Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            RecyclerView.SmoothScroller topSnappedSmoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
            topSnappedSmoothScroller.setTargetPosition(position);
            startSmoothScroll(topSnappedSmoothScroller);
        }

        private class TopSnappedSmoothScroller extends LinearSmoothScroller {
            public TopSnappedSmoothScroller(Context context) {
                super(context);
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Asks the outer layout manager for the direction, so the scroller knows which way
                // the target lies.
                return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
            }


            @Override
            protected int getHorizontalSnapPreference() {
                // Aligns the target item's start edge with the start of the RecyclerView.
                return SNAP_TO_START;
            }

        }
    }

    /**
     * Set only in init when the activity had already loaded, so the first onResume does not load
     * the list a second time.
     */
    boolean isMenuListLoaded = false;

    /**
     * Exceptions are printed and swallowed, so a broadcast that arrives in a bad state does not
     * crash the app.
     */
    BroadcastReceiver broadcastReceiverMenu = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                initListViewPizza();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    BroadcastReceiver broadcastReceiverPromo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                onActionsLoad();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.MENU_PAGE);
        BasketModel1337.getInstance().refreshTexts();
        if (pizzaAdapter != null) {
            pizzaAdapter.notifyDataSetChanged();
        }
        try {
            // Registered on every resume and unregistered only in onDestroy; any failure while
            // registering is ignored.
            getActivity().registerReceiver(broadcastReceiverMenu, new IntentFilter(ActivityMain.ACTION_LOAD_COMPLETED));
        } catch (Exception ex) {
        }
        try {
            getActivity().registerReceiver(broadcastReceiverPromo, new IntentFilter("ru.quarorel.dpsorder.pizzaclub.PROMOTIONS_RELOAD"));
        } catch (Exception ex) {
        }

        // Assumes the host is ActivityMain_; its loaded flag shows whether menu data is already
        // available.
        if (((ActivityMain_) getActivity()).loaded) {
            if (BuildConfig.NEW_ACTIONS) {
                onActionsLoad();
            } else {
                hide();
            }

            if (!isMenuListLoaded) {
                initListViewPizza();
            }
        }
    }

    @AfterViews
    public void init() {
        // Autofill exclusion exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            list.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        list.setDivider(null);

        // Initial state: only progress shows until loadData decides between the list and an empty
        // view.
        progress.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);
        empty_layout.setVisibility(View.GONE);

        if (((ActivityMain_) getActivity()).loaded) {
            isMenuListLoaded = true;
            initListViewPizza();
        }
    }

    @UiThread
    public void refresh() {
        // Expects loadData to have created pizzaAdapter already.
        pizzaAdapter.notifyDataSetChanged();
    }

    /**
     * Skipped by the generated subclass once the view is destroyed, so late broadcasts do not
     * touch released views.
     */
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void initListViewPizza() {
        progress.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);

        if (BuildConfig.NEW_ACTIONS) {
            onActionsLoad();
        } else {
            hide();
        }
        // loadData runs synchronously here, after the carousel setup.
        loadData();
    }

    private void initSlideAction() {
        // Cancelling first keeps a single slide chain running when promotions are loaded again.
        UiThreadExecutor.cancelAll(SLIDE_ACTION);
        slideAction();
    }


    /**
     * Each call runs 3000 ms after it is posted and ends by posting itself again, giving one slide
     * every 3 s until it is cancelled or the view is destroyed.
     */
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread(delay = 3000, id = SLIDE_ACTION)
    void slideAction() {
        int position = 0;
        int posiCOMP = mLayoutManager.findLastCompletelyVisibleItemPosition();
        Log.d("POSITION", "posiCOMP = " + posiCOMP);
        Log.d("POSITION", "position = " + mLayoutManager.findLastVisibleItemPosition());

        // -1 means no item is fully visible, for example in mid-scroll, so it targets the last
        // partly visible one.
        if (posiCOMP == -1) {
            position = mLayoutManager.findLastVisibleItemPosition();
        } else {
            // Advances one item and wraps after the last: with 4 promos, a last fully visible
            // index of 1 gives 2, and 3 gives 0.
            position = posiCOMP == actionsForUse.size() - 1 ? 0 : posiCOMP + 1;
        }

        LinearLayoutManager llm = (LinearLayoutManager) recycle_picker.getLayoutManager();
        try {
            // The layout manager here is mLayoutManager, whose override ignores the state
            // argument; errors are caught so the chain keeps running.
            llm.smoothScrollToPosition(recycle_picker, null, position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        slideAction();
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread
    void onActionsLoad() {
        // Null means the promotions have not arrived yet, and the carousel is left unchanged; the
        // progress indicator is hidden either way.
        List<Promotion1337> loadedPromos = RequestManager.getInstance().getSavedActions();
        Utils.hideProgress();
        if (loadedPromos == null) {
            return;
        }
        try {
            actions = loadedPromos;
            // The adapter gets its own copy instead of the saved list.
            actionsForUse = new ArrayList<>(loadedPromos);

            // A new layout manager and adapter on each load reset the carousel to its first item.
            mLayoutManager = new LinearLayoutManagerWithSmoothScroller(getContext());

            recycle_picker.setLayoutManager(mLayoutManager);
            mAdapter = new PromoAdapter(this, actionsForUse);
            recycle_picker.setAdapter(mAdapter);

            // With no promotions, no slide chain starts.
            if (!actionsForUse.isEmpty()) {
                initSlideAction();
            }

            if (getActivity() instanceof ActivityMain) {
                // -1 means no promotion is waiting; after the waiting one is shown the id is
                // reset, so it opens only once.
                int id = ((ActivityMain) getActivity()).getPromoAction();
                if (id != -1) {
                    mAdapter.showPromotion(id);
                    ((ActivityMain) getActivity()).setPromoAction(-1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scrollToPosition() {
        // Runs once: the listener removes itself on the first layout change, then posts a scroll
        // to item 0 depending on the state of item 0's view.
        recycle_picker.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                recycle_picker.removeOnLayoutChangeListener(this);
                final RecyclerView.LayoutManager layoutManager = recycle_picker.getLayoutManager();
                View viewAtPosition = layoutManager.findViewByPosition(0);
                if (viewAtPosition == null || layoutManager
                        .isViewPartiallyVisible(viewAtPosition, true, true)) {
                    recycle_picker.post(new Runnable() {
                        @Override
                        public void run() {
                            layoutManager.scrollToPosition(0);
                            layoutManager.scrollToPosition(0);
                        }
                    });

                }
            }
        });
    }

    @Click(R.id.back_btn)
    void onBackClick() {
        ((ActivityMain) getActivity()).onBackMenu();
    }

    void loadData() {
        // The returned list is filtered in place below.
        List<MenuCategoryItem1337> items = RealmManager.getInstance().getSortedUnmanagedMenuItems();
        progress.setVisibility(View.GONE);

        pizzaAdapter = new MenuItemsAdapter(getActivity());

        // getFavorites is a Boolean that may be null; null counts as a normal category.
        if (Settings.category != null && Settings.category.getFavorites() != null && Settings.category.getFavorites()) {
            Iterator<MenuCategoryItem1337> iterator = items.iterator();
            while (iterator.hasNext()) {
                MenuCategoryItem1337 item = iterator.next();
                // Removing through the iterator is what lets the list shrink while it is being
                // walked.
                if (!Settings.getIsFavorite(item.getId())) {
                    iterator.remove();
                }
            }
            // An empty favorites list shows empty_layout, while an empty normal list shows the
            // empty text view instead.
            if (Utils.isEmpty(items)) {
                list.setVisibility(View.GONE);
                empty_layout.setVisibility(View.VISIBLE);
                empty.setVisibility(View.GONE);
            } else {
                list.setVisibility(View.VISIBLE);
                empty_layout.setVisibility(View.GONE);
                empty.setVisibility(View.GONE);
            }
        } else {
            if (Utils.isEmpty(items)) {
                list.setVisibility(View.GONE);
                empty_layout.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
            } else {
                list.setVisibility(View.VISIBLE);
                empty_layout.setVisibility(View.GONE);
                empty.setVisibility(View.GONE);
            }
        }
        pizzaAdapter.addAll(items);
        list.setAdapter(pizzaAdapter);

        // For a normal selected category, the list jumps to that category's position from the
        // adapter.
        if (Settings.category != null && (Settings.category.getFavorites() == null || !Settings.category.getFavorites())) {
            list.setSelection(pizzaAdapter.getScrollPosition(Settings.category.getId()));
        }
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mScrollState;
            private int mFirstVisibleItem;
            private boolean isPromoVisible;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;
                // The carousel reappears only when the list rests at its first row, and hides
                // while the list scrolls away from the top.
                if (mFirstVisibleItem == 0 && mScrollState == SCROLL_STATE_IDLE) {
                    showPromotionLayout();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                mFirstVisibleItem = firstVisibleItem;
                if (mFirstVisibleItem != 0 && mScrollState != SCROLL_STATE_IDLE) {
                    hide();
                }
            }
        });
        if (getActivity() != null) {
            // A cuisine picked before the list was ready is opened once and then cleared.
            Integer id = ((ActivityMain) getActivity()).getSelectedCuisineId();
            if (id != null) {
                ((ActivityMain) getActivity()).onItemClick(RealmManager.getInstance().getMenuCategory1337(id));
                ((ActivityMain) getActivity()).setSelectedCuisineId(null);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws, and that is ignored here.
        try {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(broadcastReceiverMenu);
            }
        } catch (Exception e1) {
        }
        try {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(broadcastReceiverPromo);
            }
        } catch (Exception e1) {
        }
        PositionManager.getInstance().stop();
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void hide() {
        recycle_picker.setVisibility(View.GONE);
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void showPromotionLayout() {
        recycle_picker.setVisibility(View.VISIBLE);
    }

    @Nullable
    public MenuCategory1337 getCurrentMenuCategory() {
        // Returns the favorites category directly; otherwise it returns the parent category of the
        // first visible row, or null when the list or the row is missing.
        if (Settings.category != null && Settings.category.getFavorites() != null && Settings.category.getFavorites()) {
            return Settings.category;
        } else if (list != null){
            MenuCategoryItem1337 item = (MenuCategoryItem1337) list.getItemAtPosition(list.getFirstVisiblePosition());
            if (item != null) {
                return RealmManager.getInstance().getMenuCategory1337(item.getParentMenu());
            }
        }
        return null;
    }
}

/*
 * Runs the shopping basket screen: it lists the products held by the shared BasketModel1337
 * singleton, adds a footer of extra dishes that can be added with one tap, and checks the order
 * before opening the delivery screen. Four broadcast receivers, registered in onResume and
 * unregistered in onPause, refresh the list, show or hide a discount line and reload promotions
 * while the screen is in front. Promotions load on a background thread and are shown in a
 * horizontal carousel that advances itself on a repeating delayed UI task until onStop cancels it.
 * Fragments can be stacked over the basket in a container, and onBackPressed hides the slide
 * indicator before the back stack pops.
 */
package ru.quarorel.dpsorder;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.UiThreadExecutor;

import ru.quarorel.dpsorder.adapters.BasketAdapter;
import ru.quarorel.dpsorder.adapters.PromoAdapter;
import ru.quarorel.dpsorder.fragments.FragmentActionSlides;
import ru.quarorel.dpsorder.fragments.FragmentBrandMenu;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.model.BasketPromotionModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.AppSettings;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.server.model.Promotion1337;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EActivity(R.layout.activity_basket)
public class ActivityBasket extends BaseDPSOrderActivity {
    @ViewById
    ListView list;

    @ViewById
    View next;

    @ViewById(R.id.btn_conditions)
    Button buttonApply;


    @ViewById
    TextView conditions;

    @ViewById(R.id.app_bar)
    AppBarLayout appBarLayout;
    /**
     * Last fragment added through switchFragment; onBackPressed checks it to hide the slide
     * indicator, and it stays set after that fragment is popped.
     */
    Fragment mFragment;

    @ViewById
    View empty;

    @ViewById
    View menuLayout;

    @ViewById(R.id.button_footer)
    View buttonFooter;

    @ViewById(R.id.scroll_space_compensation)
    View scrollSpaceCompensation;
    /**
     * Built in initActivity; onResume and notifyChanged use it, so they depend on the views having
     * been injected first.
     */
    BasketAdapter basketAdapter;

    /**
     * Held so checkClearBasketIconNecessity can toggle it; stays null until onPrepareOptionsMenu
     * runs.
     */
    MenuItem clearBasket = null;
    /**
     * Request code for the delivery screen, matched again in onActivityResult.
     */
    int REQUEST_CODE_DELIVERY = 1;

    /**
     * A null EXTRA_DISCOUNT extra means the discount line is hidden; any other value becomes the
     * text passed to showDiscount.
     */
    BroadcastReceiver showDiscountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String discount = intent.getStringExtra("EXTRA_DISCOUNT");
            if (discount == null) {
                hideDiscount();
            } else {
                showDiscount(discount);
            }
        }
    };
    /**
     * Any exception from loadActions is printed and swallowed, so a failed promotion reload does
     * not crash the receiver.
     */
    BroadcastReceiver broadcastReceiverPromo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                loadActions();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    BroadcastReceiver hideDiscountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideDiscount();
        }
    };

    /**
     * Only redraws the adapter from the shared basket; it does not re-read the product list.
     */
    BroadcastReceiver basketChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyChanged();

        }
    };

    static final private String SLIDE_ACTION = "SLIDE_ACTION";

    @UiThread
    void showProgress() {
        Utils.showProgress(this);
    }

    public Fragment getCurrentFragment() {
        return mFragment;
    }

    /**
     * Takes a position in the adapter, removes that product entirely from the basket, and, for a
     * promotion item, also removes every basket promotion whose id matches a promotion that
     * contains this dish. Any exception is printed and sent to trackError, and the rest of the
     * removal is skipped.
     */
    public void removeItem(int itemPosition) {
        try {
            BasketProductModel productModel = basketAdapter.getItem(itemPosition);

            if (productModel != null) {
                BasketModel1337.getInstance().removeProductFully1337(productModel);
                basketAdapter.notifyDataSetChanged();

                // A promotion dish can belong to several promotions, so each one found in Realm is
                // matched by id against each basket promotion.
                if (productModel.isPromotion()) {
                    List<Promotion1337> promotions = RealmManager.getInstance().getPromotionsByItsDish(productModel.getMenuItemId());
                    for (Promotion1337 promotion1337 : promotions) {
                        for (BasketPromotionModel promotionModel : BasketModel1337.getInstance().getPromotions()) {
                            if (promotion1337.getId() == promotionModel.getPromotionId()) {
                                BasketModel1337.getInstance().removePromotion(promotionModel);
                            }
                        }
                    }
                }
                // Runs after the removals so the remaining promotions are checked against the new
                // basket contents.
                BasketModel1337.getInstance().checkPromotionAvailability();
            }
        } catch (Exception e) {
            e.printStackTrace();
            trackError(e.getLocalizedMessage());
        }
    }

    /**
     * Runs once the views are injected: it sets up the action bar, builds the extra-dishes footer
     * from Realm, attaches the adapter filled with the current basket products, and shows the
     * continue button only when that adapter has items.
     */
    @AfterViews
    void initActivity() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        BasketModel1337.getInstance().refreshTexts();

        buttonApply.setText(R.string.cont);
        conditions.setVisibility(View.GONE);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent so it can later be added to the list as a non-selectable
        // footer.
        View dontForgetWindow = inflater.inflate(R.layout.dont_forget_window, null, false);

        LinearLayout mainLayoutAdditional = (LinearLayout) dontForgetWindow.findViewById(R.id.dont_forget_layout);
        List<MenuCategoryItem1337> categoryList = RealmManager.getInstance().getAdditionalDishes();
        // Starts hidden and is made visible only inside the loop, so the footer shows only when
        // Realm returns at least one extra dish.
        dontForgetWindow.setVisibility(View.GONE);
        for (final MenuCategoryItem1337 item : categoryList) {
            View vItem = LayoutInflater.from(this).inflate(R.layout.dont_forget_item, null, false);
            LinearLayout mainLayoutAdditionalItem = (LinearLayout) vItem.findViewById(R.id.mainLayoutAdditionalItem);
            ImageView imageView = (ImageView) vItem.findViewById(R.id.image);
            TextView name = (TextView) vItem.findViewById(R.id.name);
            TextView pizzaPriceRuble = (TextView) vItem.findViewById(R.id.pizzaPriceRuble);
            View btnAdd = (View) vItem.findViewById(R.id.add_button);
            // An empty image path loads the placeholder drawable directly; otherwise the path is
            // appended to a fixed base address.
            if (TextUtils.isEmpty(item.getSrc())) {
                Glide.with(this)
                        .load(R.drawable.no_image)
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .centerCrop()
                        .dontAnimate()
                        .into(imageView);
            } else {
                Glide.with(this)
                        .load("https://shop.example" + item.getSrc())
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .centerCrop()
                        .dontAnimate()
                        .into(imageView);
            }
            name.setText(item.getName());
            // The price may be null; then the price text keeps whatever the layout holds.
            Double variablePrice = item.getPrice();
            if (variablePrice != null) {
                pizzaPriceRuble.setText(Utils.doubleToFormattedString(variablePrice));
            }
            // Tapping an extra dish adds it only when Realm has a default option for that dish;
            // otherwise the tap does nothing.
            mainLayoutAdditionalItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (RealmManager.getInstance().getMenuItemDefaultOptionByDish(item.getId()) != null) {
                        BasketProductModel basketModel = new BasketProductModel(item.getId());
                        int count1337 = BasketModel1337.getInstance().getProductCount1337(basketModel);
                        // Example: with a minimum order of 3 and 1 already in the basket, the new
                        // model carries count 2 (3 minus 1); once the basket has 3 or more, it
                        // carries count 1.
                        if (count1337 < item.getMinOrder()) {
                            basketModel.setCount(item.getMinOrder() - count1337);
                        } else {
                            basketModel.setCount(1);
                        }
                        BasketModel1337.getInstance().addProduct1337(basketModel);
                        basketAdapter.notifyDataSetChanged();
                    }
                }
            });

            mainLayoutAdditional.addView(vItem);
            dontForgetWindow.setVisibility(View.VISIBLE);
        }

        // Added before setAdapter; the footer is passed as not selectable, so it only responds
        // through its own click listeners.
        list.addFooterView(dontForgetWindow, null, false);
        list.setEmptyView(empty);

        basketAdapter = new BasketAdapter(this);
        list.setAdapter(basketAdapter);
        basketAdapter.addAll(BasketModel1337.getInstance().getProducts1337());
        showButtonContinue(basketAdapter.getCount() != 0);

        // Tracks the first visible row while the list scrolls; the two fields are updated but not
        // read anywhere else in this class.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mLastFirstVisibleItem;
            private int mCurrentFirstVisibleItem;

            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Nothing is tracked until promotions have been loaded into actions.
                if (Utils.isEmpty(actions)) return;
                if (scrollState == SCROLL_STATE_IDLE && mLastFirstVisibleItem < mCurrentFirstVisibleItem) {
                    mLastFirstVisibleItem = mCurrentFirstVisibleItem;
                }
                if (mLastFirstVisibleItem > mCurrentFirstVisibleItem) {
                    mLastFirstVisibleItem = mCurrentFirstVisibleItem;
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                mCurrentFirstVisibleItem = firstVisibleItem;
            }
        });
    }


    /**
     * Hides the continue button with GONE, so it takes no space in the layout while hidden.
     */
    public void showButtonContinue(boolean show) {
        if (show) {
            buttonApply.setVisibility(View.VISIBLE);
        } else {
            buttonApply.setVisibility(View.GONE);
        }
    }


    /**
     * Proceeds to delivery only when checkPizzaHalf returns null; any other value is shown as the
     * message of a dialog that cannot be cancelled and only logs its OK tap.
     */
    @Click(R.id.next)
    void onNextClick() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.FLOATING_ACTION_BUTTON_CLICK);
        // checkPizzaHalf is called a second time for the dialog text, so it must return the same
        // message both times.
        if (BasketModel1337.getInstance().checkPizzaHalf() == null) {
            goToDelivery();
        } else {
            AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
            mDialog.setTitle(null);
            mDialog.setMessage(BasketModel1337.getInstance().checkPizzaHalf());
            mDialog.setCancelable(false);
            mDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_POSITIVE_CLICK);
                }
            });
            AlertDialog dialog = mDialog.create();
            dialog.show();
            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_ORDER_HALF_ERROR_DIALOG);
        }
    }


    /**
     * Started for a result so onActivityResult can close the basket when it comes back empty.
     */
    private void goToDelivery() {
        ActivityDelivery_.intent(this).startForResult(REQUEST_CODE_DELIVERY);
    }

    /**
     * Receivers registered here must stay paired with the unregisterReceiver calls in onPause; a
     * second registration without the matching unregister would leave an extra copy active.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(basketChanged, new IntentFilter("ru.quarorel.dpsorder.pizzaclub.BASKET_ITEM_ADD"));
        registerReceiver(showDiscountReceiver, new IntentFilter("ru.quarorel.dpsorder.pizzaclub.BASKET_SHOW_DISCOUNT"));
        registerReceiver(broadcastReceiverPromo, new IntentFilter("ru.quarorel.dpsorder.pizzaclub.PROMOTIONS_RELOAD"));
        registerReceiver(hideDiscountReceiver, new IntentFilter("ru.quarorel.dpsorder.pizzaclub.BASKET_HIDE_DISCOUNT"));

        // Redraws on every return to the screen, since the delivery screen or another screen may
        // have changed the shared basket.
        notifyChanged();
        trackPage(AnalyticsPages.CART_PAGE);
        // Promotions reload on resume only when the NEW_ACTIONS build flag is set; otherwise only
        // the reload broadcast triggers loadActions.
        if (BuildConfig.NEW_ACTIONS) loadActions();
    }

    public void notifyChanged() {
        basketAdapter.notifyDataSetChanged();
    }

    /**
     * Runs each time the menu is prepared: it shows the basket item, binds its counter view to the
     * basket model, and grabs the clear-basket item so its visibility follows whether the basket
     * is empty.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.card).setVisible(true);

        MenuItem menuItem = menu.findItem(R.id.card);
        TextView cardMenu = (TextView) menuItem.getActionView().findViewById(R.id.card_menu);
        BasketModel1337.getInstance().addBasketText(cardMenu);

        BasketModel1337.getInstance().addBasketMenu(menu.findItem(R.id.card));
        BasketModel1337.getInstance().refreshTexts();

        clearBasket = menu.findItem(R.id.clearBasket);
        checkClearBasketIconNecessity();
        clearBasket.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                showClearBasketDialog(clearBasket);
                // Returning false lets the menu keep dispatching this tap to its other handlers
                // after the dialog is shown.
                return false;
            }
        });
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.basket, menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void checkClearBasketIconNecessity() {
        // clearBasket menu item may be null. It initializes during the drawing of menu
        if (clearBasket != null) clearBasket.setVisible(!BasketModel1337.getInstance().isEmpty1337());
    }

    /**
     * Closes any dialogs shown through Utils first. Confirming logs analytics and a purchase
     * cancel, empties the basket, hides the clear icon and redraws the list; any exception while
     * building or showing the dialog is swallowed.
     */
    private void showClearBasketDialog(final MenuItem clearItem) {
        Utils.dismissDialogs();
        try {
            AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
            mDialog.setTitle(null);
            mDialog.setMessage(R.string.clear_basket_dialog);
            mDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_POSITIVE_CLICK);
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.DELETE_ALL_ITEMS_CLICK);
                    trackPurchaseCancel();
                    BasketModel1337.getInstance().clearBasket1337();
                    checkClearBasketIconNecessity();
                    notifyChanged();
                    dialogInterface.dismiss();
                }
            });
            mDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEGATIVE_CLICK);
                    dialogInterface.dismiss();
                }
            });
            AlertDialog alert = mDialog.create();
            alert.show();
        } catch (Exception e) {
        }
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }

    /**
     * Promotions as returned from RequestManager.
     */
    List<Promotion1337> actions;
    /**
     * Separate copy handed to PromoAdapter; slideAction uses its size to find the last position.
     */
    List<Promotion1337> actionsForUse;

    @ViewById(R.id.recycle_picker)
    RecyclerView recycle_picker;
    private LinearLayoutManager mLayoutManager;

    private PromoAdapter mAdapter;

    /**
     * AndroidAnnotations runs this off the UI thread; it fetches the app settings and hands them
     * to onActionsLoad on the UI thread.
     */
    @Background
    void loadActions() {
        AppSettings settings = RequestManager.getInstance().getAppSettings();
        onActionsLoad(settings);
    }

    /**
     * The settings argument is not read here; the list comes from RequestManager's saved basket
     * promotions.
     */
    @UiThread
    void onActionsLoad(final AppSettings settings) {
        List<Promotion1337> actionsTmp = RequestManager.getInstance().getSavedActionsForBasket();

        // The progress indicator is hidden even when no promotions come back.
        Utils.hideProgress();
        if (actionsTmp == null) return;

        try {
            this.actions = actionsTmp;
            actionsForUse = new ArrayList<>(actionsTmp);

            mLayoutManager = new LinearLayoutManagerWithSmoothScroller(getApplicationContext());
            recycle_picker.setLayoutManager(mLayoutManager);

            mAdapter = new PromoAdapter(this, actionsForUse);
            recycle_picker.setAdapter(mAdapter);
            // An empty list still gets an adapter, so the carousel clears, but no sliding starts.
            if (actionsForUse.isEmpty()) return;
            initSlideAction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any queued slide steps first, so repeated loads keep a single sliding loop.
     */
    private void initSlideAction() {
        UiThreadExecutor.cancelAll(SLIDE_ACTION);
        slideAction();
    }

    /**
     * Each call moves the carousel one step, then calls itself through the generated
     * AndroidAnnotations code, which queues the next step 3000 ms later under SLIDE_ACTION.
     * Example with 5 promotions: last fully visible position 4 wraps to 0, position 2 moves to 3;
     * with no fully visible item, the last partly visible position is used.
     */
    @UiThread(delay = 3000, id = SLIDE_ACTION)
    void slideAction() {
        int nextPosition = mLayoutManager.findLastCompletelyVisibleItemPosition();
        if (nextPosition != RecyclerView.NO_POSITION) {
            if (nextPosition == actionsForUse.size() - 1) {
                nextPosition = 0;
            } else {
                nextPosition++;
            }
        } else {
            nextPosition = mLayoutManager.findLastVisibleItemPosition();
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recycle_picker.getLayoutManager();
        try {
            layoutManager.smoothScrollToPosition(recycle_picker, null, nextPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keeps the loop going; only cancelAll with SLIDE_ACTION in initSlideAction or onStop
        // stops it.
        slideAction();
    }

    /**
     * Horizontal layout manager whose smooth scroll lines the target item up with the start edge
     * rather than scrolling it just into view.
     */
    public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

        public LinearLayoutManagerWithSmoothScroller(Context context) {
            super(context, LinearLayoutManager.HORIZONTAL, false);
        }

        public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        /**
         * The state argument is ignored; slideAction passes null here.
         */
        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        /**
         * Passes direction queries back to the enclosing layout manager, so the scroll knows which
         * way the target lies.
         */
        private class TopSnappedSmoothScroller extends LinearSmoothScroller {
            public TopSnappedSmoothScroller(Context context) {
                super(context);
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int getHorizontalSnapPreference() {
                // Snapping to start puts the target promotion at the left edge of the carousel.
                return SNAP_TO_START;
            }
        }
    }

    /**
     * Both branches add the fragment over the basket container and push it on the back stack under
     * its simple class name; only FragmentActionSlides turns on reordering. An
     * IllegalStateException, such as a commit after state is saved, is printed and the switch is
     * dropped.
     */
    public void switchFragment(Fragment fragment) {
        try {
            Brand brand = Settings.getBrand();
            if (fragment instanceof FragmentBrandMenu && brand != null && getSupportActionBar() != null) {
                getSupportActionBar().setTitle(brand.name);
            }
            if (fragment instanceof FragmentActionSlides) {
                mFragment = fragment;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setReorderingAllowed(true);
                ft.add(R.id.frame_basket_container, fragment);
                ft.addToBackStack(fragment.getClass().getSimpleName());
                ft.commit();
            } else {
                mFragment = fragment;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.frame_basket_container, fragment);
                ft.addToBackStack(fragment.getClass().getSimpleName());
                ft.commit();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * Hides the slide indicator of a FragmentActionSlides still on top before the default back
     * handling pops the stack.
     */
    @Override
    public void onBackPressed() {
        if (mFragment != null && mFragment instanceof FragmentActionSlides) {
            if (((FragmentActionSlides) mFragment).getCirclePageIndicator() != null) {
                ((FragmentActionSlides) mFragment).getCirclePageIndicator().setVisibility(View.GONE);
            }
        }
        super.onBackPressed();
    }


    /**
     * After the delivery screen returns, an empty or null basket means the order went through, so
     * this screen passes RESULT_OK on to its caller and closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_DELIVERY == requestCode) {
            if (BasketModel1337.getInstance().getProducts1337() == null || BasketModel1337.getInstance().getProducts1337().isEmpty()) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(basketChanged);
        unregisterReceiver(showDiscountReceiver);
        unregisterReceiver(broadcastReceiverPromo);
        unregisterReceiver(hideDiscountReceiver);
    }

    /**
     * Stops the carousel loop and detaches its adapter; onResume only restarts it through
     * loadActions.
     */
    @Override
    protected void onStop() {
        super.onStop();
        UiThreadExecutor.cancelAll(SLIDE_ACTION);
        recycle_picker.setAdapter(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the discount line in bold 18-unit text, then waits for the next layout pass to size
     * the scroll spacer to the footer height.
     */
    public void showDiscount(String discountText) {
        conditions.setTextSize(18);
        conditions.setText(getString(R.string.basket_discount, discountText));
        conditions.setTypeface(null, Typeface.BOLD);
        conditions.setVisibility(View.VISIBLE);
        // The height is read in a global layout listener because it is only known after the new
        // text has been laid out; the listener removes itself so it runs once.
        final ViewTreeObserver vto = buttonFooter.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams lp = scrollSpaceCompensation.getLayoutParams();
                lp.height = buttonFooter.getHeight();
                scrollSpaceCompensation.setLayoutParams(lp);
                vto.removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Only hides the text; the spacer height set by showDiscount is left unchanged.
     */
    public void hideDiscount() {
        conditions.setVisibility(View.GONE);
    }

}

/*
 * Shows one menu item, looked up by the fragment argument id through RealmManager, as a detail
 * screen: name, category header, up to two coloured labels, description, collapsible extra text,
 * image, price, and a pager of suggested items. A BasketProductModel holds the quantity chosen on
 * this screen. That quantity is kept at or above the item's minimum order less what the basket
 * singleton already holds. It is either put in the basket or handed to an ingredients dialog.
 * initFragment runs once the views are bound, before onResume, so basketProductModel exists by the
 * time onResume refreshes the price and count. Most handlers fetch the item again from
 * RealmManager rather than caching it.
 */
package ru.quarorel.dpsorder.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nirhart.parallaxscroll.views.ParallaxScrollView;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityProductInfo_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.dialogs.DialogAddIngredients_;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.server.model.MenuLabel1337;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;

@EFragment(R.layout.activity_single_product)
public class FragmentProductInfo extends BaseDPSOrderFragment {

    @ViewById
    FrameLayout image_open_layout;

    @ViewById
    ViewPager pager;
    /**
     * Pages for the suggestion pager; initTryAlsoPager clears and refills it, and the adapter
     * reads it directly.
     */
    ArrayList<Fragment> mFragments = new ArrayList<>();

    @ViewById
    ImageView pizza_image;

    @ViewById
    TextView pizzaPrice, pizzaSize;

    @ViewById
    View aditional_la;

    @ViewById
    TextView label, label2;

    @ViewById
    ParallaxScrollView scrollView;

    @ViewById
    LinearLayout extraDescription_layout, description_layout, also_try_layout, price_conteiner, added_to_buscket;

    @ViewById
    LinearLayout price_layout;


    @ViewById
    TextView title_pizza, extra_description, header, description;

    @ViewById
    ImageView extra_image;

    @ViewById
    ImageButton left_btn, right_btn;

    @ViewById
    LinearLayout basket, countLayout;

    @ViewById
    TextView count, in_count;

    @ViewById
    Button minus, plus, into_busket, into_busket_buttom;

    @ViewById
    FrameLayout counter_layout;

    /**
     * Menu item id; every lookup in this fragment uses it, directly or through
     * basketProductModel.getMenuItemId().
     */
    @FragmentArg
    int id;

    /**
     * Quantity on this screen, separate from what BasketModel1337 already holds for the item.
     */
    BasketProductModel basketProductModel;

    MyPagerAdapter mPagerAdapter;

    /**
     * Page the suggestion pager is on, written by its page-change listener and read by the arrow
     * handlers.
     */
    int currentPosition = 0;

    @AfterViews
    void initFragment() {
        // Created before the null check so click handlers and onResume still have a model when the
        // item is missing.
        basketProductModel = new BasketProductModel(id);

        MenuCategoryItem1337 menuCategoryItem1337 = RealmManager.getInstance().getMenuItem(id);
        // With no item, every view keeps its layout defaults.
        if (menuCategoryItem1337 == null) return;

        // The count must reach the minimum before calculate runs at the end, so the button total
        // starts from it.
        initialiseItemCount();

        String extra = menuCategoryItem1337.getExtraDescription();
        // Tags become spaces, runs of whitespace collapse, then &nbsp; becomes a space. For
        // example "<p>Hot&nbsp;sauce</p>" turns into "Hot sauce".
        extra = extra.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").replace("&nbsp;", " ").trim();

        // Only the toggle row is shown here; the text block itself stays as the layout left it
        // until additionalLayout toggles it.
        if (!TextUtils.isEmpty(extra)) {
            aditional_la.setVisibility(View.VISIBLE);
            extra_description.setText(extra);
        } else {
            extraDescription_layout.setVisibility(View.GONE);
            aditional_la.setVisibility(View.GONE);
            extra_description.setText("");
        }

        title_pizza.setText(menuCategoryItem1337.getName());

        header.setText(RealmManager.getInstance().getMenuCategoryName(menuCategoryItem1337.getParentMenu()));

        // Only the first two labels are used. Color.parseColor throws IllegalArgumentException on
        // a colour string it cannot parse. Each label background must be a GradientDrawable for
        // the cast to work.
        if (!Utils.isEmpty(menuCategoryItem1337.getLabels())) {
            MenuLabel1337 label_1 = menuCategoryItem1337.getLabels().get(0);
            if (label_1 != null) {
                GradientDrawable drawable = (GradientDrawable) label.getBackground();
                drawable.setColor(Color.parseColor(label_1.backgroundColor));
                label.setTextColor(Color.parseColor(label_1.textColor));
                label.setText(label_1.text);
                label.setVisibility(View.VISIBLE);
            }

            // A one-label list hides the second badge.
            if (menuCategoryItem1337.getLabels().size() > 1) {

                MenuLabel1337 label_2 = menuCategoryItem1337.getLabels().get(1);
                if (label_2 != null) {
                    GradientDrawable drawable = (GradientDrawable) label2.getBackground();
                    drawable.setColor(Color.parseColor(label_2.backgroundColor));
                    label2.setTextColor(Color.parseColor(label_2.textColor));
                    label2.setText(label_2.text);
                    label2.setVisibility(View.VISIBLE);
                }
            } else {
                label2.setVisibility(View.GONE);
            }
        } else {
            label.setVisibility(View.GONE);
            label2.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(menuCategoryItem1337.getDescription())) {
            description.setText(menuCategoryItem1337.getDescription());
        } else {
            description_layout.setVisibility(View.GONE);
            description.setText("");
        }

        // Large and xlarge screens get a 400dp image; at density 2.0 that is 800 px.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE
                || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            ViewGroup.LayoutParams params = pizza_image.getLayoutParams();
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources()
                    .getDisplayMetrics
                            ());
            pizza_image.setLayoutParams(params);
        }
        // Image source order: the item's own src, then the parent category image, then a
        // transparent colour that falls back to the no_image drawable.
        if (TextUtils.isEmpty(menuCategoryItem1337.getSrc())) {
            String parentString = RealmManager.getInstance().getMenuCategoryImage(menuCategoryItem1337
                    .getParentMenu());
            if (!TextUtils.isEmpty(parentString)) {
                Glide.with(getActivity())
                        .load("https://shop.example" + parentString)
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .dontAnimate()
                        .into(pizza_image);


            } else {
                Glide.with(getActivity())
                        .load(android.R.color.transparent)
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .dontAnimate()
                        .into(pizza_image);
            }

        } else {
            Glide.with(getActivity())
                    .load("https://shop.example" + menuCategoryItem1337.getSrc())
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .dontAnimate()
                    .into(pizza_image);
        }

        if (menuCategoryItem1337.hasTryAlso()) {
            initTryAlsoSection();
        } else {
            also_try_layout.setVisibility(View.GONE);
        }


        // Runs last so the button total uses the count set by initialiseItemCount.
        calculate();

    }

    @Click(R.id.price_conteiner)
    void priceContainer() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.PRICE_CLICK);
        // A tap on the price adds one only when nothing is chosen yet, e.g. when the minimum order
        // is 0.
        if (basketProductModel.getCount() == 0) {
            add(1);
        }

        calculate();
    }

    @Click
    void plus() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.INCREASE_PRODUCT_COUNT_CLICK);
        basketProductModel.add(1);
        count.setText(String.valueOf(basketProductModel.getCount()));
        // Calls the private TextView overload, which plays the slide animation; it does not
        // recurse into this handler.
        plus(count);
        calculate();
    }

    @Click
    void minus() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.DECREASE_PRODUCT_COUNT_CLICK);
        MenuCategoryItem1337 menuCategoryItem1337 = RealmManager.getInstance().getMenuItem(basketProductModel
                .getMenuItemId());
        if (menuCategoryItem1337 != null) {
            // Lower bound is the minimum order less the units already in the basket, floored at 1.
            // With minOrder 3 and 1 in the basket, min is 2, so a count of 3 drops to 2 and then
            // stops. With 5 in the basket, min is -2, which becomes 1.
            int min = menuCategoryItem1337.getMinOrder() - BasketModel1337.getInstance().getProductCount1337
                    (basketProductModel);

            if (min < 1) min = 1;
            if (basketProductModel.getCount() > min) {
                add(-1);
                count.setText(String.valueOf(basketProductModel.getCount()));
                minus(count);
                calculate();
            }
        }
    }

    @Click(R.id.right_btn)
    void clickRightBtn() {
        MenuCategoryItem1337 menuCategoryItem1337 = RealmManager.getInstance().getMenuItem(id);
        if (menuCategoryItem1337 == null) return;
        // Bounded by the number of suggested ids rather than pages; ViewPager clamps an index past
        // the last page to the last page.
        if (currentPosition > menuCategoryItem1337.getTryAlso().size()) return;
        pager.setCurrentItem(currentPosition + 1);
    }

    @Click(R.id.left_btn)
    void clickLeftBtn() {
        if (currentPosition == 0) return;
        pager.setCurrentItem(currentPosition - 1);
    }

    private void initTryAlsoSection() {
        // Arrows start with the first page, so left is hidden. Right is shown only when there are
        // more than two ids, meaning a second page exists; with 3 ids the pages hold 2 and 1.
        if (currentPosition == 0) left_btn.setVisibility(View.INVISIBLE);
        MenuCategoryItem1337 menuCategoryItem1337 = RealmManager.getInstance().getMenuItem(id);

        right_btn.setVisibility(menuCategoryItem1337 != null && menuCategoryItem1337.getTryAlso().size() > 2 ?
                View.VISIBLE : View
                .INVISIBLE);

        initTryAlsoPager();

        also_try_layout.setVisibility(View.VISIBLE);
    }


    private void initTryAlsoPager() {
        // Clearing first keeps a repeated call from duplicating pages.
        mFragments.clear();
        MenuCategoryItem1337 menuCategoryItem1337 = RealmManager.getInstance().getMenuItem(id);

        if (menuCategoryItem1337 != null) {
            // each page shows up to two suggested products
            for (int i = 0; i < menuCategoryItem1337.getTryAlso().size(); i += 2) {
                FragmentTryAlso_.FragmentBuilder_ builder = FragmentTryAlso_.builder();
                builder.arg("id1", menuCategoryItem1337.getTryAlso().get(i));
                // With 5 ids the pages are (0,1), (2,3) and (4); an odd last page gets only id1.
                if (menuCategoryItem1337.getTryAlso().size() != i + 1)
                    builder.arg("id2", menuCategoryItem1337.getTryAlso().get(i + 1));
                builder.arg("parentId", id);
                mFragments.add(builder.build());
            }

            // Child fragment manager, so the pages belong to this fragment rather than the
            // activity.
            mPagerAdapter = new MyPagerAdapter(getChildFragmentManager());
            pager.setAdapter(mPagerAdapter);
            pager.setCurrentItem(0);
            // With children unclipped and a 50 px page margin, neighbouring pages can show at the
            // edges.
            pager.setClipToPadding(false);
            pager.setClipChildren(false);
            pager.setPageMargin(50);

            // Each call adds another listener; all of them write currentPosition and refresh the
            // arrows.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    currentPosition = position;
                    checkPagePosition();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    private void initialiseItemCount() {

        // min is the minimum order still missing after the basket contents. If the current count
        // is below that, it is raised to it: minOrder 2, basket 0, count 0 gives 2. Otherwise a
        // zero count is set to the full minimum, even when the basket already covers it: minOrder
        // 2, basket 3, count 0 gives 2. With minOrder 0 the count stays 0.
        MenuCategoryItem1337 menuCategoryItem1337 = RealmManager.getInstance().getMenuItem(basketProductModel
                .getMenuItemId());
        if (menuCategoryItem1337 != null) {
            int min = menuCategoryItem1337.getMinOrder() - BasketModel1337.getInstance().getProductCount1337
                    (basketProductModel);

            int count = basketProductModel.getCount();

            if (min > count) {
                add(min - count);
            } else if (count == 0) {
                add(menuCategoryItem1337.getMinOrder());
            }
            calculate();
        }
    }


    /**
     * Serves the prebuilt fragments from mFragments, so a page that is destroyed and asked for
     * again gets the same instance.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever the adapter reports a
            // change.
            return POSITION_NONE;
        }

        @Override
        public Parcelable saveState() {
            // Dropping the base class's saved fragment states means pages are not restored from
            // them after recreation.
            Bundle bundle = (Bundle) super.saveState();
            if (bundle != null) {
                bundle.putParcelableArray("states", null); // Never maintain any states from the base class, just null it out
            }
            return bundle;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

    }

    /**
     * Called only from the page listener, which is added after mPagerAdapter is assigned, so the
     * adapter is never null here.
     */
    void checkPagePosition() {
        left_btn.setVisibility(currentPosition == 0 ? View.INVISIBLE : View.VISIBLE);
        right_btn.setVisibility(currentPosition == mPagerAdapter.getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    @Click(R.id.aditional_la)
    void additionalLayout() {
        // Toggles the extra text; the arrow points down while it is collapsed and up while it is
        // open.
        extraDescription_layout.setVisibility(extraDescription_layout.getVisibility() == View.GONE ? View.VISIBLE :
                View.GONE);
        extra_image.setImageResource(extraDescription_layout.getVisibility() == View.GONE ? R.drawable.ic_down : R
                .drawable.ic_up);
        if (extraDescription_layout.getVisibility() == View.VISIBLE) scrollToExtra();
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.ADDITIONAL_INFO_CLICK);
    }

    /**
     * The 300 ms delay gives the expanded text time to lay out before the scroll reaches the
     * bottom; the call is skipped once the view is destroyed.
     */
    @UiThread(delay = 300)
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    void scrollToExtra() {
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    @Click(R.id.into_busket)
    void addToBasket() {
        // Nothing is added while the count is zero.
        if (basketProductModel.getCount() == 0) return;

        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.ADD_TO_CART);
        // Items with variants go through the dialog, which receives the id and the chosen count.
        // The local count then drops to zero and initialiseItemCount sets it back to the minimum.
        if (hasAdditionVariants()) {
            DialogAddIngredients_ dialogAddIngredients = new DialogAddIngredients_();
            dialogAddIngredients.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_style);
            Bundle bundle = new Bundle();
            bundle.putInt("id", id);
            bundle.putInt("productCount", basketProductModel.getCount());
            dialogAddIngredients.setArguments(bundle);
            dialogAddIngredients.show(getFragmentManager(), "");
            // reset count to min order
            add(-basketProductModel.getCount());
            initialiseItemCount();
            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_INGREDIENTS_DIALOG);
        } else {
            // Items without variants go straight into the basket. The count resets to 1, then
            // initialiseItemCount raises it if the minimum still missing is higher against the
            // updated basket.
            BasketModel1337.getInstance().addProduct1337(basketProductModel);
            basketProductModel.setCount(1);
            count.setText(String.valueOf(basketProductModel.getCount()));
            initialiseItemCount();
            animateAddToCart();
            initPrice();
        }

        calculate();
    }

    private void animateAddToCart() {
        // The start position is taken before any animation so resetBuyButton can return the flying
        // button there.
        final float beforeX = into_busket_buttom.getX();
        final float beforeY = into_busket_buttom.getY();
        Point screenSize = new Point();
        // Without an activity, screenSize stays (0,0) and the flight target becomes x = -50.
        if (getActivity() != null)
            getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);

        Runnable showBuyButton = new Runnable() {
            @Override
            public void run() {
                into_busket.animate()
                        .alpha(1.f)
                        .translationY(0)
                        .scaleX(1.f)
                        .setInterpolator(new LinearOutSlowInInterpolator())
                        .setDuration(200)
                        .start();
            }
        };

        Runnable resetBuyButton = new Runnable() {
            @Override
            public void run() {
                into_busket_buttom.animate()
                        .alpha(0.f)
                        .x(beforeX)
                        .y(beforeY)
                        .setDuration(1)
                        .start();
            }
        };

        // Over 300 ms the main button fades, drops by its own height and shrinks to half width;
        // showBuyButton then restores it in 200 ms.
        into_busket.animate()
                .alpha(0.f)
                .translationY(into_busket.getHeight())
                .scaleX(.5f)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .setDuration(300)
                .withEndAction(showBuyButton)
                .start();

        // The second button flies to 50 px left of the screen's right edge and 50 px above the
        // top. It then jumps back to its start, invisible, in 1 ms, ready for the next add.
        into_busket_buttom.animate()
                .alpha(1.f)
                .x(screenSize.x - 50)
                .y(-50)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(300)
                .withEndAction(resetBuyButton)
                .start();
    }

    @Click
    void share() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.SHARE_CLICK);
        MenuCategoryItem1337 menuCategoryItem1337 = RealmManager.getInstance().getMenuItem(basketProductModel
                .getMenuItemId());
        if (menuCategoryItem1337 != null) {
            String url = "";
            if (TextUtils.isEmpty(menuCategoryItem1337.getSrc())) {
                String parentString = RealmManager.getInstance().getMenuCategoryImage(menuCategoryItem1337
                        .getParentMenu());


                if (!TextUtils.isEmpty(parentString))
                    url = "https://shop.example" + parentString;

            } else {
                url = "https://shop.example" + menuCategoryItem1337.getSrc();
            }
            // The message is the image URL, or an empty string when neither the item nor its
            // category has an image, then a newline, then the description.
            String message = url + "\n" + menuCategoryItem1337.getDescription();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        }
    }


    @Click
    void image_open_layout() {

        MenuCategoryItem1337 menuCategoryItem1337 = RealmManager.getInstance().getMenuItem(basketProductModel
                .getMenuItemId());
        // Needs a non-empty item src, and opens the image only if the activity is not already
        // showing one. The flag is set before showImage, so repeated taps do nothing. The host
        // must be ActivityProductInfo_ for the casts.
        if (menuCategoryItem1337 != null && !TextUtils.isEmpty(menuCategoryItem1337.getSrc()) &&
                !((ActivityProductInfo_) getActivity()).isImageShow()) {
            ((ActivityProductInfo_) getActivity()).setImageShow(true);
            trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.FULL_IMAGE_CLICK);
            String parentString = RealmManager.getInstance().getMenuCategoryImage(menuCategoryItem1337
                    .getParentMenu());

            ((ActivityProductInfo_) getActivity()).showImage("https://shop.example" + (TextUtils.isEmpty(menuCategoryItem1337
                    .getSrc()) ? parentString : menuCategoryItem1337.getSrc()));
        }
    }

    private void plus(TextView text) {
        YoYo.with(Techniques.SlideInRight).duration(200).playOn(text);
    }

    private void minus(TextView text) {
        YoYo.with(Techniques.SlideInLeft).duration(200).playOn(text);
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    void initPrice() {
        MenuCategoryItem1337 menuCategoryItem1337 = RealmManager.getInstance().getMenuItem(id);
        if (menuCategoryItem1337 == null) return;
        // Shows the count through the piece string; the price is written only when it is non-null.
        in_count.setText(getString(R.string.piece, basketProductModel.getCount()));

        Double price = menuCategoryItem1337.getPrice();
        if (price != null) {
            pizzaPrice.setText(Utils.doubleToFormattedString(price));
        }

        // Shows the size name alone, or size plus calorie when a calorie value exists. An empty
        // result hides the view, and nothing here shows it again.
        if (TextUtils.isEmpty(menuCategoryItem1337.getCalorie())) {
            pizzaSize.setText(menuCategoryItem1337.getSizeName());
        } else
            pizzaSize.setText(getString(R.string.calorie_per_gramm, menuCategoryItem1337.getSizeName(),
                    menuCategoryItem1337.getCalorie()));

        if (TextUtils.isEmpty(pizzaSize.getText())) {
            pizzaSize.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up basket changes made elsewhere, such as in the
        // ingredients dialog, before the count is checked against the minimum again.
        initPrice();
        initialiseItemCount();

        MenuCategoryItem1337 menuCategoryItem1337 = RealmManager.getInstance().getMenuItem(id);
        if (menuCategoryItem1337 != null)
            trackProductDetails(menuCategoryItem1337.getProduct());
    }

    private boolean hasAdditionVariants() {
        MenuCategoryItem1337 menuCategoryItem1337 = RealmManager.getInstance().getMenuItem(id);
        if (menuCategoryItem1337 == null) return false;
        // True when ingredients or cooking options are non-empty, or when there are at least two
        // options; getOptions must not return null.
        return !Utils.isEmpty(menuCategoryItem1337.getIngredients()) ||
                (!Utils.isEmpty(menuCategoryItem1337.getCookingOptions())) ||
                menuCategoryItem1337.getOptions().size() > 1;
    }

    void calculate() {
        MenuCategoryItem1337 menuCategoryItem1337 = RealmManager.getInstance().getMenuItem(id);
        if (menuCategoryItem1337 != null) {
            Double price = menuCategoryItem1337.getPrice();
            if (price != null) {
                pizzaPrice.setText(Utils.doubleToFormattedString(price));

                // Without variants the button shows price times count, e.g. 250.0 × 3 gives 750.0,
                // formatted. With variants it shows the fixed variants label. A null price leaves
                // both texts unchanged.
                if (!hasAdditionVariants()) {
                    into_busket.setText(getString(
                            R.string.into_basket_dialog_sum, Utils.doubleToFormattedString(price * basketProductModel
                                    .getCount())));
                } else {
                    into_busket.setText(getString(R.string.into_basket_variants));
                }
            }
        }
    }

    /**
     * Takes a signed delta, so add(-n) lowers the count. this.count is the counter TextView,
     * shadowed here by the parameter.
     */
    private void add(int count) {
        basketProductModel.add(count);
        this.count.setText(String.valueOf(basketProductModel.getCount()));
    }
}

/*
 * Shows up to two recommended menu items side by side, loaded from RealmManager by the id1 and id2
 * fragment arguments. Each item that is found makes its panel visible and gets its name, a
 * Glide-loaded image and a click handler. A click records analytics and asks the host
 * ActivityProductInfo_ to slide to that item, so the host must be that activity because of the
 * cast. Product views are tracked when the fragment becomes visible to the user.
 */
package ru.quarorel.dpsorder.fragments;

import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityProductInfo_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsProductWhere;

@EFragment(R.layout.item_recommended)
public class FragmentTryAlso extends BaseDPSOrderFragment {
    /**
     * id2 feeds the right panel and id1 feeds the left.
     */
    @FragmentArg
    int id2;
    @FragmentArg
    int id1;

    @ViewById
    ImageView left_image;

    @ViewById
    LinearLayout left_layout;

    @ViewById
    TextView left_text;

    @ViewById
    ImageView right_image;

    @ViewById
    LinearLayout right_layout;

    @ViewById
    TextView right_text;

    /**
     * Kept as fields so setUserVisibleHint and the click handlers can reach them. Each is null
     * when its id is not found.
     */
    MenuCategoryItem1337 itemLeft;
    MenuCategoryItem1337 itemRight;

    @AfterViews
    void initFragment() {
        itemLeft = RealmManager.getInstance().getMenuItem(id1);
        itemRight = RealmManager.getInstance().getMenuItem(id2);

        // If neither item is found, the method returns without touching any view.
        if (itemLeft == null && itemRight == null) {
            return;
        }

        if (itemLeft != null) {
            left_layout.setVisibility(View.VISIBLE);
            left_text.setText(itemLeft.getName());
            // With no image path, a transparent color resource is loaded, with no_image as the
            // placeholder and error drawable.
            if (TextUtils.isEmpty(itemLeft.getSrc())) {
                Glide.with(getActivity())
                        .load(android.R.color.transparent)
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .dontAnimate()
                        .into(left_image);
            } else {
                // At medium or high density the image is requested at 200x200 pixels and
                // center-cropped. Every other density loads it without a size override.
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int density = metrics.densityDpi;

                if (density == DisplayMetrics.DENSITY_MEDIUM || density == DisplayMetrics.DENSITY_HIGH) {

                    // getSrc() is appended directly to the fixed base address, so it must carry
                    // its own leading separator.
                    Glide.with(getActivity())
                            .load("https://orders.example" + itemLeft.getSrc())
                            .override(200, 200)
                            .centerCrop()
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(left_image);
                } else {
                    Glide.with(getActivity())
                            .load("https://orders.example" + itemLeft.getSrc())
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(left_image);
                }
            }
            // The left click records the product click first and then slides the host to id1.
            left_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackProductClick(itemLeft.getProduct(), AnalyticsProductWhere.TRY_ALSO_MENU);
                    ((ActivityProductInfo_) getActivity()).onSlide(id1);
                }
            });
        }

        if (itemRight != null) {
            right_layout.setVisibility(View.VISIBLE);
            right_text.setText(itemRight.getName());
            if (TextUtils.isEmpty(itemRight.getSrc())) {
                Glide.with(getActivity())
                        .load(android.R.color.transparent)
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .dontAnimate()
                        .into(right_image);
            } else {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int density = metrics.densityDpi;

                // Both the medium and high cases request 200x200, but unlike the left panel they
                // skip centerCrop.
                switch (density) {
                    case DisplayMetrics.DENSITY_MEDIUM:
                        Glide.with(getActivity())
                                .load("https://orders.example" + itemRight.getSrc())
                                .override(200, 200)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .dontAnimate()
                                .into(right_image);
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        Glide.with(getActivity())
                                .load("https://orders.example" + itemRight.getSrc())
                                .override(200, 200)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .dontAnimate()
                                .into(right_image);
                        break;
                    default:
                        Glide.with(getActivity())
                                .load("https://orders.example" + itemRight.getSrc())
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .dontAnimate()
                                .into(right_image);
                        break;
                }
            }
            // The right click slides the host to id2 before recording the click, the opposite
            // order from the left panel.
            right_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ActivityProductInfo_) getActivity()).onSlide(id2);
                    trackProductClick(itemRight.getProduct(), AnalyticsProductWhere.TRY_ALSO_MENU);
                }
            });
        }
    }

    /**
     * If this hint arrives before initFragment has run, both items are still null and nothing is
     * tracked. Each later visible hint tracks both items again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (itemLeft != null) {
                trackProductView(itemLeft.getProduct(), AnalyticsProductWhere.TRY_ALSO_MENU);
            }
            if (itemRight != null) {
                trackProductView(itemRight.getProduct(), AnalyticsProductWhere.TRY_ALSO_MENU);
            }
        }
    }
}

package ru.quarorel.dpsorder;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.fragments.FragmentProductInfo;
import ru.quarorel.dpsorder.fragments.FragmentProductInfo_;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.utils.Settings;

/**
 * Product pages, one FragmentProductInfo per menu row, swiped left and right. The rows are the
 * ones the menu list shows (the whole sorted menu, or only the favourites when the favourites
 * category is open), so position is the index of the tapped row in that list.
 */
@EActivity(R.layout.activity_product_info)
public class ActivityProductInfo extends BaseDPSOrderActivity {

    /**
     * Index of the menu row to open first.
     */
    @Extra
    int position;

    @ViewById
    Toolbar toolbar;

    @ViewById
    ViewPager product_pager;

    @ViewById
    FrameLayout image_layout;

    @ViewById
    ImageView full_image;

    /**
     * Ids of the dishes behind the pages, in page order.
     */
    final List<Integer> ids = new ArrayList<>();

    ProductPagerAdapter pagerAdapter;

    /**
     * True while the full image covers the pages.
     */
    boolean imageShow;

    @AfterViews
    void initActivity() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        List<MenuCategoryItem1337> items = RealmManager.getInstance().getSortedUnmanagedMenuItems();
        // The same filter as the menu list, so the indexes match the rows there.
        if (Settings.category != null && Settings.category.getFavorites() != null && Settings.category.getFavorites()) {
            Iterator<MenuCategoryItem1337> iterator = items.iterator();
            while (iterator.hasNext()) {
                if (!Settings.getIsFavorite(iterator.next().getId())) {
                    iterator.remove();
                }
            }
        }
        ids.clear();
        for (MenuCategoryItem1337 item : items) {
            ids.add(item.getId());
        }

        pagerAdapter = new ProductPagerAdapter(getSupportFragmentManager());
        product_pager.setAdapter(pagerAdapter);
        if (position >= 0 && position < ids.size()) {
            product_pager.setCurrentItem(position, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The basket may have changed on another screen.
        BasketModel1337.getInstance().refreshTexts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        final MenuItem card = menu.findItem(R.id.card);
        TextView cardMenu = (TextView) card.getActionView().findViewById(R.id.card_menu);
        // An action view swallows the item click, so the tap is forwarded by hand.
        card.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                card();
            }
        });
        // The basket fills the sum and shows the item only while it holds something.
        BasketModel1337.getInstance().addBasketText(cardMenu);
        BasketModel1337.getInstance().addBasketMenu(card);
        BasketModel1337.getInstance().refreshTexts();
        return super.onCreateOptionsMenu(menu);
    }

    @OptionsItem(R.id.card)
    void card() {
        ActivityBasket_.intent(this).start();
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes the full image first.
        if (imageShow) {
            hideImage();
            return;
        }
        super.onBackPressed();
    }

    public boolean isImageShow() {
        return imageShow;
    }

    public void setImageShow(boolean imageShow) {
        this.imageShow = imageShow;
    }

    /**
     * Shows the image at url over the pages, on the whole screen. A tap or Back closes it.
     */
    public void showImage(String url) {
        imageShow = true;
        image_layout.setVisibility(View.VISIBLE);
        Glide.with(this)
                .load(url)
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .dontAnimate()
                .into(full_image);
    }

    @Click(R.id.image_layout)
    void hideImage() {
        imageShow = false;
        image_layout.setVisibility(View.GONE);
        full_image.setImageDrawable(null);
    }

    /**
     * Moves to the page of dish id. A dish that is not among the pages (for example one left out
     * of the favourites) gets a page at the end.
     */
    public void onSlide(int id) {
        int index = ids.indexOf(id);
        if (index < 0) {
            if (RealmManager.getInstance().getMenuItem(id) == null) return;
            ids.add(id);
            pagerAdapter.notifyDataSetChanged();
            index = ids.size() - 1;
        }
        product_pager.setCurrentItem(index, true);
    }

    /**
     * The page on screen, or null before the pager has shown one.
     */
    public FragmentProductInfo getCurrentFragmentProductInfo() {
        return pagerAdapter != null ? pagerAdapter.current : null;
    }

    class ProductPagerAdapter extends FragmentStatePagerAdapter {
        FragmentProductInfo current;

        ProductPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return ids.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return FragmentProductInfo_.builder().id(ids.get(position)).build();
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            current = (FragmentProductInfo) object;
        }
    }
}

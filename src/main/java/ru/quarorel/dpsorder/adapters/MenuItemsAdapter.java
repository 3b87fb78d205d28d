/*
 * Feeds a swipeable list with sticky headers, binding each menu item's name, labels, image, price,
 * favourite state and basket count, and letting the user add or remove the item through the shared
 * BasketModel1337 instance. Rows are inflated in generateView and filled on every rebind in
 * fillValues. Tapping the price either opens the main activity's options dialog or adds the
 * minimum order and shows a plus/minus counter. The counter stays open for three seconds after the
 * last tap: onContainerClick stamps a fresh token, and hideCounter collapses the counter only if
 * that token is still the latest, then rebinds so the row plays a slide-out animation. Headers
 * group rows by parent menu id, or merge into one header when the current category is the
 * favourites category.
 */
package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.quarorel.dpsorder.ActivityMain_;
import ru.quarorel.dpsorder.ActivityProductInfo_;
import ru.quarorel.dpsorder.BaseDPSOrderActivity;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategory1337;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.server.model.MenuLabel1337;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsProductWhere;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MenuItemsAdapter extends BaseSwipeAdapter implements StickyListHeadersAdapter {

    private Context mContext;
    private List<MenuCategoryItem1337> values = new ArrayList<MenuCategoryItem1337>();
    /**
     * Position whose plus/minus counter is open, or -1 for none. A price tap sets it and
     * hideCounter clears it. Because fillValues compares it with each bound position, at most one
     * row shows the counter.
     */
    private int addPricePosition = -1;
    /**
     * Position that should play the counter slide-out on its next bind. fillValues resets it to -1
     * after playing it once, so later rebinds do not replay the animation.
     */
    private int returnAnimationPosition = -1;
    /**
     * Token of the latest counter interaction. A delayed hide acts only when the token it captured
     * still equals this value.
     */
    private String mSearchID = "";

    public MenuItemsAdapter(Context context) {
        mContext = context;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.pizza_menu_items, null);
        // Every row uses the same swipe id. The right-edge drag pulls bottom_wrapper out beside
        // the row content.
        SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.bottom_wrapper));
        return v;
    }

    /**
     * Returns the index of the first item, in list order, whose parent menu equals the given id,
     * so the list can jump to that category. It returns 0 when nothing matches, including when the
     * id is null.
     */
    public int getScrollPosition(Integer parentMenu) {
        for (int i = 0; i < values.size(); i++) {
            MenuCategoryItem1337 item = values.get(i);
            if (item.getParentMenu() != null && item.getParentMenu().equals(parentMenu)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void fillValues(final int position, View convertView) {
        TextView name = (TextView) convertView.findViewById(R.id.pizzaName);
        TextView size = (TextView) convertView.findViewById(R.id.pizzaSize);
        TextView label = (TextView) convertView.findViewById(R.id.label);
        TextView label2 = (TextView) convertView.findViewById(R.id.label2);
        TextView in_count = (TextView) convertView.findViewById(R.id.in_count);
        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        TextView price = (TextView) convertView.findViewById(R.id.pizzaPrice);
        TextView description = (TextView) convertView.findViewById(R.id.description);
        LinearLayout price_conteiner = (LinearLayout) convertView.findViewById(R.id.price_conteiner);
        LinearLayout containerCountLayout = (LinearLayout) convertView.findViewById(R.id.countLayout);
        TextView into_busket = (TextView) convertView.findViewById(R.id.into_busket);
        LinearLayout info_la = (LinearLayout) convertView.findViewById(R.id.info_la);
        final ImageButton imageButtonLike = (ImageButton) convertView.findViewById(R.id.imageLike);
        final SwipeLayout swipe = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final ImageView fav_icon = (ImageView) convertView.findViewById(R.id.fav_icon);

        final Button plus = (Button) convertView.findViewById(R.id.plus);
        final Button minus = (Button) convertView.findViewById(R.id.minus);
        final TextView count = (TextView) convertView.findViewById(R.id.count);

        // True only for the row that hideCounter has just marked for the slide-out.
        boolean counterAfterRebind = false;
        if (returnAnimationPosition == position) {
            counterAfterRebind = true;
        }

        final MenuCategoryItem1337 item = (MenuCategoryItem1337) getItem(position);

        // Read again on every bind, so the count and the "piece" text show basket changes made on
        // other screens.
        final int basketCount = BasketModel1337.getInstance().getProductCount1337(item.getId(), null, false, null, null, null);

        count.setText(String.valueOf(basketCount));
        in_count.setText(mContext.getString(R.string.piece, basketCount));

        // Either the "into basket" prompt or the quantity is shown, never both.
        if(basketCount != 0) {
            into_busket.setVisibility(View.GONE);
            in_count.setVisibility(View.VISIBLE);
        } else {
            into_busket.setVisibility(View.VISIBLE);
            in_count.setVisibility(View.GONE);
        }

        // The open-counter row slides the counter in. The row whose counter just timed out slides
        // it out and clears the marker. Every other row hides the counter outright and shows the
        // price.
        if(addPricePosition == position) {
            containerCountLayout.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInUp).duration(150).playOn(containerCountLayout);
        } else if(counterAfterRebind){
            price_conteiner.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideOutDown).duration(150).playOn(containerCountLayout);
            returnAnimationPosition = -1;
        } else{
            containerCountLayout.setVisibility(View.GONE);
            price_conteiner.setVisibility(View.VISIBLE);
        }

        // A first label longer than 11 characters gets the drawable from Utils.getLabelDrawable. A
        // shorter one gets a mutated label_background tinted with its colour; mutate() keeps the
        // tint from spreading to other rows that share that drawable.
        if (!Utils.isEmpty(item.getLabels())) {
            MenuLabel1337 menuLabel = item.getLabels().get(0);
            if (menuLabel != null) {
                int firstLabelLength = menuLabel.text.length();

                if(firstLabelLength > 11) {
                    label.setBackground(Utils.getLabelDrawable(mContext, menuLabel.backgroundColor));
                } else {
                    label.setBackground(mContext.getResources().getDrawable(R.drawable.label_background).mutate());
                    ((GradientDrawable) label.getBackground()).setColor(Color.parseColor(menuLabel.backgroundColor));
                }

                label.setTextColor(Color.parseColor(menuLabel.textColor));
                label.setText(menuLabel.text);
                label.setVisibility(View.VISIBLE);
                if (item.getLabels().size() > 1) {
                    MenuLabel1337 menuLabel2 = item.getLabels().get(1);
                    if (menuLabel2 != null) {

                        // With two labels, for example "Hot" (3) and "New dish" (8), the total of
                        // 11 is over 9, so label2 takes getLabelDrawable. The first label keeps
                        // its earlier background because 3 is not over 8.
                        if((firstLabelLength + menuLabel2.text.length()) > 9) {
                            label2.setBackground(Utils.getLabelDrawable(mContext, menuLabel2.backgroundColor));

                            if(firstLabelLength > 8) {
                                label.setBackground(Utils.getLabelDrawable(mContext, menuLabel.backgroundColor));
                            }
                        } else {
                            label2.setBackground(mContext.getResources().getDrawable(R.drawable.label_background).mutate());
                            ((GradientDrawable) label2.getBackground()).setColor(Color.parseColor(menuLabel2.backgroundColor));
                        }

                        label2.setTextColor(Color.parseColor(menuLabel2.textColor));
                        label2.setText(menuLabel2.text);
                        label2.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With one label, the second is hidden but keeps its space.
                    label2.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            label.setVisibility(View.INVISIBLE);
            label2.setVisibility(View.INVISIBLE);
        }

        // If the basket holds less than the minimum order, the tap tops it up to the minimum;
        // otherwise it adds another minimum-order step. With minOrder 3: a basket of 1 gains 2 (to
        // 3), and a basket of 3 gains 3 (to 6). The count is then reread and the hide timer
        // restarts.
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int basketCount = BasketModel1337.getInstance().getProductCount1337(item.getId(), null, false, null, null, null);
                BasketProductModel basketProductModel = new BasketProductModel(item.getId());
                if(basketCount < item.getMinOrder()) {
                    basketProductModel.setCount(item.getMinOrder() - basketCount);
                } else {
                    basketProductModel.setCount(item.getMinOrder());
                }
                BasketModel1337.getInstance().addProduct1337(basketProductModel);
                count.setText(String.valueOf(BasketModel1337.getInstance().getProductCount1337(item.getId(), null, false, null, null, null)));
                plus(count, position);
            }
        });

        // BasketModel1337 decides how much is removed; the shown count is reread from it
        // afterwards.
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasketProductModel basketProductModel = new BasketProductModel(item.getId());
                BasketModel1337.getInstance().removeProduct1337(basketProductModel);
                count.setText(String.valueOf(BasketModel1337.getInstance().getProductCount1337(item.getId(), null, false, null, null, null)));
                minus(count, position);
            }
        });

        name.setText(item.getName());

        // Image source order: the item's own src, then its parent category's image, then a
        // transparent load that leaves the no_image placeholder showing.
        if (TextUtils.isEmpty(item.getSrc())) {

            String menuCategoryImage = RealmManager.getInstance().getMenuCategoryImage(item.getParentMenu());

            if (!TextUtils.isEmpty(menuCategoryImage)) {
                Glide.with(mContext).load("https://shop.example" + menuCategoryImage)
                        .placeholder(R.drawable.no_image).error(R.drawable.no_image).dontAnimate().into(image);
            } else {
                Glide.with(mContext).load(android.R.color.transparent)
                        .placeholder(R.drawable.no_image).error(R.drawable.no_image).dontAnimate().into(image);
            }
        } else {
            Glide.with(mContext).load("https://shop.example" + item.getSrc())
                    .placeholder(R.drawable.no_image).error(R.drawable.no_image).dontAnimate().into(image);
        }

        info_la.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The product screen receives the list position, not the item id.
                ActivityProductInfo_.intent(mContext).position(position).start();
            }
        });
        // Items with ingredients, cooking options or more than one option go to the main
        // activity's dialog, so the context must be an ActivityMain_. Other items get the minimum
        // order added if absent from the basket. The row is then marked as the open-counter row,
        // everything is rebound, the swipe closes and the hide timer starts.
        price_conteiner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BasketProductModel basketProductModel = new BasketProductModel(item.getId());
                final int basketCount = BasketModel1337.getInstance().getProductCount1337(basketProductModel);

                // Because && binds tighter than ||, each null check guards only its own size
                // check; getOptions() must not return null here.
                if (item.getIngredients() != null && item.getIngredients().size() != 0
                        || item.getCookingOptions() != null && item.getCookingOptions().size() != 0
                        || item.getOptions().size() > 1) {
                    // The dialog count is the shortfall to the minimum order, or the minimum
                    // itself once it is met. With minOrder 2: a basket of 0 gives 2, and a basket
                    // of 2 gives delta 0, so it also opens with 2.
                    int countDelta = item.getMinOrder() - basketCount;
                    if(countDelta > 0) {
                        ((ActivityMain_) mContext).onDialogOpen(item.getId(), countDelta);
                    } else {
                        ((ActivityMain_) mContext).onDialogOpen(item.getId(), item.getMinOrder());
                    }

                } else {
                    if (basketCount == 0) {
                        int minOrder = item.getMinOrder();
                        basketProductModel.setCount(minOrder);
                        BasketModel1337.getInstance().addProduct1337(basketProductModel);
                        count.setText(String.valueOf(minOrder));
                    }
                    // Rebinding every row moves the counter here; a previously open row drops to
                    // the plain branch without a slide-out.
                    addPricePosition = position;
                    notifyDataSetChanged();
                    swipe.close(true);
                    onContainerClick(position);
                }
            }
        });
        // After the favourite flag changes, if the shown category is the favourites category, the
        // whole menu reloads and nothing else here runs. Otherwise only this row's icons update
        // and any swiped rows close.
        imageButtonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.setIsFavorite(item.getId());
                if (Settings.category != null) {
                    MenuCategory1337 menuCategory1337 = RealmManager.getInstance().getMenuCategory1337(Settings.category.getId());
                    if (menuCategory1337 != null) {
                        if (menuCategory1337.getFavorites() != null) {
                            if (menuCategory1337.getFavorites()) {
                                ((ActivityMain_) mContext).reloadMenu();
                                return;
                            }
                        }
                    }
                }
                if (Settings.getIsFavorite(item.getId())) {
                    fav_icon.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.Tada).duration(300).playOn(fav_icon);
                    imageButtonLike.setImageResource(R.drawable.ic_fav_pressed);
                } else {
                    fav_icon.setVisibility(View.GONE);
                    imageButtonLike.setImageResource(R.drawable.ic_fav_normal);
                }
                closeAllItems();
            }
        });
        // Sets the initial icon state on bind, without the animation used on tap.
        if (Settings.getIsFavorite(item.getId())) {
            fav_icon.setVisibility(View.VISIBLE);
            imageButtonLike.setImageResource(R.drawable.ic_fav_pressed);
        } else {
            fav_icon.setVisibility(View.GONE);
            imageButtonLike.setImageResource(R.drawable.ic_fav_normal);
        }

        size.setText(item.getSizeName());

        description.setText(item.getDescription());

        // A null price leaves the price text unchanged.
        Double appliedPrice = item.getPrice();

        if (appliedPrice != null) {
            price.setText(Utils.doubleToFormattedString(appliedPrice));
        }

        ((BaseDPSOrderActivity) mContext).trackProductView(item.getProduct(), AnalyticsProductWhere.GLOBAL_MENU, position);
    }

    /**
     * plus and minus differ only in slide direction; both restart the hide timer for this
     * position.
     */
    private void plus(TextView count, int position) {
        onContainerClick(position);
        YoYo.with(Techniques.SlideInDown).duration(200).playOn(count);
    }

    private void minus(TextView count, int position) {
        onContainerClick(position);
        YoYo.with(Techniques.SlideInUp).duration(200).playOn(count);
    }

    /**
     * Each call stores a new random UUID in mSearchID, which makes any earlier pending hide a
     * no-op. Example: taps at 0 s and 2 s; the first runnable fires at 3 s, sees a stale id and
     * returns; the second fires at 5 s and hides the counter. The Handler binds to the calling
     * thread's looper, here the UI thread of the click listeners.
     */
    private void onContainerClick(final int position) {
        final String id = mSearchID = String.valueOf(UUID.randomUUID());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideCounter(id, position);
            }
        }, 3000);
    }

    /**
     * Clears the open counter and marks the position for the slide-out, which fillValues plays on
     * the rebind triggered here.
     */
    private void hideCounter(String id, int position) {
        if (!id.equals(mSearchID)) return;
        addPricePosition = -1;
        returnAnimationPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null.
        if (position < values.size()) {
            return values.get(position);
        } else return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items are added before a row.
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * Both add methods append without checking for duplicates and rebind the whole list.
     */
    public void add(MenuCategoryItem1337 item) {
        values.add(item);
        notifyDataSetChanged();
    }

    public void addAll(List<MenuCategoryItem1337> objects) {
        values.addAll(objects);
        notifyDataSetChanged();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // Header views are recycled through a holder kept in the view's tag.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.title, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // In favourites mode every header shows the favourites category name. Otherwise it shows
        // the row's parent category name. If the category is missing, the app name is shown.
        if (Settings.category != null && Settings.category.getFavorites() != null && Settings.category.getFavorites()) {
            MenuCategory1337 favoriteMenuCategory = RealmManager.getInstance().getFavoriteMenuCategory();
            if (favoriteMenuCategory != null) {
                holder.text.setText(favoriteMenuCategory.getName());
            } else {
                holder.text.setText(R.string.app_name);
            }
        } else {
            MenuCategory1337 menuCategory1337 = RealmManager.getInstance().getMenuCategory1337(values.get(position).getParentMenu());
            if (menuCategory1337 != null) {
                holder.text.setText(menuCategory1337.getName());
            } else {
                holder.text.setText(R.string.app_name);
            }
        }

        // The header is partly transparent, so rows scrolling beneath it stay visible.
        convertView.setAlpha(0.75F);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with the same id share one sticky header: all rows share header 0 in favourites
        // mode, and otherwise rows are grouped by parent menu id.
        if (Settings.category != null && Settings.category.getFavorites() != null && Settings.category.getFavorites()) {
            return 0;
        }
        return values.get(position).getParentMenu();
    }

    private class HeaderViewHolder {
        TextView text;
    }
}

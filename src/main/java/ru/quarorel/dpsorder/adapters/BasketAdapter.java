/*
 * Shows the basket's product lines in a list and lets the user change them in place. Rows are read
 * straight from BasketModel1337.getInstance(), not from the adapter's own storage. Each row is
 * filled from RealmManager lookups of its menu item, cooking option, item option and ingredients.
 * Plus, minus, ingredient removal and swipe removal change the basket, and notifyDataSetChanged
 * then re-sorts and re-prices it and updates the activity. Tapping a line's quantity-price block
 * opens a count panel on that row: addPricePosition marks the row, and a three-second timer
 * guarded by the mSearchID token closes the panel again.
 */
package ru.quarorel.dpsorder.adapters;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SwipeLayout;

import java.util.UUID;

import ru.quarorel.dpsorder.ActivityBasket;
import ru.quarorel.dpsorder.ActivityBasket_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.model.BasketProductIngredientModel;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.server.model.MenuItemCookingOption1337;
import ru.quarorel.dpsorder.server.model.MenuItemIngredient1337;
import ru.quarorel.dpsorder.server.model.MenuItemOptions1337;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsProductWhere;

public class BasketAdapter extends ArrayAdapter<BasketProductModel> {

    /**
     * Created once from the adapter's context and reused for every row inflated in getView.
     */
    private final LayoutInflater mInflater;

    public BasketAdapter(@NonNull Context context) {
        // No list and no layout resource are passed, because getView inflates its own layout and
        // getItem and getCount are overridden; items added through ArrayAdapter's own add methods
        // would not be shown.
        super(context, 0);
        mInflater = LayoutInflater.from(getContext());
    }

    /**
     * Holds the views found in one inflated basket_item row, stored as the row's tag, so a
     * recycled row skips the findViewById calls.
     */
    static class ViewHolder {
        View rowView;
        SwipeLayout swipeLayout;
        LinearLayout bottomWrapper;
        ImageButton removeItem;
        LinearLayout countLayoutIngridients;
        LinearLayout quantityPrice;
        LinearLayout addIngridients;
        LinearLayout additionalInfoHolder;
        TextView plus;
        TextView minus;
        TextView count;
        TextView variants_text;
        TextView pizzaName;
        TextView pizzaPrice;
        TextView pizzaSize;
        ImageView image;
        View action_holder;
    }

    /**
     * Position of the single row whose count panel is open, or -1 when no row has it open. getView
     * shows the panel only on that row and hides that row's quantity-price block; hideCounter
     * resets the value to -1.
     */
    private int addPricePosition = -1;
    /**
     * Token of the latest scheduled counter hide. onContainerClick replaces it with a fresh random
     * UUID, and hideCounter acts only when handed the current value. Example: a plus tap at 0 s
     * and another at 2 s schedule hides at 3 s and 5 s; the 3 s one carries the old token and
     * returns, so the panel closes at 5 s.
     */
    private String mSearchID = "";

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated without a parent and its views are cached in a holder, while a
        // recycled row reuses the holder from its tag; visibilities below are therefore set
        // explicitly both ways so that nothing carries over from the previous item.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.basket_item, null, false);
            holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe);
            holder.bottomWrapper = (LinearLayout) convertView.findViewById(R.id.bottom_wrapper);
            holder.removeItem = (ImageButton) convertView.findViewById(R.id.remove);
            holder.countLayoutIngridients = (LinearLayout)convertView.findViewById(R.id.countLayoutIngridients);
            holder.quantityPrice = (LinearLayout) convertView.findViewById(R.id.quantityPrice);
            holder.addIngridients = (LinearLayout) convertView.findViewById(R.id.addIngridients);
            holder.additionalInfoHolder = (LinearLayout) convertView.findViewById(R.id.additional_info_holder);
            holder.plus = (TextView) convertView.findViewById(R.id.plus);
            holder.minus = (TextView) convertView.findViewById(R.id.minus);
            holder.count = (TextView) convertView.findViewById(R.id.count);
            holder.variants_text = (TextView) convertView.findViewById(R.id.variants_text);
            holder.pizzaName = (TextView) convertView.findViewById(R.id.pizzaName);
            holder.pizzaPrice = (TextView) convertView.findViewById(R.id.pizzaPrice);
            holder.pizzaSize = (TextView) convertView.findViewById(R.id.pizzaSize);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.action_holder = convertView.findViewById(R.id.action_holder);
            holder.rowView = convertView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Sets up the swipe so that dragging from the right edge pulls out bottomWrapper.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.bottomWrapper);

        // The slide-in plays on every bind of the open row, so each notifyDataSetChanged replays
        // it.
        if(addPricePosition == position ){
            holder.countLayoutIngridients.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInUp)
                    .duration(300)
                    .playOn(holder.countLayoutIngridients);
        } else {
            holder.countLayoutIngridients.setVisibility(View.GONE);
        }

        // getItem reads from the basket model, so position indexes its product list as it stands
        // after the last sort.
        final BasketProductModel item = getItem(position);
        if (item != null) {

            // достаем продукт
            MenuCategoryItem1337 product = RealmManager.getInstance().getMenuItem(item.getMenuItemId());
            if (product != null) {

                // имя
                holder.pizzaName.setText(product.getName());

                // картинка
                if (!TextUtils.isEmpty(product.getSrc())) {
                    // On medium- and high-density screens the image is loaded downscaled to
                    // 100x100 pixels; on any other density no size override is given. The src path
                    // is appended to a fixed base URL.
                    int deviceDensity = getContext().getResources().getDisplayMetrics().densityDpi;
                    if (deviceDensity == DisplayMetrics.DENSITY_MEDIUM || deviceDensity == DisplayMetrics.DENSITY_HIGH) {
                        Glide.with(getContext())
                                .load("https://menu.example" + product.getSrc())
                                .override(100, 100)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .dontAnimate()
                                .into(holder.image);
                    } else {
                        Glide.with(getContext())
                                .load("https://menu.example" + product.getSrc())
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .dontAnimate()
                                .into(holder.image);
                    }
                } else {
                    // A product without its own image falls back to the image of its parent menu
                    // category. When that is empty too, a transparent color is loaded, which also
                    // replaces any picture a recycled row still shows.
                    String categoryImageSrc1337 = RealmManager.getInstance().getMenuCategoryImage(product.getParentMenu());
                    if (TextUtils.isEmpty(categoryImageSrc1337)) {
                        Glide.with(getContext())
                                .load(android.R.color.transparent)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .dontAnimate()
                                .into(holder.image);
                    } else {
                        Glide.with(getContext())
                                .load("https://menu.example" + categoryImageSrc1337)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .dontAnimate()
                                .into(holder.image);
                    }
                }
            }

            //  оформление
            if (item.getCookingOptionId() != null) {
                MenuItemCookingOption1337 menuItemCookingOption1337 = RealmManager.getInstance().getMenuItemCookingOption(item.getCookingOptionId());
                if (menuItemCookingOption1337 != null) {
                    // The cooking option name is wrapped by the brackets string resource; the
                    // label hides when the item has no cooking option id or the id is not found.
                    holder.variants_text.setText(getContext().getString(R.string.brackets, menuItemCookingOption1337.getName()));
                    holder.variants_text.setVisibility(View.VISIBLE);
                } else {
                    holder.variants_text.setVisibility(View.GONE);
                }
            } else {
                holder.variants_text.setVisibility(View.GONE);
            }

            // удаляем с корзины
            holder.removeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivityBasket_) getContext()).removeItem(position);
                }
            });

            // достаем опции
            MenuItemOptions1337 option = RealmManager.getInstance().getMenuItemOption(item.getMenuItemOptionId());
            // Price, count, listeners, ingredients and extra info are bound only when the item's
            // option is found.
            if (option != null) {

                // отображение цены
                final String txt = Utils.doubleToFormattedString(item.getPrice());
                // Shows count and price through count_price_format, using the price stored on the
                // basket line as formatted by Utils.doubleToFormattedString.
                holder.pizzaPrice.setText(getContext().getString(R.string.count_price_format, item.getCount(), txt));
                // The quantity-price block hides on the row whose count panel is open, where the
                // panel takes its place.
                holder.quantityPrice.setVisibility(addPricePosition == position ? View.GONE : View.VISIBLE);

                // отображение количества
                holder.count.setText(String.valueOf(item.getCount()));
                final ViewHolder finalHolder = holder;
                holder.plus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityBasket) getContext()).trackAddToCart(item.getProduct(), AnalyticsProductWhere.CART_MENU);

                        // One more unit is added as a copy of this line with count 1 passed to
                        // addProduct1337. The label is then re-read from item, and plus restarts
                        // the hide timer.
                        BasketProductModel bastProdplus = new BasketProductModel(item);
                        bastProdplus.setCount(1);
                        BasketModel1337.getInstance().addProduct1337(bastProdplus);
                        finalHolder.count.setText(String.valueOf(item.getCount()));
                        plus(finalHolder, finalHolder.count);
                    }
                });

                holder.minus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityBasket) getContext()).trackRemoveFromCart(item.getProduct(), AnalyticsProductWhere.CART_MENU);
                        // At or below the product's minimum order the line cannot lose a single
                        // unit, so it is removed fully. Example: with a minimum order of 2, a
                        // count of 3 drops one unit, while a count of 2 removes the whole line. If
                        // the menu item is not found, nothing is removed.
                        int productcount = BasketModel1337.getInstance().getProductCount1337(item);
                        MenuCategoryItem1337 product = RealmManager.getInstance().getMenuItem(item.getMenuItemId());
                        if (product != null) {
                            if (productcount > product.getMinOrder()) {
                                BasketModel1337.getInstance().removeProduct1337(item);
                            } else {
                                BasketModel1337.getInstance().removeProductFully1337(item);
                            }
                        }
                        // The count is read again from the model after the change, not from item.
                        productcount = BasketModel1337.getInstance().getProductCount1337(item);
                        finalHolder.count.setText(String.valueOf(productcount));
                        // At zero the line is gone: the list is told at once, before its next
                        // layout, and the counter hides. Passing the current token makes the
                        // check in hideCounter pass.
                        if (productcount == 0) {
                            notifyDataSetChanged();
                            hideCounter(finalHolder, mSearchID);
                        } else {
                            minus(finalHolder, finalHolder.count);
                        }
                    }
                });

                // ингридиенты
                if (!Utils.isEmpty(item.getIngredientsIds())) {

                    // Cleared first because the holder may be recycled; without this, ingredient
                    // views from earlier binds would pile up.
                    holder.addIngridients.removeAllViews();

                    // One row is added per ingredient found in Realm; ids with no matching
                    // ingredient add no row.
                    for (final BasketProductIngredientModel bpim : item.getIngredientsIds()) {

                        final MenuItemIngredient1337 menuItemIngredient1337 = RealmManager.getInstance().getMenuItemIngredient(bpim.getId());

                        if (menuItemIngredient1337 != null) {

                            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_addingredients, null, false);
                            ImageButton ingr_remove = (ImageButton) view.findViewById(R.id.ingr_remove);
                            TextView ingr_prise = (TextView) view.findViewById(R.id.ingr_prise);
                            TextView ingredientText = (TextView) view.findViewById(R.id.ingredient_text);
                            // Shows the price stored on the basket ingredient, not a price taken
                            // from the menu ingredient.
                            ingr_prise.setText(Utils.doubleToFormattedString(bpim.getPrice()));
                            ingredientText.setText(menuItemIngredient1337.getName());

                            ingr_remove.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Removes this ingredient id from this line, and
                                    // notifyDataSetChanged then re-prices the basket and redraws
                                    // the list.
                                    BasketModel1337.getInstance().removeIngredient(item, bpim.getId());
                                    notifyDataSetChanged();
                                }
                            });
                            holder.addIngridients.addView(view);
                        }
                    }
                    holder.addIngridients.setVisibility(View.VISIBLE);
                } else {
                    holder.addIngridients.setVisibility(View.GONE);
                }

                //блюдо по акции или нет
                holder.action_holder.setVisibility(item.isPromotion() ? View.VISIBLE : View.GONE);

                holder.quantityPrice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Promotion lines never open the count panel. For other lines the block
                        // slides out first, and the row becomes the open one only when that
                        // animation ends.
                        if(!item.isPromotion()) {
                            YoYo.with(Techniques.SlideOutDown)
                                    .duration(200)
                                    .withListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // Setting the position before notifyDataSetChanged
                                            // makes the rebind show the panel on this row. The 1
                                            // ms FlipInX returns the slid-out view to its normal
                                            // place, and onContainerClick starts the hide timer.
                                            addPricePosition = position;
                                            notifyDataSetChanged();
                                            YoYo.with(Techniques.FlipInX).duration(1).playOn(v);
                                            onContainerClick(finalHolder);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    })
                                    .playOn(v);
                        }
                    }
                });

                //вес блюда или описание
                holder.pizzaSize.setText(option.getDescription());
                // The description line shows when there is a description or a cooking option, and
                // never on promotion lines.
                if (((!TextUtils.isEmpty(option.getDescription())) || (item.getCookingOptionId() != null)) && !item.isPromotion()) {
                    holder.additionalInfoHolder.setVisibility(View.VISIBLE);
                } else {
                    holder.additionalInfoHolder.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    /**
     * plus and minus differ only in the direction of the slide played on the count label; both
     * restart the hide timer first.
     */
    private void plus(ViewHolder holder, TextView count) {
        onContainerClick(holder);
        YoYo.with(Techniques.SlideInRight)
                .duration(200)
                .playOn(count);
    }

    private void minus(ViewHolder holder, TextView count) {
        onContainerClick(holder);
        YoYo.with(Techniques.SlideInLeft)
                .duration(200)
                .playOn(count);
    }

    /**
     * Each call issues a new token and schedules hideCounter with it three seconds later, so any
     * pending call becomes a no-op. The Handler binds to the calling thread's looper, which is the
     * UI thread that runs the click listeners.
     */
    private void onContainerClick(final ViewHolder holder ){
        mSearchID = String.valueOf(UUID.randomUUID());
        final String searchID = mSearchID;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                hideCounter(holder, searchID);
            }
        }, 3000);
    }

    private void hideCounter(final ViewHolder holder, String searchID){
        // A token other than the current mSearchID means a newer onContainerClick has replaced
        // this timer, so nothing happens.
        if(!searchID.equals(mSearchID))
            return;
        // The panel slides out. When the animation ends, no row is open, the list is redrawn, the
        // panel view is reset by the 1 ms FlipInX, and the quantity-price block slides back in.
        YoYo.with(Techniques.SlideOutDown)
                .duration(200)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        addPricePosition = -1;
                        notifyDataSetChanged();
                        YoYo.with(Techniques.FlipInX).duration(1).playOn(holder.countLayoutIngridients);
                        YoYo.with(Techniques.SlideInUp).duration(300).playOn(holder.quantityPrice);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(holder.countLayoutIngridients);
    }

    @Nullable
    @Override
    public BasketProductModel getItem(int position) {
        // getCount reads the same model list, so position and count always match the basket model
        // rather than ArrayAdapter storage.
        return BasketModel1337.getInstance().getProducts1337().get(position);
    }

    @Override
    public int getCount() {
        return BasketModel1337.getInstance().getProducts1337().size();
    }

    @Override
    public void notifyDataSetChanged() {
        // super runs first, and the list rebuilds its rows on its next layout pass, after the
        // basket below has been re-sorted and re-priced. All basket and activity updates are
        // skipped when the context is not an ActivityBasket.
        super.notifyDataSetChanged();
        if (getContext() instanceof ActivityBasket) {
            BasketModel1337.getInstance().setSumDiscount(null);
            // сбрасываем блюдо с фикс прайсом
            BasketModel1337.getInstance().clearFixPriceDish();
            // Сортируем список
            BasketModel1337.getInstance().sortProducts();
            // и переоцениваем
            BasketModel1337.getInstance().refreshProductsPrices();
            // отображаем кнопку "продолжить", если корзина не пуста
            ActivityBasket activityBasket = (ActivityBasket) getContext();
            activityBasket.showButtonContinue(getCount() != 0);
            activityBasket.checkClearBasketIconNecessity();
        }
    }
}

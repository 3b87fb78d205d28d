/*
 * Lets the user configure one menu item before it goes into the basket: size, cooking option,
 * extra ingredients and quantity. After the views are bound, initFragment loads the item and its
 * related records from RealmManager by the id argument and inflates a row into a container for
 * each record. Every row listener changes the shared BasketProductModel and then refreshes labels,
 * mostly through onCalculate. Size and cooking rows are kept in lists so that a selection handler
 * can restyle all of them like a radio group. Confirming gives the model to BasketModel1337 and
 * tells the host activity to refresh.
 */
package ru.quarorel.dpsorder.dialogs;

import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityBasket;
import ru.quarorel.dpsorder.ActivityBasket_;
import ru.quarorel.dpsorder.ActivityMain;
import ru.quarorel.dpsorder.ActivityMain_;
import ru.quarorel.dpsorder.ActivityProductInfo;
import ru.quarorel.dpsorder.ActivityProductInfo_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategory1337;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.server.model.MenuItemCookingOption1337;
import ru.quarorel.dpsorder.server.model.MenuItemIngredient1337;
import ru.quarorel.dpsorder.server.model.MenuItemOptions1337;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EFragment(R.layout.dialog_add_ingredients)
public class DialogAddIngredients extends BaseDPSOrderDialog {

    /**
     * Menu item id, used both to build the model and for every RealmManager lookup in
     * initFragment.
     */
    @FragmentArg
    int id;
    /**
     * Starting quantity, applied to the model through add() during initFragment.
     */
    @FragmentArg
    int productCount = 1;

    @ViewById
    ListView list;
    @ViewById
    Button into_busket;
    @ViewById
    TextView count, title_pizza;
    @ViewById
    LinearLayout ingredients_btn, ingredients_layout, divider_size,
            variants_btn, variants_layout, ingredients_list_layout, variants_list_layout, sizes_layout;
    @ViewById
    Button minus, plus;
    @ViewById
    ImageView image_list_ingredients, image_list_variants;
    @ViewById
    FrameLayout counter_layout;
    @ViewById
    TextView parent_name_text, weight_text;
    @ViewById
    TextView pizzaPrice;
    @ViewById
    ScrollView scrollView;

    /**
     * The selection being built; created in initFragment, changed by every row listener and by
     * plus/minus, and passed to the basket on confirm.
     */
    BasketProductModel basketProductModel;
    /**
     * Cooking option rows, each tagged with its MenuItemCookingOption1337 so that
     * onVariantSelected can compare ids.
     */
    ArrayList<View> viewsVariants = new ArrayList<>();
    /**
     * Size rows, each tagged with its MenuItemOptions1337 and read back by onOptionSelected.
     */
    ArrayList<View> views = new ArrayList<>();

    @AfterViews
    void initFragment() {
        basketProductModel = new BasketProductModel(id);
        MenuCategoryItem1337 menuItem = RealmManager.getInstance().getMenuItem(id);
        // With no item found the method stops here, so the count, option sections and price keep
        // the layout's defaults.
        if (menuItem == null) {
            return;
        }
        add(productCount);

        MenuCategory1337 menuCategory1337 = RealmManager.getInstance().getMenuCategory1337(menuItem.getParentMenu());
        if (menuCategory1337 != null) {
            parent_name_text.setText(menuCategory1337.getName());
        }
        title_pizza.setText(menuItem.getName());
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        // Medium and high density screens allow the title three lines; all others allow two.
        if(densityDpi == DisplayMetrics.DENSITY_MEDIUM || densityDpi == DisplayMetrics.DENSITY_HIGH) {
            title_pizza.setMaxLines(3);
        } else {
            title_pizza.setMaxLines(2);
        }

        List<MenuItemOptions1337> menuItemOptions1337s = RealmManager.getInstance().getMenuItemOptionsByDish(id);
        // The size section needs at least two options, since a single option leaves nothing to
        // choose.
        if(menuItemOptions1337s != null && menuItemOptions1337s.size() > 1) {
            addSizeOption(menuItemOptions1337s);
            sizes_layout.setVisibility(View.VISIBLE);
        } else {
            sizes_layout.setVisibility(View.GONE);
        }
        List<MenuItemCookingOption1337> menuItemCookingOptionsByDish = RealmManager.getInstance().getMenuItemCookingOptionsByDish(id);
        if (!Utils.isEmpty(menuItemCookingOptionsByDish)) {
            for (MenuItemCookingOption1337 cookingOption : menuItemCookingOptionsByDish) {
                // An option flagged main becomes the model's cooking option; if several are
                // flagged, the last one in the list wins.
                if(cookingOption.getMain() != null && cookingOption.getMain()){
                    basketProductModel.setCookingOptionId(cookingOption.getId());
                }
                addCookingOption(cookingOption);
                variants_layout.setVisibility(View.VISIBLE);
            }
            // On screens denser than high, the cooking list is toggled once, so its starting state
            // is the opposite of the layout's.
            if(getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) {
                clickByVariants();
            }
        } else {
            variants_layout.setVisibility(View.GONE);
        }
        List<MenuItemIngredient1337> menuItemIngredients = RealmManager.getInstance().getMenuItemIngredientsByDish(id);
        if (!Utils.isEmpty(menuItemIngredients)) {
            for (MenuItemIngredient1337 menuItemIngredient : menuItemIngredients) {
                addIngredient(menuItemIngredient);
                ingredients_layout.setVisibility(View.VISIBLE);
                ingredients_list_layout.setVisibility(View.GONE);
                image_list_ingredients.setImageResource(R.drawable.ic_down);
            }
            // The loop above has just collapsed the list, so on screens denser than high this call
            // expands it and scrolls it into view.
            if(getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) {
                clickByIngredients();
            }
        } else {
            ingredients_layout.setVisibility(View.GONE);
        }
        setOptionPrice();
        String description = menuItem.getDescription();
        // A null description becomes empty, so the weight line shows only the calorie part when
        // there is one. This call replaces any text that addSizeOption wrote earlier.
        onTextSizeSet(description == null ? "" : description);
        // Sets the button total from the starting count and selections.
        onCalculate();
    }


    @Click(R.id.ingredients_btn)
    void clickByIngredients() {
        // Each click flips the ingredient list between shown and hidden and swaps the arrow icon
        // to match.
        if (ingredients_list_layout.getVisibility() == View.GONE) {
            ingredients_list_layout.setVisibility(View.VISIBLE);
            image_list_ingredients.setImageResource(R.drawable.ic_up);
            // The scroll is posted so it runs after the newly shown list has been laid out, moving
            // the view down by the header's height.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollBy(0, ingredients_btn.getHeight());
                }
            });
        } else {
            ingredients_list_layout.setVisibility(View.GONE);
            image_list_ingredients.setImageResource(R.drawable.ic_down);
        }
    }

    @Click(R.id.variants_btn)
    void clickByVariants() {
        if (variants_list_layout.getVisibility() == View.GONE) {
            variants_list_layout.setVisibility(View.VISIBLE);
            image_list_variants.setImageResource(R.drawable.ic_up);
        } else {
            variants_list_layout.setVisibility(View.GONE);
            image_list_variants.setImageResource(R.drawable.ic_down);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.DIALOG_PRODUCT_INFO);
    }

    @Click
    void close_btn() {
        dismiss();
    }

    @Click(R.id.into_busket)
    void clickIntoBasket() {
        // The configured model is handed to the basket, then whichever host activity is showing is
        // told to refresh before the dialog closes.
        BasketModel1337.getInstance().addProduct1337(basketProductModel);
        if (getActivity() instanceof ActivityBasket) {
            ((ActivityBasket_) getActivity()).notifyChanged();
        }
        if (getActivity() instanceof ActivityMain) {
            ((ActivityMain_) getActivity()).refresh();
        }
        if (getActivity() instanceof ActivityProductInfo) {
            ((ActivityProductInfo_) getActivity()).getCurrentFragmentProductInfo().onResume();
        }
        dismiss();
    }

    /**
     * Button total is the unit price with ingredients times the count: 450.0 with a count of 2
     * shows 900.0. A null price leaves the previous label as it is.
     */
    void onCalculate() {
        Double priceWithIngredients = basketProductModel.getPriceWithIngredients();
        if(priceWithIngredients != null) {
            into_busket.setText(getString(R.string.into_basket_dialog_sum, Utils.doubleToFormattedString(priceWithIngredients * basketProductModel.getCount())));
        }
        setOptionPrice();
    }

    /**
     * Builds one ingredient row with its price visible. Clicking either the row or its radio
     * button toggles the ingredient in the model.
     */
    void addIngredient(final MenuItemIngredient1337 item) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_add_ingridients, null, false);
        final Variants holder = new Variants();
        holder.radioButton = (RadioButton) view.findViewById(R.id.radio_button);
        holder.priceLayout = view.findViewById(R.id.price_layout);
        holder.price = (TextView) view.findViewById(R.id.price);
        holder.rub = (TextView) view.findViewById(R.id.rub);
        holder.priceLayout.setVisibility(View.VISIBLE);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whether the ingredient is selected is read from the model, not from the radio
                // button, so the row always follows the model.
                final boolean selected = basketProductModel.getIngredient(item.getId()) != null;
                if (selected) {
                    basketProductModel.removeIngredientId(item.getId());
                } else {
                    basketProductModel.addIngredientId(item.getId());
                }
                // A newly added ingredient turns bold in the highlight colour; a removed one goes
                // back to light in the normal colour.
                holder.radioButton.setChecked(!selected);
                holder.radioButton.setTextColor(getResources().getColor(selected ? R.color.dialog_add_ingredients_normal : R.color.dialog_add_ingredients_highlight));
                // The font lookup needs a context, so it is skipped while the fragment is
                // detached.
                if (getActivity() != null) {
                    holder.radioButton.setTypeface(Utils.getFont(getActivity(), selected ? R.font.roboto_light : R.font.roboto_bold));
                }
                onCalculate();
            }
        };
        holder.radioButton.setText(item.getName());
        holder.price.setText(Utils.doubleToFormattedString(item.getPrice()));
        view.setOnClickListener(clickListener);
        holder.radioButton.setOnClickListener(clickListener);

        ingredients_list_layout.addView(view);
    }

    /**
     * Builds one cooking option row, first checked and styled from its main flag. A click stores
     * the option in the model and restyles every cooking row through onVariantSelected.
     */
    void addCookingOption(final MenuItemCookingOption1337 item) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_add_ingridients, null, false);
        final Variants holder = new Variants();
        holder.radioButton = (RadioButton) view.findViewById(R.id.radio_button);
        holder.priceLayout = view.findViewById(R.id.price_layout);
        holder.price = (TextView) view.findViewById(R.id.price);
        holder.rub = (TextView) view.findViewById(R.id.rub);

        holder.radioButton.setText(item.getName());
        final boolean selected = item.getMain() != null && item.getMain();
        holder.radioButton.setChecked(selected);
        if (getActivity() != null) {
            holder.radioButton.setTypeface(Utils.getFont(getActivity(), selected ? R.font.roboto_bold : R.font.roboto_light));
        }
        holder.radioButton.setTextColor(getResources().getColor(selected ? R.color.dialog_add_ingredients_highlight : R.color.dialog_add_ingredients_normal));
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                basketProductModel.setCookingOptionId(item.getId());
                holder.radioButton.setChecked(true);
                onVariantSelected(item.getId());
            }
        };
        view.setOnClickListener(clickListener);
        holder.radioButton.setOnClickListener(clickListener);
        // The tag lets onVariantSelected find which option a row stands for.
        view.setTag(item);
        viewsVariants.add(view);

        variants_list_layout.addView(view);

    }

    /**
     * Weight line is the given text alone when the model has no calorie value. Otherwise it is the
     * text, " /", the calorie and the calorie unit: "Cheese" with "250" gives "Cheese /250"
     * followed by the unit; empty text gives just the calorie and unit.
     */
    void onTextSizeSet(String text) {
        StringBuilder result = new StringBuilder();
        if (TextUtils.isEmpty(basketProductModel.getCalorie())) {
            result.append(text);
        } else {
            if(!TextUtils.isEmpty(text)) {
                result.append(text);
                result.append(" /");
            }
            result.append(basketProductModel.getCalorie());
            result.append(getString(R.string.calorie));
        }
        weight_text.setText(result.toString());
    }

    /**
     * Adds a row for each size option and shows the divider once a row exists. Each loop pass
     * writes the option's description into the weight line, and later steps overwrite it.
     */
    void addSizeOption(List<MenuItemOptions1337> list) {
        for (final MenuItemOptions1337 option : list) {
            divider_size.setVisibility(View.VISIBLE);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_add_ingridients, null, false);
            Variants holder = new Variants();
            holder.radioButton = (RadioButton) view.findViewById(R.id.radio_button);
            holder.priceLayout = view.findViewById(R.id.price_layout);
            holder.price = (TextView) view.findViewById(R.id.price);
            holder.rub = (TextView) view.findViewById(R.id.rub);
            String text = option.getDescription() != null ? option.getDescription() : "";
            onTextSizeSet(text);
            holder.radioButton.setText(text);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing a size stores it in the model, recomputes the prices, then restyles
                    // all size rows.
                    basketProductModel.setMenuItemOptionId(option.getId());
                    onCalculate();
                    onOptionSelected(option.getId());
                }
            };
            holder.radioButton.setOnClickListener(clickListener);
            view.setOnClickListener(clickListener);
            view.setTag(option);
            views.add(view);

            sizes_layout.addView(view);
        }
        // Checks the row whose id matches the model's current option id; if no row matches, none
        // is checked.
        onOptionSelected(basketProductModel.getMenuItemOptionId());
    }

    /**
     * Works like a radio group over the size rows: only the row whose tagged id equals
     * selectedOptionId is checked, bold and highlighted, and all other rows are reset.
     */
    void onOptionSelected(Integer selectedOptionId) {
        for (View view : views) {
            Variants viewHolder = new Variants();
            // Sub-views are looked up again on every call because the rows keep no holder.
            viewHolder.radioButton = (RadioButton) view.findViewById(R.id.radio_button);
            viewHolder.priceLayout = view.findViewById(R.id.price_layout);
            viewHolder.price = (TextView) view.findViewById(R.id.price);
            viewHolder.rub = (TextView) view.findViewById(R.id.rub);
            Object tag = view.getTag();
            final boolean selected = selectedOptionId.intValue() == ((MenuItemOptions1337) tag).getId();
            if(selected) {
                // For the selected row, the weight line is rebuilt from the item's own description
                // together with the model's current calorie value.
                MenuCategoryItem1337 menuItem = RealmManager.getInstance().getMenuItem(basketProductModel.getMenuItemId());
                String text = menuItem != null && menuItem.getDescription() != null ? menuItem.getDescription() : "";
                onTextSizeSet(text);
            }
            viewHolder.radioButton.setChecked(selected);
            viewHolder.radioButton.setTextColor(getResources().getColor(selected ? R.color.dialog_add_ingredients_highlight : R.color.dialog_add_ingredients_normal));
            if (getActivity() != null) {
                viewHolder.radioButton.setTypeface(Utils.getFont(getActivity(), selected ? R.font.roboto_bold : R.font.roboto_light));
            }
        }
    }

    /**
     * The same radio-group restyling as onOptionSelected, but over the cooking option rows and
     * their MenuItemCookingOption1337 tags.
     */
    void onVariantSelected(Integer selectedOptionId) {
        for (View view : viewsVariants) {
            Variants viewHolder = new Variants();
            viewHolder.radioButton = (RadioButton) view.findViewById(R.id.radio_button);
            viewHolder.priceLayout = view.findViewById(R.id.price_layout);
            viewHolder.price = (TextView) view.findViewById(R.id.price);
            viewHolder.rub = (TextView) view.findViewById(R.id.rub);
            Object tag = view.getTag();
            final boolean selected = selectedOptionId.intValue() == ((MenuItemCookingOption1337) tag).getId();
            if (selected) {
                MenuCategoryItem1337 menuItem = RealmManager.getInstance().getMenuItem(basketProductModel.getMenuItemId());
                String text = menuItem != null && menuItem.getDescription() != null ? menuItem.getDescription() : "";
                onTextSizeSet(text);
            }
            viewHolder.radioButton.setChecked(selected);
            viewHolder.radioButton.setTextColor(getResources().getColor(selected ? R.color.dialog_add_ingredients_highlight : R.color.dialog_add_ingredients_normal));
            if (getActivity() != null) {
                viewHolder.radioButton.setTypeface(Utils.getFont(getActivity(), selected ? R.font.roboto_bold : R.font.roboto_light));
            }
        }
    }

    /**
     * Sub-views of one inflated row, filled by findViewById right after inflation or before
     * restyling.
     */
    class Variants {
        View priceLayout;
        RadioButton radioButton;
        TextView price, rub;
    }

    @Click
    void plus() {
        // Raising the count has no upper limit here.
        add(1);
        onCalculate();
    }

    @Click
    void minus() {
        MenuCategoryItem1337 menuItem = RealmManager.getInstance().getMenuItem(basketProductModel.getMenuItemId());
        if(menuItem == null) {
            return;
        }
        // The lower bound is the part of the minimum order not yet in the basket, but never below one
        int basketCount = BasketModel1337.getInstance().getProductCount1337(basketProductModel);
        // Example: a minimum order of 5 with 2 already in the basket gives a limit of 3, so the
        // count stops at 3. With 6 in the basket the result is -1, which is raised to 1.
        int minOrder = (menuItem.getMinOrder()) - basketCount;
        minOrder = minOrder < 1 ? 1 : minOrder;
        // The strict comparison means the count is decreased only while it is above the limit, so
        // it never goes below it.
        if (basketProductModel.getCount() > minOrder) {
            add(-1);
            onCalculate();
        }
    }

    /**
     * Changes the model's count by value, which may be negative, and shows the new count in the
     * label.
     */
    private void add(int value) {
        basketProductModel.add(value);
        count.setText(String.valueOf(basketProductModel.getCount()));
    }

    private void setOptionPrice() {
        Double optionPrice = basketProductModel.getOptionPrice();
        // A null option price keeps the previous label.
        if(optionPrice != null) {
            pizzaPrice.setText(Utils.doubleToFormattedString(optionPrice));
        }
    }

}

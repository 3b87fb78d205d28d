/*
 * Shows one promotion, read from the local store by promotionId, and lets the user add it to the
 * basket, remove it, register, or enter a promo code for it. After the views are injected,
 * initStartConditions fills the texts and chooses between a list of tappable dishes and a single
 * picture. On each resume, conditionsCheck sets the "not yet available" hints and the button label
 * from the basket. The same happens whenever the basket broadcast arrives, because the receiver is
 * registered in onResume and unregistered in onPause. takePromotion handles the button; promo
 * codes go from promoCheck on a background thread to onPromoChecked on the UI thread. Every method
 * reads the promotion again by id rather than keeping a copy, so each pass sees the current store
 * contents.
 */
package ru.quarorel.dpsorder.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityBasket;
import ru.quarorel.dpsorder.ActivityBasket_;
import ru.quarorel.dpsorder.ActivityMain;
import ru.quarorel.dpsorder.ActivityMain_;
import ru.quarorel.dpsorder.ActivityRegistration_;
import ru.quarorel.dpsorder.ActivitySMSRegistration_;
import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.dialogs.DialogMultipleImage_;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.model.BasketPromotionModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.CheckPromocode;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.server.model.Promotion1337;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EFragment(R.layout.fragment_action_new)
public class FragmentActionNew  extends BaseDPSOrderFragment{

    /**
     * Request code used for every start of a registration activity from takePromotion;
     * onActivityResult only passes results on to super, so nothing here reacts to this code.
     */
    public static final int REQUEST_CODE_REGISTRATION = 3112;
    /**
     * Host context stored in onAttach; close() uses it to ask the host for its current fragment.
     */
    Context mContext;


    /**
     * Spacer hidden together with buttonFooter whenever conditionsCheck removes the button.
     */
    @ViewById(R.id.scroll_space_compensation)
    Space scrollCompensation;

    /**
     * Returns the last vertical offset recorded by the scroll listener; the listener is only
     * installed on API 23 and above, so on older devices this stays 0.
     */
    public int getScrollYAxis() {
        return scrollYAxis;
    }

    int scrollYAxis = 0;

    @ViewById
    ScrollView scrollView;

    @ViewById
    ImageView image;

    /**
     * Holds one inflated row per promotion dish; initMultiActions clears and refills it.
     */
    @ViewById
    LinearLayout container;
    @ViewById
    View no_action_single;
    @ViewById
    View no_action_multi;
    @ViewById
    TextView no_action_single_multi;
    @ViewById
    Button btn_conditions;
    @ViewById(R.id.button_footer)
    View buttonFooter;
    @ViewById
    View gradient;
    @ViewById
    TextView no_action_single_text;

    @ViewById
    TextView title;
    @ViewById
    TextView title2;
    @ViewById
    TextView description;
    @ViewById
    TextView description2;

    @ViewById
    TextView conditions;

    /**
     * view_for_multi and view_for_single are toggled by initStartConditions to match the list or
     * single-picture layout.
     */
    @ViewById
    View view_for_multi;
    @ViewById
    View view_for_single;

    @ViewById
    View container_single;

    @ViewById
    FrameLayout frameLayout;
    @FragmentArg
    String transition_name;
    /**
     * Id of the promotion shown; every lookup through RealmManager uses it, and a promotion
     * missing from the store leaves the screen unfilled.
     */
    @FragmentArg
    Integer promotionId;


    /**
     * Dish index whose row shows the "not available" label, or -1 for none; it is set by a tap on
     * a row while the promotion is unavailable and cleared by a tap while it is available.
     */
    int unavailableDishPosition = -1;


    /**
     * Recomputes the hints and button label each time an item is added to the basket, so a
     * minimum-sum hint shrinks as the total grows while the screen is open.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            conditionsCheck();
        }
    };

    /**
     * Goes back only when the host's current fragment is FragmentActionSlides; in any other host
     * or state the call does nothing, which keeps add-to-basket from closing unrelated screens.
     */
    @Click
    void close() {
        Object fragment;
        if (mContext instanceof ActivityMain) {
            fragment = ((ActivityMain) mContext).getCurrentFragment();
        } else if (mContext instanceof ActivityBasket) {
            fragment = ((ActivityBasket) mContext).getCurrentFragment();
        } else {
            fragment = null;
        }
        if (fragment instanceof FragmentActionSlides) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Order here: record the page view, listen for basket additions, refresh the basket texts,
     * then compute the conditions once so the screen is correct before any broadcast arrives; a
     * failed registration is swallowed and the rest still runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.ACTION_PAGE_DROP_DOWN);
        try {
            getActivity().registerReceiver(broadcastReceiver, new IntentFilter("ru.quarorel.dpsorder.pizzaclub.BASKET_ITEM_ADD"));
        } catch (Exception ex){
        }
        BasketModel1337.getInstance().refreshTexts();
        conditionsCheck();
    }


    /**
     * Works in two passes. The first runs only when the promotion has promo dishes and sets the
     * hint views; the second sets the button label from the promotions already in the basket.
     * Example: a single condition of type 0 with minSum 50000 compares the basket total without
     * promotions against 50000 / 100 = 500; at a total of 320 the hint shows 180 left.
     */
    void conditionsCheck() {
        Promotion1337 model = RealmManager.getInstance().getPromotion(promotionId);
        if (model != null && !Utils.isEmpty(model.getPromoDishes())) {
            // With more than one dish, the rows are rebuilt so their check marks and warnings
            // match the basket, and the footer button is hidden because dishes are picked by
            // tapping rows.
            if (model.getPromoDishes().size() > 1) {
                initMultiActions();
                buttonFooter.setVisibility(View.GONE);
                // Only a lone condition of type 0 is treated as a minimum order sum; any other set
                // of conditions falls back to Utils.isAvailable and a generic hint.
                if (model.getConditions().size() == 1 && model.getConditions().get(0).getType() == 0) {
                    Double order_sum = BasketModel1337.getInstance().getTotalWithoutPromotion();
                    if (order_sum >=  model.getConditions().get(0).getMinSum() / 100) {
                        no_action_multi.setVisibility(View.GONE);
                        container.setEnabled(true);
                    } else {
                        container.setEnabled(false);
                        no_action_multi.setVisibility(View.VISIBLE);
                        no_action_single_multi.setText(getString(R.string.action_products_left, Utils.doubleToFormattedString(model.getConditions().get(0).getMinSum() / 100 - BasketModel1337.getInstance().getTotalWithoutPromotion())));
                    }
                } else {
                    if (Utils.isAvailable(model, Utils.CheckAvailabilityLocation.ALL)) {
                        no_action_multi.setVisibility(View.GONE);
                        container.setEnabled(true);
                    } else {
                        container.setEnabled(false);
                        no_action_multi.setVisibility(View.VISIBLE);
                        no_action_single_multi.setText(R.string.action_left);
                    }
                }
            } else {
                // Single-dish path: no_action_single is hidden in every branch, and any hint goes
                // into the conditions text view instead.
                gradient.setVisibility(View.VISIBLE);
                if (model.getConditions().size() == 1 && model.getConditions().get(0).getType() == 0) {
                    Double order_sum = BasketModel1337.getInstance().getTotalWithoutPromotion();
                    if (order_sum >= model.getConditions().get(0).getMinSum() / 100) {
                        no_action_single.setVisibility(View.GONE);
                        conditions.setVisibility(View.GONE);
                    } else {
                        no_action_single.setVisibility(View.GONE);
                        conditions.setText(getString(R.string.action_products_left, Utils.doubleToFormattedString(model.getConditions().get(0).getMinSum() / 100 - BasketModel1337.getInstance().getTotalWithoutPromotion())));
                        conditions.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (Utils.isAvailable(model, Utils.CheckAvailabilityLocation.ALL)) {
                        no_action_single.setVisibility(View.GONE);
                    } else {
                        no_action_single.setVisibility(View.GONE);
                        conditions.setText(R.string.action_left_list);
                        conditions.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Second pass: the ids of all promotions in the basket decide between the remove, add and
        // to-menu labels.
        Set<BasketPromotionModel> basketModels = BasketModel1337.getInstance().getPromotions();
        Brand brand = Settings.getBrand();
        if (model != null ){
            List<Integer> ids = new ArrayList<>();
            Iterator<BasketPromotionModel> iterator = basketModels.iterator();
            while (iterator.hasNext()){
                ids.add(iterator.next().getPromotionId());
            }
            // For a registration-bonus promotion, a logged-in user (registration built in, API key
            // present, not anonymous) gets the normal label; anyone else gets a registration
            // button and message.
            if (model.getRegisterBonus()) {
                if (BuildConfig.REGISTRATION && !TextUtils.isEmpty(Settings.getApiKey()) && !Settings.isAnonymous()) {
                    // Label precedence: remove if the promotion is already in the basket, else add
                    // if it is available now, else a link to the menu.
                    btn_conditions.setText(ids.contains(model.getId()) ? R.string.action_button_remove :
                            Utils.isAvailable(model, Utils.CheckAvailabilityLocation.ALL) ? R.string.action_button_add :
                                    R.string.action_to_menu);
                    conditions.setVisibility(View.GONE);
                } else {
                    gradient.setVisibility(View.VISIBLE);
                    btn_conditions.setText(R.string.registration);
                    conditions.setText(R.string.registration_msg);
                    conditions.setVisibility(View.VISIBLE);
                }
            } else {
                // A promotion that is neither a registration bonus nor of type 2 has no button at
                // all, so the footer and its spacer are removed.
                if (model.getType() != 2) {
                    buttonFooter.setVisibility(View.GONE);
                    scrollCompensation.setVisibility(View.GONE);
                } else {
                    // In a multi-brand build, a brand without delivery has no button for type 2
                    // promotions; the early return leaves the label as set before.
                    if (BuildConfig.MULTIBRAND) {
                        if (brand != null && !brand.with_delivery) {
                            buttonFooter.setVisibility(View.GONE);
                            scrollCompensation.setVisibility(View.GONE);
                            return;
                        }
                    }
                    // With result action 1 and no promo dishes there is nothing to pick, so the
                    // button points to the menu. A promotion may come with no result action.
                    if (model.getResultAction() != null && model.getResultAction() == 1 && Utils.isEmpty(model.getPromoDishes())) {
                        btn_conditions.setText(R.string.action_to_menu);
                    } else {
                        btn_conditions.setText(ids.contains(model.getId()) ? R.string.action_button_remove :
                                Utils.isAvailable(model, Utils.CheckAvailabilityLocation.ALL) ? R.string.action_button_add :
                                        R.string.action_to_menu);
                    }
                }
            }
        }
    }

    /**
     * Pairs with the registration in onResume; unregistering a receiver that was never registered
     * throws, and that exception is swallowed here.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception ex){

        }
    }

    /**
     * Keeps the context for close(), which needs it before or without getActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Puts the same highlighted text, with links, e-mails and hashtags marked, into both
     * description views, so whichever layout is visible shows it; LinkMovementMethod makes the
     * marked spans respond to taps.
     */
    private void fillDescriptions() {
        Promotion1337 action = RealmManager.getInstance().getPromotion(promotionId);
        if (action != null) {
            Spannable description_text = Utils.getTextWithHighlighted(getActivity(), action.getDescription(), Utils.OPTIONS.LINK, Utils.OPTIONS.EMAIL, Utils.OPTIONS.HASHTAG);
            description.setText(description_text);
            description.setMovementMethod(LinkMovementMethod.getInstance());
            description2.setText(description_text);
            description2.setMovementMethod(LinkMovementMethod.getInstance());

        }
    }


    /**
     * Runs once after view injection; the scroll listener API exists only from Android M, so older
     * devices never lock the slide gesture.
     */
    @AfterViews
    void initFragment() {
        initStartConditions();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(final View v, final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY) {
                    // At the top the slide gesture of FragmentActionSlides is unlocked; at any
                    // other offset it is locked, so scrolling the text does not also move the
                    // slides. The interface is static and may be null when no slides screen
                    // exists.
                    scrollYAxis = scrollY;
                    if (scrollYAxis == 0){
                        if (FragmentActionSlides.slidrInterface != null) {
                            FragmentActionSlides.slidrInterface.unlock();
                        }
                    } else {
                        if (FragmentActionSlides.slidrInterface != null) {
                            FragmentActionSlides.slidrInterface.lock();
                        }
                    }
                }

            });

        }
    }


    /**
     * Sets the static parts once: titles, descriptions, the button tag holding the promotion id,
     * and the layout. Type 2 with more than one dish gets the dish list; type 2 with one or no
     * dish gets the single picture; any other type gets the single view, with the picture block
     * shown only when the promotion has pictures.
     */
    private void initStartConditions() {
        Promotion1337 model = RealmManager.getInstance().getPromotion(promotionId);
        if (model != null) {
            title.setText(model.getName());
            title2.setText(model.getName());
            fillDescriptions();
            buttonFooter.setVisibility(View.VISIBLE);
            btn_conditions.setTag(String.valueOf(model.getId()));


            if (model.getType() == 2) {
                if (model.getPromoDishes().size() > 1) {
                    view_for_multi.setVisibility(View.VISIBLE);
                    view_for_single.setVisibility(View.GONE);
                    container_single.setVisibility(View.GONE);
                    container.setVisibility(View.VISIBLE);
                    initMultiActions();
                } else {
                    buttonFooter.setVisibility(View.VISIBLE);
                    view_for_multi.setVisibility(View.GONE);
                    view_for_single.setVisibility(View.VISIBLE);
                    container_single.setVisibility(View.VISIBLE);
                    container.setVisibility(View.GONE);
                    // Picture fallback chain: the promotion's first picture as given; otherwise,
                    // for exactly one dish, the dish image or, if it has none, its category image,
                    // both joined to a fixed base; with neither, a transparent load so only the
                    // placeholder shows.
                    if (!Utils.isEmpty(model.getPictures()) && getActivity() != null) {
                        Glide.with(getActivity()).load(model.getPictures().get(0).getSrc()).placeholder(R.drawable.no_image).dontAnimate().error(R.drawable.no_image).into(image);
                    } else {
                        if (model.getPromoDishes().size() == 1) {
                            MenuCategoryItem1337 item = RealmManager.getInstance().getMenuItem(model.getPromoDishes().get(0).getItem());
                            if (item != null && getActivity() != null) {
                                if (TextUtils.isEmpty(item.getSrc())) {
                                    String src_category = RealmManager.getInstance().getMenuCategoryImage(item.getParentMenu());
                                    if (TextUtils.isEmpty(src_category)) {
                                        Glide.with(getActivity()).load(android.R.color.transparent).placeholder(R.drawable.no_image).dontAnimate().error(R.drawable.no_image).into(image);
                                    } else {
                                        Glide.with(getActivity()).load("https://shop.example" + src_category).placeholder(R.drawable.no_image).dontAnimate().error(R.drawable.no_image).into(image);
                                    }
                                } else {
                                    Glide.with(getActivity()).load("https://shop.example" + item.getSrc()).placeholder(R.drawable.no_image).dontAnimate().error(R.drawable.no_image).into(image);
                                }
                            }
                        }
                    }

                }
            } else {
                // Non-type-2 promotions start with the button hidden; conditionsCheck decides
                // again on each resume.
                buttonFooter.setVisibility(View.GONE);
                view_for_multi.setVisibility(View.GONE);
                view_for_single.setVisibility(View.VISIBLE);
                container_single.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
                if (!Utils.isEmpty(model.getPictures()) && getActivity() != null) {
                    view_for_single.setVisibility(View.VISIBLE);
                    container_single.setVisibility(View.VISIBLE);
                    Glide.with(getActivity()).load(model.getPictures().get(0).getSrc()).placeholder(R.drawable.no_image).dontAnimate().error(R.drawable.no_image).into(image);
                }
            }
        }
    }

    /**
     * Clears the container first because conditionsCheck calls this again on every pass and after
     * each tap; without the clear, rows would pile up.
     */
    void initMultiActions() {
        container.removeAllViews();
        final Promotion1337 model = RealmManager.getInstance().getPromotion(promotionId);
        if (model != null) {
            for (int i = 0; i < model.getPromoDishes().size(); i++) {
                final MenuCategoryItem1337 item = RealmManager.getInstance().getMenuItem(model.getPromoDishes().get(i).getItem());
                // Dishes not found in the local menu are skipped, so the row count can be smaller
                // than the dish count. unavailableDishPosition holds the dish index i, not the index
                // of the row view.
                if (item != null) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.action_dish_layout, null, false);
                    TextView dish_title = (TextView) view.findViewById(R.id.dish_title);
                    final ImageView dish_image = (ImageView) view.findViewById(R.id.dish_image);
                    TextView no_action = (TextView) view.findViewById(R.id.no_action);
                    final View checked = view.findViewById(R.id.checked);
                    dish_title.setText(item.getName());
                    if (getActivity() != null) {
                        dish_title.setTypeface(Utils.getFont(getActivity(), R.font.roboto_light));
                    }
                    checked.setVisibility(View.GONE);
                    dish_title.setTextColor(getContext().getResources().getColor(android.R.color.black));
                    // A row is checked only when the basket's current promotion is this one and
                    // its selected dishes include this menu item; the first match is enough.
                    BasketPromotionModel promotionModel = BasketModel1337.getInstance().getPromotion();
                    if (promotionModel != null && model.getId() == promotionModel.getPromotionId()) {
                        for (BasketProductModel product : promotionModel.getSelectedDishes()) {
                            if (product.getMenuItemId() == item.getId()) {
                                checked.setVisibility(View.VISIBLE);
                                dish_title.setTextColor(getContext().getResources().getColor(R.color.action_dish_title));
                                break;
                            }
                        }
                    }

                    // The loop index is copied into a final so the click listener can report which
                    // dish was tapped.
                    final int finalI = i;
                    no_action.setVisibility(unavailableDishPosition == i ? View.VISIBLE : View.GONE);

                    String src = item.getSrc();

                    // A tap while the promotion is available clears the warning and selects the
                    // dish; a tap while it is unavailable stores the index. In both cases
                    // conditionsCheck rebuilds the rows, which is how the warning label reaches
                    // the tapped row.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (Utils.isAvailable(model, Utils.CheckAvailabilityLocation.ALL)) {
                                unavailableDishPosition = -1;
                                onDishSelected(finalI);
                                conditionsCheck();
                            } else {
                                unavailableDishPosition = finalI;
                                conditionsCheck();
                            }
                        }

                    });

                    // Dish image path joined to the same fixed base as in initStartConditions,
                    // with the no-image drawable as placeholder and on error.
                    Glide.with(getContext()).load("https://shop.example" + src).placeholder(R.drawable.no_image).dontAnimate().error(R.drawable.no_image).into(dish_image);

                    container.addView(view);
                }
            }
        }
    }


    /**
     * In the basket host the activity is told to refresh after a dish is picked; other hosts are
     * not notified.
     */
    void onDishSelected(int position) {
        Promotion1337 model = RealmManager.getInstance().getPromotion(promotionId);
        if (model != null) {
            if (BasketModel1337.getInstance().getPromotion() != null) {
                // position is read but its value is not used
                model.getPosition().intValue();
            }
            if (getActivity() instanceof ActivityBasket) {
                ((ActivityBasket) getActivity()).notifyChanged();
            }
        }
    }

    /**
     * Opens the picture viewer dialog and hands it the promotion id as a Serializable argument
     * under the key "promotion".
     */
    @Click
    void image() {
        DialogMultipleImage_ dialogMenu = new DialogMultipleImage_();
        dialogMenu.setStyle(DialogMultipleImage_.STYLE_NO_TITLE, R.style.dialog_style_image);
        Bundle args = new Bundle();
        args.putSerializable("promotion", promotionId);
        dialogMenu.setArguments(args);
        dialogMenu.show(getActivity().getSupportFragmentManager(), "");
    }


    /**
     * Decision tree for the footer button. When the promotion is available: a registration bonus
     * with a promo code asks for the code, once per promotion, or sends the user to registration;
     * a bonus without a code adds or removes it for logged-in users or sends others to
     * registration; any other promotion is simply added or removed. When unavailable, the
     * promo-code path is the same, and otherwise the user is sent back from the basket or to the
     * main page.
     */
    @Click(R.id.btn_conditions)
    void takePromotion() {
        final Promotion1337 model = RealmManager.getInstance().getPromotion(promotionId);
        if (model != null) {
            if (Utils.isAvailable(model, Utils.CheckAvailabilityLocation.ALL)) {
                if (model.getRegisterBonus()) {
                    if (model.getPromocode()) {
                        // The used flag is stored per promotion id string by onPromoChecked after
                        // a successful code, so a second tap shows the "already entered" message
                        // instead of the input dialog.
                        if (!Settings.getActionUse(String.valueOf(model.getId()))) {
                            if (BuildConfig.REGISTRATION && !TextUtils.isEmpty(Settings.getApiKey()) && !Settings.isAnonymous()) {
                                View view = LayoutInflater.from(getActivity()).inflate(R.layout.edit_for_dialog, null, false);
                                final EditText input = (EditText) view.findViewById(R.id.edit);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(null);
                                builder.setMessage(R.string.enter_promo);
                                builder.setView(view);
                                builder.setNegativeButton(android.R.string.cancel, null);
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_POSITIVE_CLICK);
                                        Utils.showProgress(getActivity());
                                        // Progress is shown before the background request and
                                        // hidden in onPromoChecked; the code is trimmed so stray
                                        // spaces from the keyboard are not sent.
                                        promoCheck(input.getText().toString().trim());
                                    }
                                });
                                builder.create().show();
                            } else {
                                // This path always opens SMS registration, whatever the
                                // SMS_REGISTRATION build flag says.
                                ActivitySMSRegistration_.intent(getActivity()).promo(true).startForResult(REQUEST_CODE_REGISTRATION);
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(null);
                            builder.setMessage(R.string.enter_promo_already);
                            builder.setCancelable(false);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.create().show();
                        }
                    } else {
                        if (BuildConfig.REGISTRATION && !TextUtils.isEmpty(Settings.getApiKey()) && !Settings.isAnonymous()) {
                            if (getActivity() != null){
                                // Toggle: if the promotion is in the basket it is removed; if
                                // another promotion already holds the slot, the user confirms the
                                // swap first; otherwise it is added at once. Each add is followed
                                // by close().
                                if (BasketModel1337.getInstance().hasPromotion(model.getId())) {
                                    BasketModel1337.getInstance().removePromotion(model.getId());
                                } else if (BasketModel1337.getInstance().getPromotion() != null) {
                                    Utils.showPromoAdd(getActivity(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            BasketModel1337.getInstance().addPromotion(getActivity(), model.getId());
                                            close();
                                        }
                                    });
                                } else {
                                    BasketModel1337.getInstance().addPromotion(getActivity(), model.getId());
                                    close();
                                }
                            }
                        } else {
                            // The build flag picks SMS or regular registration; both are started
                            // for a result with the same request code.
                            if (BuildConfig.SMS_REGISTRATION) {
                                ActivitySMSRegistration_.intent(getActivity()).promo(true).startForResult(REQUEST_CODE_REGISTRATION);
                            } else {
                                ActivityRegistration_.intent(getActivity()).promo(true).startForResult(REQUEST_CODE_REGISTRATION);
                            }
                        }
                    }
                } else {
                    if (getActivity() != null){
                        if (BasketModel1337.getInstance().hasPromotion(model.getId())) {
                            BasketModel1337.getInstance().removePromotion(model.getId());
                        } else if (BasketModel1337.getInstance().getPromotion() != null) {
                            Utils.showPromoAdd(getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BasketModel1337.getInstance().addPromotion(getActivity(), model.getId());
                                    close();
                                }
                            });
                        } else {
                            BasketModel1337.getInstance().addPromotion(getActivity(), model.getId());
                            close();
                        }
                    }
                }
            } else {
                // Unavailable branch: the promo-code handling repeats the available case, because
                // a code can be entered before the order meets the conditions.
                if (model.getRegisterBonus()) {
                    if (model.getPromocode()) {
                        if (!Settings.getActionUse(String.valueOf(model.getId()))) {
                            if (BuildConfig.REGISTRATION && !TextUtils.isEmpty(Settings.getApiKey()) && !Settings.isAnonymous()) {
                                View view = LayoutInflater.from(getActivity()).inflate(R.layout.edit_for_dialog, null, false);
                                final EditText input = (EditText) view.findViewById(R.id.edit);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(null);
                                builder.setMessage(R.string.enter_promo);
                                builder.setView(view);
                                builder.setNegativeButton(android.R.string.cancel, null);
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_POSITIVE_CLICK);
                                        Utils.showProgress(getActivity());
                                        promoCheck(input.getText().toString().trim());
                                    }
                                });
                                builder.create().show();
                            } else {
                                ActivitySMSRegistration_.intent(getActivity()).promo(true).startForResult(REQUEST_CODE_REGISTRATION);
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(null);
                            builder.setMessage(R.string.enter_promo_already);
                            builder.setCancelable(false);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.create().show();
                        }
                    } else {
                        // A logged-in user on an unavailable bonus promotion is sent back from the
                        // basket with RESULT_OK; in any other host nothing happens.
                        if (BuildConfig.REGISTRATION && !TextUtils.isEmpty(Settings.getApiKey()) && !Settings.isAnonymous()) {
                            if (getActivity() instanceof ActivityBasket) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                                ActivityMain_.intent(this);
                            }
                        } else {
                            if (BuildConfig.SMS_REGISTRATION) {
                                ActivitySMSRegistration_.intent(getActivity()).promo(true).startForResult(REQUEST_CODE_REGISTRATION);
                            } else {
                                ActivityRegistration_.intent(getActivity()).promo(true).startForResult(REQUEST_CODE_REGISTRATION);
                            }
                        }
                    }
                } else {
                    // An unavailable ordinary promotion seen from the basket closes the basket
                    // with RESULT_OK.
                    if (getActivity() instanceof ActivityBasket) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                        ActivityMain_.intent(this);
                    }
                    // In the main activity, the slides screen is replaced by the main page. In any
                    // other host the user is sent to registration.
                    else if (getActivity() instanceof ActivityMain) {
                        if (((ActivityMain) getActivity()).getCurrentFragment() instanceof FragmentActionSlides) {
                            ((ActivityMain) getActivity()).switchFragment(FragmentMainPage_.builder().build(), true);
                        }
                    } else {
                        if (BuildConfig.SMS_REGISTRATION) {
                            ActivitySMSRegistration_.intent(getActivity()).promo(true).startForResult(REQUEST_CODE_REGISTRATION);
                        } else {
                            ActivityRegistration_.intent(getActivity()).promo(true).startForResult(REQUEST_CODE_REGISTRATION);
                        }
                    }
                }
            }
        }
        // Runs after every branch, even when the promotion was not found, so the basket screen
        // refreshes and the basket-added signal goes out each time the button is pressed.
        if (getActivity() instanceof ActivityBasket) {
            ((ActivityBasket_) getActivity()).notifyChanged();
        }
                Utils.basketItemAdd();
    }


    /**
     * Runs off the main thread. The basket total is sent rounded to a whole number, for example
     * 499.6 becomes 500, and the result is passed to onPromoChecked on the UI thread.
     */
    @Background
    void promoCheck(String promo_code) {
        CheckPromocode result = RequestManager.getInstance().checkPromocode(promo_code, (int) Math.round(BasketModel1337.getInstance().getTotal()));
        onPromoChecked(result, promo_code);
    }

    /**
     * A null result is treated as a network failure and offers a retry. A successful result marks
     * the promotion as used and confirms it. Only the two listed failure reasons show an error;
     * any other reason closes the progress and shows nothing.
     */
    @UiThread
    void onPromoChecked(final CheckPromocode result, final String promo_code) {
        Utils.hideProgress();
        if (result != null) {
            if (result.success) {
                // Uses the same key format as the check in takePromotion, the id as a string, so
                // the input dialog is not offered again.
                Settings.setActionUse(String.valueOf(promotionId));
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(null);
                builder.setMessage(R.string.enter_promo_success);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            } else {
                switch (result.reason) {
                    case "WRONG_PROMO_CODE":
                    case "PROMO_CODE_USED_ALREADY":
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(null);
                        builder.setMessage(R.string.enter_promo_error);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.create().show();
                        break;
                }
            }
        } else {
            Utils.showNetworkErrorRetry(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // In this retry dialog the negative button is the one that retries; it shows
                    // progress again and repeats the request with the same code.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Utils.showProgress(getActivity());
                            promoCheck(promo_code);
                            break;
                    }
                }
            });
        }
    }


    /**
     * Only passes the result on to super, so the registration activities' results are not used
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

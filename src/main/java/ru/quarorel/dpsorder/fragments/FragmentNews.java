/*
 * Shows one promotion, found by promotionId through RealmManager, as a page with a title, a linked
 * description, a phone contact and a picture; the user can dismiss it by sliding down from the
 * top. After the views are bound, initFragment fills in the text and chooses the image source. On
 * most resumes onResume installs the slider once, registers a receiver for basket additions and
 * runs conditionsCheck, which sets the gradient and the no-action hint from the basket total, the
 * applied promotion and the login state. The receiver runs that check again while the page is
 * resumed, and onPause unregisters it. Scrolling away from the top locks the slider, so a slide
 * can dismiss the page only while it is scrolled to the top.
 */
package ru.quarorel.dpsorder.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrListener;
import com.r0adkll.slidr.model.SlidrPosition;
import com.r0adkll.slidr.util.ViewDragHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityMain;
import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.dialogs.DialogMultipleImage_;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.model.BasketPromotionModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.server.model.Promotion1337;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.SizeUtils;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EFragment(R.layout.fragment_news)
public class FragmentNews extends BaseDPSOrderFragment {

    /**
     * Key used by both initFragment and conditionsCheck to read the promotion from RealmManager;
     * if no promotion matches, both leave the views as inflated.
     */
    @FragmentArg
    Integer promotionId;

    @FragmentArg
    String transition_name;

    @ViewById
    ImageView swipe_close;

    @ViewById
    TextView title;
    @ViewById
    TextView description;

    @ViewById
    TextView contact;
    @ViewById
    TextView contact_rest;

    @ViewById
    View main_container;

    @ViewById
    View container_single;
    @ViewById
    View view_for_single;

    @ViewById
    ImageView image;

    @ViewById
    View contact_container;
    @ViewById
    View gradient;

    @ViewById
    ScrollView scrollViewNews;

    /**
     * Built on the first onResume that reaches the slider branch and kept for the fragment's life.
     * The scroll listener locks and unlocks it, and it stays null until then, so the listener
     * checks for null.
     */
    SlidrInterface slidrInterface;

    public View getMainContainer() {
        return main_container;
    }

    @ViewById
    View no_action_single;
    @ViewById
    View no_action_multi;

    @ViewById
    TextView no_action_single_text;

    @ViewById
    FrameLayout frameLayout;
    
    /**
     * Host context saved in onAttach; close() uses it to reach ActivityMain's current fragment.
     */
    Context mContext;

    /**
     * Goes back only when the host is ActivityMain and its current fragment is a FragmentNews; in
     * every other case a tap on the close icon does nothing.
     */
    @Click(R.id.swipe_close)
    void close() {

        if (mContext instanceof ActivityMain) {
            Fragment currentFragment = ((ActivityMain) mContext).getCurrentFragment();
            if (!(currentFragment instanceof FragmentMainPage)) {
                if (currentFragment instanceof FragmentNews) {
                    getActivity().onBackPressed();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the page view on every resume, not just the first.
        trackPage(AnalyticsPages.ACTION_PAGE_DROP_DOWN);
        // If the root view can still scroll upward it is moved back to the top. Only otherwise is
        // the slider built and the basket receiver registered, and conditionsCheck below runs in
        // both cases.
        if (getView().isScrollContainer() && getView().canScrollVertically(-1)) {
            getView().scrollTo(0, 0);

        } else {
            try {
                // The null check makes Slidr.replace wrap content_container only once, however
                // often the fragment resumes.
                if (slidrInterface == null) {
                    slidrInterface = Slidr.replace(getView().findViewById(R.id.content_container), new SlidrConfig.Builder()
                            .position(SlidrPosition.TOP)
                            .scrimStartAlpha(0.8f)
                            .scrimEndAlpha(0f)
                            .velocityThreshold(2400)
                            .edge(true)
                            .edgeSize(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  1.0f : 0.15f)
                            .distanceThreshold(0.25f)
                            .touchSize(SizeUtils.dpToPx(getContext(),16))
                            .listener(new SlidrListener() {
                                @Override
                                public void onSlideStateChanged(int i) {
                                    Log.d("DB", "state  " + i);
                                    // Content jumps to the top as a drag begins.
                                    if (i == ViewDragHelper.STATE_DRAGGING) {
                                        getView().scrollTo(0, 0);
                                    }

                                }

                                @Override
                                public void onSlideChange(float v) {
                                    Log.d("DB", "percent  " + v);
                                }

                                @Override
                                public void onSlideOpened() {
                                    Log.d("DB", "onSlideOpened");
                                }

                                @Override
                                public void onSlideClosed() {
                                    Log.d("DB", "onSlideClosed()");
                                }
                            })
                            .build());
                }

                // Registered on the activity so that each basket-item-add broadcast runs
                // conditionsCheck again; onPause undoes this.
                getActivity().registerReceiver(broadcastReceiver, new IntentFilter("ru.quarorel.dpsorder.pizzaclub.BASKET_ITEM_ADD"));
            } catch (Exception e) {

            }
        }
        conditionsCheck();
    }

    /**
     * Rechecks whether the promotion's conditions are met and updates the gradient and the
     * no-action hint to match. It runs on resume and again on each basket-add broadcast, so the
     * hint follows the basket while the page is shown.
     */
    void conditionsCheck() {
        Promotion1337 currentPromotion = RealmManager.getInstance().getPromotion(promotionId);
        if (currentPromotion != null) {
            // The hint is updated only for promotions with more than one promo dish; with one or
            // none, no_action_single keeps whatever visibility it last had.
            if (!Utils.isEmpty(currentPromotion.getPromoDishes()) && currentPromotion.getPromoDishes().size() > 1) {
                gradient.setVisibility(View.VISIBLE);
                // A single condition of type 0 is checked by comparing the basket total without
                // promotion against minSum divided by 100, so a minSum of 150000 needs a total of
                // at least 1500 to hide the hint. Any other set of conditions is judged by
                // Utils.isAvailable.
                if (currentPromotion.getConditions().size() == 1 && currentPromotion.getConditions().get(0).getType() == 0) {
                    if (BasketModel1337.getInstance().getTotalWithoutPromotion() >= currentPromotion.getConditions().get(0).getMinSum() / 100) {
                        no_action_single.setVisibility(View.GONE);
                    } else {
                        no_action_single.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (Utils.isAvailable(currentPromotion, Utils.CheckAvailabilityLocation.ALL)) {
                        no_action_single.setVisibility(View.GONE);
                    } else {
                        no_action_single.setVisibility(View.VISIBLE);
                    }
                }
            }
            BasketPromotionModel appliedPromotion = BasketModel1337.getInstance().getPromotion();
            Settings.getBrand();
            if (appliedPromotion != null) {
                // In both branches the gradient is shown for a registration-bonus promotion when
                // registration is off in the build, there is no API key, or the user is anonymous.
                if (currentPromotion.getRegisterBonus()) {
                    if (!BuildConfig.REGISTRATION || TextUtils.isEmpty(Settings.getApiKey())||Settings.isAnonymous()) {
                        gradient.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (currentPromotion.getRegisterBonus()) {
                    if (!BuildConfig.REGISTRATION || TextUtils.isEmpty(Settings.getApiKey())||Settings.isAnonymous()) {
                        gradient.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws when the receiver was never registered, which happens when
        // onResume took the scroll-to-top branch, so the exception is caught here.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Runs on the main thread for the basket-add action and only rechecks the conditions; it reads
     * nothing from the intent.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            conditionsCheck();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Runs once the views are bound and fills them from the promotion; a null promotion leaves the
     * inflated defaults but still installs the scroll listener at the end.
     */
    @AfterViews
    void initFragment() {
        Promotion1337 currentPromotion = RealmManager.getInstance().getPromotion(promotionId);
        if (currentPromotion != null) {
            StringBuilder titleText = new StringBuilder();

            if (currentPromotion.getName() != null) {
                titleText.append(currentPromotion.getName());
            }

            if (!TextUtils.isEmpty(currentPromotion.getDateEvent())) {
                titleText.append("\n");
                titleText.append(currentPromotion.getDateEvent());
            }

            // The title is hidden only when dateEvent and date are both null and no text was
            // built. For example, a null name with a dateEvent of "" and a null date still shows
            // the title with empty text, because dateEvent is not null.
            if (currentPromotion.getDateEvent() == null && currentPromotion.getDate() == null && TextUtils.isEmpty(titleText)) {
                title.setVisibility(View.GONE);
            } else {
                title.setText(titleText);
            }

            // The description is marked up for links, emails and hashtags; LinkMovementMethod
            // makes those spans respond to taps.
            Spannable completeDescription = Utils.getTextWithHighlighted(getActivity(), currentPromotion.getDescription(), Utils.OPTIONS.LINK,
                    Utils.OPTIONS.EMAIL, Utils.OPTIONS.HASHTAG);
            description.setText(completeDescription);
            description.setMovementMethod(LinkMovementMethod.getInstance());
            description.setHighlightColor(Color.TRANSPARENT); // prevent TextView change background when highlight

            // Only the phone is shown as a contact; contact_rest is always hidden and emptied, and
            // the container is shown only when a phone exists.
            String promotionContacts = "";
            boolean showContactsContainer = false;
            if (!TextUtils.isEmpty(currentPromotion.getPhone())) {
                promotionContacts = promotionContacts + currentPromotion.getPhone();
                showContactsContainer = true;
            }
            contact_container.setVisibility(showContactsContainer ? View.VISIBLE : View.GONE);
            contact_rest.setVisibility(View.GONE);
            contact_rest.setText("");
            contact.setText(promotionContacts);
            contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // The dial intent reads the phone from the promotion loaded above, at the
                    // moment of the tap.
                    intent.setData(Uri.parse("tel:" + currentPromotion.getPhone()));
                    startActivity(intent);
                }
            });

            // The picture block is shown when the promotion has a non-null dish list that is
            // non-empty or is a promocode; otherwise the else branch shows it only if the
            // promotion has pictures.
            if (currentPromotion.getPromoDishes() != null && (!currentPromotion.getPromoDishes().isEmpty()
                    || currentPromotion.getPromocode())) {
                view_for_single.setVisibility(View.VISIBLE);
                container_single.setVisibility(View.VISIBLE);
                // With no promotion pictures, or no activity, the image comes from the dish: only
                // a promotion with exactly one dish gets one, taken from the menu item's own
                // source or else its category image. With several dishes nothing is loaded and the
                // placeholder stays.
                if (Utils.isEmpty(currentPromotion.getPictures()) || getActivity() == null) {
                    if (currentPromotion.getPromoDishes().size() == 1) {
                        MenuCategoryItem1337 currentMenuCategoryItem = RealmManager.getInstance().getMenuItem
                                (currentPromotion.getPromoDishes().get(0).getItem());
                        if (currentMenuCategoryItem != null) {
                            if (getActivity() != null) {
                                if (TextUtils.isEmpty(currentMenuCategoryItem.getSrc())) {
                                    String categoryImage = RealmManager.getInstance().getMenuCategoryImage(currentMenuCategoryItem.getParentMenu());
                                    if (TextUtils.isEmpty(categoryImage)) {
                                        // Neither the item nor its category has an image, so a
                                        // transparent colour is loaded and the no_image
                                        // placeholder and error drawable stand in.
                                        Glide.with(getActivity())
                                                .load(android.R.color.transparent)
                                                .placeholder(R.drawable.no_image)
                                                .error(R.drawable.no_image)
                                                .into(image);
                                    } else {
                                        Glide.with(getActivity())
                                                .load("https://shop.example" + categoryImage)
                                                .placeholder(R.drawable.no_image)
                                                .dontAnimate()
                                                .error(R.drawable.no_image)
                                                .into(image);
                                    }
                                } else {
                                    Glide.with(getActivity())
                                            .load("https://shop.example" + currentMenuCategoryItem.getSrc())
                                            .listener(new RequestListener<String, GlideDrawable>() {
                                                @Override
                                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                    getParentFragment().startPostponedEnterTransition();
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                                                               boolean isFromMemoryCache, boolean isFirstResource) {
                                                    getParentFragment().startPostponedEnterTransition();
                                                    return false;
                                                }
                                            })
                                            .placeholder(R.drawable.no_image).dontAnimate()
                                            .error(R.drawable.no_image)
                                            .into(image);
                                }
                            }
                        }
                    }
                } else {
                    if (getActivity() != null) {
                        // The first picture in the promotion's list is used, loaded from its
                        // source as given.
                        String promotionUrl = currentPromotion.getPictures().get(0).getSrc();
                        Glide.with(getActivity())
                                .load(promotionUrl)
                                .listener(new RequestListener<String, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        getParentFragment().startPostponedEnterTransition();
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                                        getParentFragment().startPostponedEnterTransition();
                                        return false;
                                    }
                                })
                                .placeholder(R.drawable.no_image).dontAnimate()
                                .error(R.drawable.no_image)
                                .into(image);
                    }
                }
            } else {
                view_for_single.setVisibility(View.VISIBLE);
                container_single.setVisibility(View.GONE);
                // Without promo dishes the picture block appears only when the promotion has
                // pictures; no transition is resumed on this path.
                if (!Utils.isEmpty(currentPromotion.getPictures()) && getActivity() != null) {
                    view_for_single.setVisibility(View.VISIBLE);
                    container_single.setVisibility(View.VISIBLE);
                    String promotionUrl = currentPromotion.getPictures().get(0).getSrc();
                    Glide.with(getActivity())
                            .load(promotionUrl)
                            .placeholder(R.drawable.no_image).dontAnimate()
                            .error(R.drawable.no_image)
                            .into(image);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scrollViewNews.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        // At the top (scrollY 0) the slider is unlocked so a downward drag can
                        // dismiss; at any other offset it is locked so scrolling content does not
                        // move the page.
                        if (scrollY == 0) {
                            if (slidrInterface != null) {
                                slidrInterface.unlock();
                            }
                        } else {
                            if (slidrInterface != null) {
                                slidrInterface.lock();
                            }
                        }
                    }
                });
            }
        }

        // Runs even when no promotion was found, so the slider lock follows the scroll position in
        // every case on API 23 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollViewNews.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (scrollY == 0) {
                        if (slidrInterface != null) {
                            slidrInterface.unlock();
                        }
                    } else {
                        if (slidrInterface != null) {
                            slidrInterface.lock();
                        }
                    }
                }
            });
        }
    }

    @Click
    void image() {
        // Opens the promotion's images in a dialog without a title, passing the same promotionId
        // under the key promotion.
        DialogMultipleImage_ dialog = new DialogMultipleImage_();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_style_image);
        Bundle bundle = new Bundle();
        bundle.putSerializable("promotion", promotionId);
        dialog.setArguments(bundle);
        dialog.show(getActivity().getSupportFragmentManager(), "");
    }


}

/*
 * Shows promotions as cards in a RecyclerView, hosted either by a fragment inside ActivityMain or
 * directly by ActivityBasket. A card opens a slides fragment at its position when tapped, and
 * showPromotion does the same for a matching id. The constructor chosen sets isActivity, which
 * then selects the casts used for the context, the Glide request and the fragment switch. Each
 * ViewHolder binds a name and image in setImage and passes clicks to a ViewHolderListenerImpl,
 * which calls openAction.
 */
package ru.quarorel.dpsorder.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.quarorel.dpsorder.ActivityBasket;
import ru.quarorel.dpsorder.ActivityMain;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.fragments.FragmentActionSlides;
import ru.quarorel.dpsorder.fragments.FragmentActionSlides_;
import ru.quarorel.dpsorder.server.model.Promotion1337;
import ru.quarorel.dpsorder.utils.Utils;

public class PromoAdapter extends RecyclerView.Adapter<PromoAdapter.ViewHolder> {

    private List<Promotion1337> data;
    private Fragment fragment;
    private Activity activity;
    private final ViewHolderListener viewHolderListener;
    /**
     * True when built with an Activity. In that case fragment stays null; otherwise activity is
     * null. Every cast must follow this flag.
     */
    private boolean isActivity;

    public PromoAdapter(Fragment fragment, List<Promotion1337> data) {
        this.data = data;
        this.viewHolderListener = new ViewHolderListenerImpl(fragment);
        this.fragment = fragment;
        isActivity = false;
    }

    public PromoAdapter(Activity activity, List<Promotion1337> data) {
        this.data = data;
        this.viewHolderListener = new ViewHolderListenerImpl(activity);
        this.activity = activity;
        isActivity = true;
    }

    /**
     * Scans every promotion, and each match opens the slides at the index indexOf returns, so
     * repeated ids trigger one openAction call per match.
     */
    public void showPromotion(int id) {
        for (Promotion1337 promotion1337 : data) {
            if (promotion1337.getId() == id) {
                openAction(data.indexOf(promotion1337));
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_action_in_slide, parent, false), viewHolderListener);
    }

    @Override
    public void onBindViewHolder(final PromoAdapter.ViewHolder holder, int position) {
        holder.onBind();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView image_action;
        private TextView info_text;

        private final ViewHolderListener viewHolderListener;

        public ViewHolder(View itemView, ViewHolderListener viewHolderListener) {
            super(itemView);
            image_action = (ImageView) itemView.findViewById(R.id.image_action);
            info_text = (TextView) itemView.findViewById(R.id.info_text);
            this.viewHolderListener = viewHolderListener;
            itemView.findViewById(R.id.card_view).setOnClickListener(this);
        }

        void onBind() {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1). Any exception while
            // binding, including that case, is caught and printed, leaving the row partly filled.
            setImage(getAdapterPosition());
        }

        /**
         * Both the name and the image come from data at the given position. The rounded-corner
         * transform gets the application context in basket mode, or the main activity otherwise.
         * Glide is tied to the host activity.
         */
        void setImage(final int position) {
            try {
                info_text.setText(data.get(position).getName());
                Context context = isActivity ? ((ActivityBasket) activity).getApplicationContext() : ((ActivityMain) fragment.getContext());

                String imageUrl = data.get(position).getThumbnail();

                // Without a thumbnail, the first picture is used. Without either, Glide shows its
                // error image.
                if (TextUtils.isEmpty(imageUrl) && !Utils.isEmpty(data.get(position).getPictures())) {
                    imageUrl = data.get(position).getPictures().get(0).getSrc();
                }

                Glide.with(isActivity ? ((ActivityBasket) activity) : ((ActivityMain) fragment.getActivity()))
                    .load(imageUrl)
                    .listener(new RequestListener<String, GlideDrawable>() {

                        // Both callbacks report completion for this position and return false, so
                        // Glide still places the loaded image or the error drawable into the view
                        // itself.
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            viewHolderListener.onLoadCompleted(image_action, position);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            viewHolderListener.onLoadCompleted(image_action, position);
                            return false;
                        }
                    })
                    .transform(new Utils.RoundedCornersTransform(context, 26, 1))
                    .error(R.drawable.no_image)
                    .centerCrop()
                    .into(image_action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View view) {
            // Position is read at click time, so it matches the current data. A card whose
            // position is not known yet, while the list updates, opens nothing.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                viewHolderListener.onItemClicked(view, getAdapterPosition());
            }
        }
    }

    public class ViewHolderListenerImpl implements ViewHolderListener {

        private AtomicBoolean enterTransitionStarted;

        private Fragment fragment;
        private Activity activityImpl;

        private boolean isActivity;

        ViewHolderListenerImpl(Fragment fragment) {
            this.fragment = fragment;
            enterTransitionStarted = new AtomicBoolean();
            isActivity = false;
        }

        ViewHolderListenerImpl(Activity activityImpl) {
            this.activityImpl = activityImpl;
            isActivity = true;
            enterTransitionStarted = new AtomicBoolean();
        }

        @Override
        public void onLoadCompleted(ImageView view, int position) {

        }

        @Override
        public void onItemClicked(View view, int position) {
            openAction(position);
        }
    }

    /**
     * Builds the slides fragment at the given position with a 600 ms fade whose accelerate
     * interpolator (factor 2) starts slowly and speeds up. The fragment is then switched in on
     * whichever host activity this adapter was built for.
     */
    private void openAction(int position) {
        FragmentActionSlides fragmentActionSlides = FragmentActionSlides_.builder()
                .position(position)
                .build();
        Fade enterFade = new Fade();
        enterFade.setInterpolator(new AccelerateInterpolator(2));
        enterFade.setDuration(600);
        fragmentActionSlides.setEnterTransition(enterFade);
        if (isActivity) {
            ((ActivityBasket) activity).switchFragment(fragmentActionSlides);
        } else {
            ((ActivityMain) fragment.getActivity()).switchFragment(fragmentActionSlides, true);
        }
    }

    /**
     * Links view holders to the adapter's behaviour: load completion per position, and clicks with
     * the position read at tap time.
     */
    private interface ViewHolderListener {
        void onLoadCompleted(ImageView view, int position);
        void onItemClicked(View view, int position);
    }
}

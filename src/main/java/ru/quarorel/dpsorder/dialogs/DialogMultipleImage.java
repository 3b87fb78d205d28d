package ru.quarorel.dpsorder.dialogs;

import android.app.Dialog;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.fragments.FragmentGalleryImage_;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.PromotionPicture;
import ru.quarorel.dpsorder.server.model.Promotion1337;

/**
 * Full-screen gallery of the pictures of one promotion, one FragmentGalleryImage page each. A tap
 * on a picture closes it.
 */
@EFragment(R.layout.dialog_multiple_image)
public class DialogMultipleImage extends DialogFragment {

    /**
     * Id of the promotion whose pictures are shown.
     */
    @FragmentArg
    Integer promotion;

    @ViewById
    ViewPager gallery_pager;

    @AfterViews
    void initDialog() {
        final List<String> urls = new ArrayList<>();
        Promotion1337 model = promotion != null ? RealmManager.getInstance().getPromotion(promotion) : null;
        if (model != null && model.getPictures() != null) {
            // Picture src values are full URLs and are loaded as given.
            for (PromotionPicture picture : model.getPictures()) {
                urls.add(picture.getSrc());
            }
        }
        // Without pictures a single page shows the no_image placeholder, so a tap still closes.
        if (urls.isEmpty()) {
            urls.add(null);
        }

        gallery_pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return urls.size();
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                return FragmentGalleryImage_.builder().url(urls.get(position)).build();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The gallery takes the whole screen rather than the dialog's wrapped size.
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}

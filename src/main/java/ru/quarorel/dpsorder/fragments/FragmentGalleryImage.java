/*
 * Shows one image that Glide loads from the url argument, with no_image as both placeholder and
 * error image. Tapping the image or the root view dismisses the enclosing DialogMultipleImage_
 * when that dialog is the parent fragment.
 */
package ru.quarorel.dpsorder.fragments;

import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.dialogs.DialogMultipleImage_;

@EFragment(R.layout.fragment_gallery_image)
public class FragmentGalleryImage extends Fragment {
    @FragmentArg
    String url;

    @ViewById
    ImageView image;

    @AfterViews
    void initFragment() {
        Glide.with(getActivity()).load(url).placeholder(R.drawable.no_image).dontAnimate().error(R.drawable.no_image).into(image);
    }

    @Click({R.id.image, R.id.gallery_root})
    void close() {
        // Under any other parent the tap does nothing.
        if (getParentFragment() instanceof DialogMultipleImage_) {
            ((DialogMultipleImage_) getParentFragment()).dismiss();
        }
    }
}

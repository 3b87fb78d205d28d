/*
 * Shows the main page by extending FragmentMainPage: it finds the page's views, binds the back
 * button and moves some calls onto the UI thread. In onCreate it puts its own notifier in place,
 * so init_ registers this instance as a view-change listener. onCreateView then inflates the
 * layout, and onViewCreated fires the notifier, which runs onViewChanged to assign every view
 * field and then init(). onCreateView clears the viewDestroyed_ flag and onDestroyView sets it, so
 * the guarded methods and posted tasks do nothing once the view is gone.
 */
package ru.quarorel.dpsorder.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.quarorel.dpsorder.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public final class FragmentMainPage_ extends FragmentMainPage implements HasViews, OnViewChangedListener {

   

    /**
     * Root view from onCreateView; internalFindViewById searches it, and it is null before
     * inflation and after onDestroyView.
     */
    private View contentView_;

    /**
     * Per-instance notifier that collects the listeners registered during onCreate and later tells
     * them the views exist.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Starts true, so guarded calls made before onCreateView are ignored; volatile so a change
     * made on one thread is visible to readers on any other thread.
     */
    private volatile boolean viewDestroyed_ = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
       
        // replaceNotifier installs this notifier and returns the previous one. init_ must run
        // while ours is installed, or the registration would land on the other notifier and
        // onViewChanged would never be called. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
       
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        // With no inflated view every lookup returns null, so the fields bound in onViewChanged
        // stay null.
        if (view == null) {
            return null;
        }
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may supply its own view; only when it returns null is fragment_main_page
        // inflated here.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_main_page, container, false);
        }
        viewDestroyed_ = false;
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDestroyed_ = true;
        // Dropping the root and every bound view lets the destroyed hierarchy be released; the
        // flag set just above makes later guarded calls return early.
        contentView_ = null;
        list = null;
        empty = null;
        empty_favorite = null;
        back_btn = null;
        empty_layout = null;
        recycle_picker = null;
        appBar = null;
        progress = null;
        menuLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passes this as the HasViews source, which calls onViewChanged and binds the views from
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentMainPage_.FragmentBuilder_ builder() {
        return new FragmentMainPage_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        list = ((StickyListHeadersListView) hasViews.internalFindViewById(R.id.list));
        empty = ((TextView) hasViews.internalFindViewById(R.id.empty));
        empty_favorite = ((ImageView) hasViews.internalFindViewById(R.id.empty_favorite));
        back_btn = ((LinearLayout) hasViews.internalFindViewById(R.id.back_btn));
        empty_layout = ((LinearLayout) hasViews.internalFindViewById(R.id.empty_layout));
        recycle_picker = ((RecyclerView) hasViews.internalFindViewById(R.id.recycle_picker));
        appBar = ((AppBarLayout) hasViews.internalFindViewById(R.id.app_bar));
        // progress and menuLayout take the generic return type directly, so no cast is written.
        progress = hasViews.internalFindViewById(R.id.progress);
        menuLayout = hasViews.internalFindViewById(R.id.menuLayout);
        // The lookup returns null when the layout has no such id, so the listener is attached only
        // when the view exists.
        if (back_btn!= null) {
            back_btn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentMainPage_.this.onBackClick();
                }

            });
        }
        // Runs after every field is assigned, so init() can use the bound views.
        init();
    }

    @Override
    public void initListViewPizza() {
        if (viewDestroyed_) {
            return ;
        }
        super.initListViewPizza();
    }

    @Override
    void slideAction() {
        // Runs the superclass slide action 3000 ms later on the UI thread, under the id
        // SLIDE_ACTION. It re-checks viewDestroyed_ at run time because the view may be destroyed
        // during the delay.
        UiThreadExecutor.runTask("SLIDE_ACTION", new Runnable() {


            @Override
            public void run() {
                if (viewDestroyed_) {
                    return ;
                }
                FragmentMainPage_.super.slideAction();
            }

        }, 3000);
    }

    @Override
    void onActionsLoad() {
        // A zero delay still hands the call to the UI thread; the destroyed check happens when the
        // task runs, not when it is posted.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                if (viewDestroyed_) {
                    return ;
                }
                FragmentMainPage_.super.onActionsLoad();
            }

        }, 0);
    }

    @Override
    public void hide() {
        if (viewDestroyed_) {
            return ;
        }
        super.hide();
    }

    @Override
    public void showPromotionLayout() {
        if (viewDestroyed_) {
            return ;
        }
        super.showPromotionLayout();
    }

    @Override
    public void refresh() {
        // Posts the superclass refresh to the UI thread with no delay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FragmentMainPage_.super.refresh();
            }

        }, 0);
    }

  

    /**
     * Builder for fragment arguments; build() returns this subclass, so callers get the view
     * binding above.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentMainPage_.FragmentBuilder_, FragmentMainPage>
    {


        @Override
        public FragmentMainPage build() {
            FragmentMainPage_ fragment_ = new FragmentMainPage_();
            // Passes the arguments collected by FragmentBuilder to the new fragment.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

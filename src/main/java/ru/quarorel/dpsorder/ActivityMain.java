package ru.quarorel.dpsorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.quarorel.dpsorder.adapters.ExpandableListAdapter;
import ru.quarorel.dpsorder.dialogs.DialogAddIngredients;
import ru.quarorel.dpsorder.dialogs.DialogAddIngredients_;
import ru.quarorel.dpsorder.fragments.FragmentActionSlides_;
import ru.quarorel.dpsorder.fragments.FragmentDeliveryInfo_;
import ru.quarorel.dpsorder.fragments.FragmentHistory_;
import ru.quarorel.dpsorder.fragments.FragmentMainPage;
import ru.quarorel.dpsorder.fragments.FragmentMainPage_;
import ru.quarorel.dpsorder.fragments.FragmentRestaurant_;
import ru.quarorel.dpsorder.fragments.FragmentSettings_;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.MenuCategory1337;
import ru.quarorel.dpsorder.server.model.Promotion1337;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * The main screen that hosts the menu and the other top-level fragments. The side menu on the left
 * switches the sections; the category panel on the right jumps within the menu.
 */
@EActivity(R.layout.activity_main)
public class ActivityMain extends BaseDPSOrderActivity {
    /**
     * Sent when the menu in the local store is ready or has changed; FragmentMainPage rebuilds its
     * list on it.
     */
    public static final String ACTION_LOAD_COMPLETED = BuildConfig.APPLICATION_ID + ".LOAD_COMPLETED";

    /**
     * True once the menu is in the local store. Until then FragmentMainPage shows its progress and
     * waits for ACTION_LOAD_COMPLETED.
     */
    public boolean loaded = false;

    @ViewById
    Toolbar toolbar;

    @ViewById(R.id.drawer_layout)
    DrawerLayout drawer;

    @ViewById(R.id.side_menu)
    ListView sideMenu;

    @ViewById
    ExpandableListView categories;

    @ViewById
    TextView sections;

    private Fragment currentFragment;
    /**
     * Id of a promotion waiting to be shown, or -1 for none. Kept in the saved state, so a
     * recreated screen does not open the extra's promotion again.
     */
    @Extra("promo_action")
    @InstanceState
    int promoAction = -1;
    /**
     * Id of a category that the menu opens once it is built, or null for none.
     */
    private Integer selectedCuisineId;
    private final List<SideMenuEntry> sideMenuEntries = new ArrayList<>();

    /**
     * A line of the side menu: its title and what it opens.
     */
    private static class SideMenuEntry {
        final String title;
        final Runnable action;

        SideMenuEntry(String title, Runnable action) {
            this.title = title;
            this.action = action;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    @AfterViews
    void init() {
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.side_menu_open, R.string.side_menu_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        initSideMenu();

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (currentFragment instanceof FragmentMainPage) {
                    setTitle(R.string.side_menu_menu);
                }
                updateSections();
            }
        });
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentFragment == null) {
            setTitle(R.string.side_menu_menu);
            switchFragment(FragmentMainPage_.builder().build(), false);
        }
        loadMenu();
    }

    private void initSideMenu() {
        sideMenuEntries.add(new SideMenuEntry(getString(R.string.side_menu_menu), new Runnable() {
            @Override
            public void run() {
                Settings.category = null;
                openSection(FragmentMainPage_.builder().build(), R.string.side_menu_menu);
            }
        }));
        sideMenuEntries.add(new SideMenuEntry(getString(R.string.side_menu_news), new Runnable() {
            @Override
            public void run() {
                // Over the menu, as the carousel opens it: sliding a page down returns to the menu.
                openSection(FragmentMainPage_.builder().build(), R.string.side_menu_news);
                switchFragment(FragmentActionSlides_.builder().position(0).build(), true);
            }
        }));
        sideMenuEntries.add(new SideMenuEntry(getString(R.string.side_menu_restaurants), new Runnable() {
            @Override
            public void run() {
                openSection(FragmentRestaurant_.builder().build(), R.string.side_menu_restaurants);
            }
        }));
        sideMenuEntries.add(new SideMenuEntry(getString(R.string.side_menu_delivery_conditions), new Runnable() {
            @Override
            public void run() {
                openSection(FragmentDeliveryInfo_.builder().build(), R.string.side_menu_delivery_conditions);
            }
        }));
        if (BuildConfig.HISTORY) {
            sideMenuEntries.add(new SideMenuEntry(getString(R.string.side_menu_history), new Runnable() {
                @Override
                public void run() {
                    openSection(FragmentHistory_.builder().build(), R.string.side_menu_history);
                }
            }));
        }
        if (BuildConfig.FEEDBACK) {
            sideMenuEntries.add(new SideMenuEntry(getString(R.string.side_menu_feedback), new Runnable() {
                @Override
                public void run() {
                    ActivityFeedback_.intent(ActivityMain.this).start();
                }
            }));
        }
        if (BuildConfig.RESERVATION_TABLE) {
            sideMenuEntries.add(new SideMenuEntry(getString(R.string.side_menu_reservation), new Runnable() {
                @Override
                public void run() {
                    ActivityReservation_.intent(ActivityMain.this).start();
                }
            }));
        }
        sideMenuEntries.add(new SideMenuEntry(getString(R.string.side_menu_settings), new Runnable() {
            @Override
            public void run() {
                openSection(FragmentSettings_.builder().build(), R.string.side_menu_settings);
            }
        }));

        sideMenu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sideMenuEntries));
        sideMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawers();
                sideMenuEntries.get(position).action.run();
            }
        });
    }

    /**
     * Shows a top-level section in place of everything shown before, titled after it. The back
     * stack is popped at once, so its listener has seen the menu before the section is shown.
     */
    private void openSection(Fragment fragment, int title) {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        setTitle(title);
        switchFragment(fragment, false);
    }

    /**
     * Checks the menu in the background (getMenu downloads it only when the server has a newer
     * one), then reports it loaded. Without any menu a retry is offered.
     */
    @Background
    void loadMenu() {
        RequestManager.getInstance().getMenu();
        if (Utils.isEmpty(RealmManager.getInstance().getMenu1337())) {
            onMenuFailed();
        } else {
            onMenuLoaded();
        }
    }

    @UiThread
    void onMenuFailed() {
        Utils.showNetworkErrorRetry(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    loadMenu();
                }
            }
        });
    }

    @UiThread
    void onMenuLoaded() {
        loaded = true;
        initCategories();
        reloadMenu();
    }

    /**
     * Fills the category panel: top-level categories as groups, their subcategories as children.
     * A group without children is chosen by a tap on it.
     */
    private void initCategories() {
        final List<MenuCategory1337> groups = new ArrayList<>(RealmManager.getInstance().getMenuCategoriesForPanel());
        final Map<MenuCategory1337, List<MenuCategory1337>> children = new HashMap<>();
        for (MenuCategory1337 group : groups) {
            children.put(group, new ArrayList<>(RealmManager.getInstance().getMenuCategoriesForPanel(group.getId())));
        }
        categories.setAdapter(new ExpandableListAdapter(this, groups, children));
        categories.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                MenuCategory1337 group = groups.get(groupPosition);
                if (children.get(group).isEmpty()) {
                    onItemClick(group);
                    return true;
                }
                return false;
            }
        });
        categories.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                onItemClick(children.get(groups.get(groupPosition)).get(childPosition));
                return true;
            }
        });
        updateSections();
    }

    /**
     * The sections button shows only over the menu, once the panel is filled.
     */
    private void updateSections() {
        if (sections != null) {
            sections.setVisibility(loaded && getCurrentFragment() instanceof FragmentMainPage ? View.VISIBLE : View.GONE);
        }
    }

    @Click
    void sections() {
        drawer.openDrawer(GravityCompat.END);
    }

    /**
     * Shows the menu at the given category: the favourites category filters the list, any other
     * one scrolls it to the category's first dish.
     */
    public void onItemClick(MenuCategory1337 category) {
        drawer.closeDrawers();
        if (category == null) {
            return;
        }
        Settings.category = category;
        if (getCurrentFragment() instanceof FragmentMainPage) {
            reloadMenu();
        } else {
            openSection(FragmentMainPage_.builder().build(), R.string.side_menu_menu);
        }
    }

    /**
     * Leaves the chosen category and shows the whole menu.
     */
    public void onBackMenu() {
        Settings.category = null;
        reloadMenu();
    }

    /**
     * Makes FragmentMainPage build its list again from the local store.
     */
    public void reloadMenu() {
        if (loaded) {
            Intent intent = new Intent(ACTION_LOAD_COMPLETED);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    /**
     * Redraws the menu rows, e.g. after the options dialog put a dish into the basket.
     */
    public void refresh() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof FragmentMainPage) {
            ((FragmentMainPage) fragment).refresh();
        }
    }

    /**
     * Opens the options dialog of a dish that has sizes, cooking options or ingredients, starting
     * with the given count.
     */
    public void onDialogOpen(int id, int productCount) {
        DialogAddIngredients dialog = DialogAddIngredients_.builder().id(id).productCount(productCount).build();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_style);
        dialog.show(getSupportFragmentManager(), "");
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Puts the fragment in place of the current one. With addToBackStack, back returns to the
     * current one.
     */
    public void switchFragment(Fragment fragment, boolean addToBackStack) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment);
            if (addToBackStack) {
                ft.addToBackStack(fragment.getClass().getSimpleName());
            }
            ft.commit();
            currentFragment = fragment;
            updateSections();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public int getPromoAction() {
        return promoAction;
    }

    public void setPromoAction(int promoAction) {
        this.promoAction = promoAction;
    }

    /**
     * Opens the promotion waiting in promoAction over the current section and clears it. An id
     * that is not among the saved promotions opens nothing. While another screen is in front it
     * waits, and opens when this one resumes.
     */
    public void expandAction() {
        if (promoAction == -1 || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        List<Promotion1337> actions = RequestManager.getInstance().getSavedActions();
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getId() == promoAction) {
                promoAction = -1;
                switchFragment(FragmentActionSlides_.builder().position(i).build(), true);
                return;
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        expandAction();
    }

    public Integer getSelectedCuisineId() {
        return selectedCuisineId;
    }

    public void setSelectedCuisineId(Integer selectedCuisineId) {
        this.selectedCuisineId = selectedCuisineId;
    }

    /**
     * The basket item shows the basket sum and hides itself while the basket is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem card = menu.findItem(R.id.card);
        View cardView = card.getActionView();
        BasketModel1337.getInstance().addBasketText((TextView) cardView.findViewById(R.id.card_menu));
        BasketModel1337.getInstance().addBasketMenu(card);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBasket();
            }
        });
        BasketModel1337.getInstance().refreshTexts();
        return super.onCreateOptionsMenu(menu);
    }

    @OptionsItem(R.id.card)
    void openBasket() {
        ActivityBasket_.intent(this).start();
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START) || drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }
}

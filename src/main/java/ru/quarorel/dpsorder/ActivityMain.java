package ru.quarorel.dpsorder;

import androidx.fragment.app.Fragment;

import org.androidannotations.annotations.EActivity;

/**
 * The main screen that hosts the menu and the other top-level fragments.
 */
@EActivity
public class ActivityMain extends BaseDPSOrderActivity {
    private Fragment currentFragment;
    private int promoAction = -1;

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public int getPromoAction() {
        return promoAction;
    }

    public void setPromoAction(int promoAction) {
        this.promoAction = promoAction;
    }

    public void expandAction() {
    }
}

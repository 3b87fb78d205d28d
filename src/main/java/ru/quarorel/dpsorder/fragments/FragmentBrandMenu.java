package ru.quarorel.dpsorder.fragments;

/**
 * The menu of one brand, for multibrand builds (MULTIBRAND is off in this one). While the basket
 * screen shows it in its container, the screen is titled with the brand's name; nothing opens it
 * in this build, so it has no content of its own.
 */
public class FragmentBrandMenu extends BaseDPSOrderFragment {
}

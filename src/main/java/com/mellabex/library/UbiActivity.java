/*
 * Base AppCompat activity that colors the window and action bar from DynamicColors and wraps every
 * layout given to setContentView(int) in a DrawerLayout whose drawer is a MenuListView. It also
 * records app visibility and last-pause time in MellabexLib's shared preferences through static
 * methods that every caller shares. onCreate styles the action bar before any subclass sets its
 * content. setContentView(int) then builds the drawer and mDrawerToggle, which onPostCreate,
 * onConfigurationChanged and home-button handling later dereference, so subclasses must call it
 * during onCreate. The drawer starts locked closed with its indicator off, and the enable and
 * disable methods switch both together.
 */
package com.mellabex.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.UIUtils;

public class UbiActivity extends AppCompatActivity {

    /**
     * Created only in setContentView(int) and null until then; onPostCreate,
     * onConfigurationChanged and the home branch of onOptionsItemSelected all dereference it.
     */
    protected ActionBarDrawerToggle mDrawerToggle;
    /**
     * Root view installed as the content view: child 0 is a FrameLayout holding the inflated
     * layout, child 1 is the MenuListView drawer.
     */
    private DrawerLayout mViewWithDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A value of 0 turns off window enter and exit animations for this activity.
        getWindow().setWindowAnimations(0);
        // Runs after super.onCreate so getSupportActionBar returns the bar created from the theme,
        // and before any subclass sets its layout.
        setupActionBar();
        setActivityBackgroundColor(DynamicColors.getScreenBackgroundColor());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, the flag is true while some activity of this type is in the
        // foreground.
        setAppVisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setAppVisible(false);
        // The pause time is stored so that getAppLastPaused can be compared with the current time
        // to measure time spent in the background.
        setAppLastPaused(System.currentTimeMillis());
    }

    /**
     * a workaround for Background Color Artifacts.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();
        // Eliminates color banding
        window.setFormat(PixelFormat.RGBA_8888);
        // Enables dithering
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    }

    public static boolean isAppVisible() {
        SharedPreferences prefs = MellabexLib.getSharedPrefs();
        // Defaults to true when nothing has been written yet, so before the first pause the app
        // counts as visible.
        return prefs.getBoolean("app_visible", true);
    }

    public static void setAppVisible(boolean isVisible) {
        SharedPreferences storedPrefs = MellabexLib.getSharedPrefs();
        SharedPreferences.Editor editor = storedPrefs.edit();
        editor.putBoolean("app_visible", isVisible);
        // commit writes synchronously and blocks until stored, so a read right afterwards sees the
        // new value.
        editor.commit();
    }

    public static long getAppLastPaused() {
        SharedPreferences prefs = MellabexLib.getSharedPrefs();
        // With no stored value the default is the current time, so the time elapsed since the last
        // pause reads as about zero.
        long appLastPaused = prefs.getLong("app_last_paused",
                System.currentTimeMillis());
        return appLastPaused;
    }

    public static void setAppLastPaused(long lastPausedTimestamp) {
        SharedPreferences storedPrefs = MellabexLib.getSharedPrefs();
        SharedPreferences.Editor editor = storedPrefs.edit();
        editor.putLong("app_last_paused", lastPausedTimestamp);
        editor.commit();
    }

    protected void showMenu(boolean showWarningDialog) {
        // Invalidation makes the framework call onPrepareOptionsMenu again, where the menu is
        // rebuilt.
        ActivityCompat.invalidateOptionsMenu(this);
    }

    protected void hideMenu() {
        ActivityCompat.invalidateOptionsMenu(this);
    }

    /**
     * Standard action bar intialization
     */
    protected void setupActionBar() {
        // Obtains an instance of the action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(false); // to hide logo
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Sets the action bar background color
        actionBar.setBackgroundDrawable(new ColorDrawable(DynamicColors.getNavigationBarBackgroundColor()));

        // Looks up the platform's internal action bar title view id. When it exists and the view
        // is found, the title text is recolored directly; when the id is 0, the current title is
        // wrapped in a colored span instead.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id",
                "android");
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(DynamicColors.getNavigationBarIconColor());
            }
        } else {
            Spannable spannableTitle = new SpannableString(actionBar.getTitle());
            // The span covers index 0 to the full length, so the entire title takes the icon
            // color.
            spannableTitle.setSpan(
                    new ForegroundColorSpan(DynamicColors.getNavigationBarIconColor()), 0,
                    spannableTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            actionBar.setTitle(spannableTitle);
        }

        // Clears any custom view so that only the title and the home button show.
        actionBar.setDisplayShowCustomEnabled(false); // don't show custom handmade view!
        actionBar.setCustomView(null);
        actionBar.show();
    }

    /**
     * Returns the background of the platform action_bar_container view, or null when the decor
     * view or that container cannot be found.
     */
    private Drawable getActionBarViewBackground() {
        Drawable cd = null;
        Window window = getWindow();
        View v = window.getDecorView();
        int actionBarId = getResources().getIdentifier("action_bar_container", "id", "android");
        if (v != null) {
            View actionBarContainer = v.findViewById(actionBarId);
            if (actionBarContainer != null) {
                cd = actionBarContainer.getBackground();
            }
        }
        return cd;
    }

    protected void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
    }

    protected void setActionBarTitle(String screenTitle) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        Spannable spannableTitle = new SpannableString(screenTitle);
        spannableTitle.setSpan(new ForegroundColorSpan(DynamicColors.getNavigationBarIconColor()),
                0, spannableTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(spannableTitle);
    }

    public void setActionBarTitleFromFragment(String screenTitle) {
        setActionBarTitle(screenTitle);
    }

    protected void showActionBarMenuButton() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
    }

    protected void hideActionBarMenuButton() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
    }

    /**
     * Sets up the action bar button for optional overridings
     *
     * @param menu
     * @param buttonIconRes overrides the icon indicated in the menu file
     */
    protected void setUpActionButton(final MenuItem menu, int buttonIconRes) {
        // Hides the item's icon and reuses its action view as a Button when one exists; otherwise
        // it builds a transparent icon-font button. Clicks are forwarded to onOptionsItemSelected
        // with this same item, so the button follows the same dispatch as a normal menu tap.
        menu.setVisible(true);
        menu.setIcon(null);
        Button button = (Button) MenuItemCompat.getActionView(menu);
        if (button == null) {
            button = new Button(this);
            button.setTypeface(IconFontUtils.FONT);
            button.setTextSize(30.0f);
            button.setTextColor(DynamicColors.getNavigationBarIconColor());
            button.setBackgroundResource(R.drawable.button_transparent);
            button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // Only the right side is padded, with 10dp converted to pixels for the current screen
            // density.
            button.setPadding(0, 0, UIUtils.dipToPixels(getResources(), 10.0f), 0);
        }
        // setText(int) resolves the string resource, which holds the icon-font glyph to display.
        button.setText(buttonIconRes);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menu); // call the action button return call.
            }

        }); // when someone clicks the action button

        MenuItemCompat.setActionView(menu, button);
    }

    /**
     * Sets up the action bar button for optional overridings
     *
     * @param menu
     * @param buttonIconRes      overrides the icon indicated in the menu file
     * @param actionButtonCaption The caption to show along with the button
     */
    protected void setUpActionButton(final MenuItem menu, int buttonIconRes, String actionButtonCaption) {
        menu.setVisible(true);
        menu.setIcon(null);
        Button button = (Button) MenuItemCompat.getActionView(menu);
        if (button == null) {
            button = new Button(this);
            // Unlike the one-argument variant, this one keeps the default text size and pads all
            // four sides by 10dp.
            button.setTypeface(IconFontUtils.getIconFontTypeface());
            button.setTextColor(DynamicColors.getNavigationBarIconColor());
            button.setBackgroundResource(R.drawable.button_transparent);
            button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            final int pad = UIUtils.dipToPixels(getResources(), 10.0f);
            button.setPadding(pad, pad, pad, pad);
        }
        // The glyph and the caption are joined by two spaces; for example, a glyph string "X" with
        // the caption "Done" gives "X  Done".
        button.setText(getString(buttonIconRes) + "  " + actionButtonCaption);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menu); // call the action button return call.
            }

        }); // when someone clicks the action button
        MenuItemCompat.setActionView(menu, button);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Auxiliary method to help screens provide modified behavior to certain action buttons (no need to always override this)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        boolean processed;

        // Any item other than home finishes the activity. Home toggles the drawer when the drawer
        // indicator is shown; otherwise it finishes and then defers to the superclass. Subclasses
        // override this method to handle particular items differently.
        if (itemId != android.R.id.home) { // process the action button
            finish();
            processed = true;
        } else if (this.mDrawerToggle.isDrawerIndicatorEnabled()) {
            processed = this.mDrawerToggle.onOptionsItemSelected(item);
        } else { // process the home button

            finish();
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // Inflates only when action_action is missing, so preparing the menu again after an
        // invalidation does not add duplicate items.
        if (menu.findItem(R.id.action_action) == null) {
            inflater.inflate(R.menu.actionbar_menu, menu);
        }

        menu.findItem(R.id.action_action);

        return super.onPrepareOptionsMenu(menu);
    }

    public void setActivityBackgroundColor(int color) {
        // Painting the decor view colors whatever the content leaves transparent, including the
        // area behind the drawer layout.
        View view = this.getWindow().getDecorView();
        view.setBackgroundColor(color);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first. When the launching intent carried menu_on=true,
        // MenuListView.goToHome then navigates to the home screen.
        super.onBackPressed();
        Intent intent = getIntent();
        if (intent.getBooleanExtra("menu_on", false)) {
            MenuListView.goToHome(this);
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's state after any restore done during
        // onCreate.
        this.mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can update its drawable for the new configuration.
        this.mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout root's own layout_* attributes are dropped, and
        // FrameLayout.addView later gives it default parameters.
        View contentView = inflater.inflate(layoutResID, null);
        mViewWithDrawer = addANavigationDrawer(contentView);

        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                mViewWithDrawer, /* DrawerLayout object */
                R.string.drawer_open, /* "open drawer" description for accessibility */
                R.string.drawer_close /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                // Invalidating the menu here triggers onPrepareOptionsMenu, so the menu is
                // refreshed after the drawer closes.
                ActivityCompat.invalidateOptionsMenu(UbiActivity.this); // creates
                // call to
                // onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening the drawer also hides the soft keyboard using the drawer's window token
                // and logs an analytics event. The action bar title becomes the event category,
                // and a null title turns into the string "null".
                ActivityCompat.invalidateOptionsMenu(UbiActivity.this); // creates
                // call to
                // onPrepareOptionsMenu()
                // Hide keyboard, if any...
                CommonUtils.hideKeyboard(UbiActivity.this, mViewWithDrawer.getWindowToken());
                UbiAnalytics.getInstance().trackEvent(getSupportActionBar().getTitle() + "",
                        "Menu", "Open");
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // dont let animation crop the modal panel
                mViewWithDrawer.bringChildToFront(drawerView);
                mViewWithDrawer.requestLayout();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        };

        // By default the arrow takes the icon color, the indicator is off and the drawer is locked
        // closed; enableMenuDrawerButtonOnActionBar reverses the last two.
        mDrawerToggle.getDrawerArrowDrawable().setColor(DynamicColors.getNavigationBarIconColor());
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        // Registering the toggle as the listener makes the open, close and slide callbacks above
        // fire.
        mViewWithDrawer.setDrawerListener(mDrawerToggle);
        lockSlidingMenuDrawer();// hide by default
        // Calls the superclass version so this override is not entered again, and installs the
        // drawer layout as the whole content.
        super.setContentView(mViewWithDrawer); // set the drawer layout as the content view for the activity
    }

    @SuppressLint("InlinedApi")
    private DrawerLayout addANavigationDrawer(View contentView) {
        DrawerLayout dLayout = new DrawerLayout(this);

        // content view is wrapped in a FrameLayout
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(contentView);
        // DrawerLayout treats its first child as the main content, so the wrapped layout must sit
        // at index 0, ahead of the drawer.
        dLayout.addView(frameLayout, 0);

        View navigationList = new MenuListView(this, dLayout);
        dLayout.addView(navigationList, 1);
        // The shadow is drawn along the start edge, where isSlidingMenuDrawerVisible also looks
        // for the drawer.
        dLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        return dLayout;
    }

    /**
     * Builds a 100dp-wide logo image with wrapped height, aligned to the bottom-right corner of a
     * RelativeLayout parent.
     */
    private ImageView getFooterImage() {
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.menu_logo);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                UIUtils.dipToPixels(getResources(), 100f),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        image.setLayoutParams(lp);
        return image;
    }

    protected void enableMenuDrawerButtonOnActionBar() {
        // Syncs the indicator first and then applies the change with the home icon switched on as
        // well.
        mDrawerToggle.syncState();
        enableMenuDrawerButtonOnActionBar(true);
    }

    protected void disableMenuDrawerButtonOnActionBar() {
        mDrawerToggle.syncState();
        disableMenuDrawerButtonOnActionBar(true);
    }

    protected void enableMenuDrawerButtonOnActionBar(boolean changeHomeIcon) {
        // With changeHomeIcon set to false, the indicator stays as it is, but the drawer is still
        // unlocked and can be opened by swiping.
        if (changeHomeIcon && mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
        unLockSlidingMenuDrawer();
    }

    protected void disableMenuDrawerButtonOnActionBar(boolean changeHomeCustom) {
        // With changeHomeCustom set to false, the indicator stays as it is, but the drawer is
        // still locked closed.
        if (changeHomeCustom && mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        }
        lockSlidingMenuDrawer();
    }

    private void lockSlidingMenuDrawer() {
        // LOCK_MODE_LOCKED_CLOSED closes the drawer and blocks swipe gestures until it is
        // unlocked.
        mViewWithDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void unLockSlidingMenuDrawer() {
        mViewWithDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Hides the action bar title (the first string of the upper bar)
     */
    protected void hideActionBarTitle() {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    protected void removeCustomViewFromActionBar() {
        // Only when a custom view is present is it removed and custom display turned off.
        View customView = getSupportActionBar().getCustomView();
        if (customView != null) {
            getSupportActionBar().setCustomView(null);
            getSupportActionBar().setDisplayShowCustomEnabled(false);
        }
    }

    protected boolean isSlidingMenuDrawerVisible() {
        // isDrawerVisible is true while any part of the start drawer shows, including partway
        // through a slide.
        return mViewWithDrawer.isDrawerVisible(Gravity.START);
    }
}

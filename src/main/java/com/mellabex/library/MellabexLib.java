package com.mellabex.library;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.mellabex.library.location.MyLocation;
import com.mellabex.library.viewsutils.IconFontUtils;

/**
 * The library's Application. It holds the process-wide context, the shared preferences, the
 * fonts and the location listener that the rest of the code reads through static members.
 */
public class MellabexLib extends Application {

    /**
     * Asset path of the icon font, which IconFontUtils loads and caches.
     */
    public static final String ICON_FONT_FILE_NAME = "fonts/IconFont.ttf";

    public static Application app;
    public static SharedPreferences mPrefs;
    public static MyLocation mLoc;

    public static Typeface APP_FONT;
    public static Typeface ICON_FONT;
    public static Typeface FONT_AWESOME_FONT;
    public static Typeface VEHICLES_ICON_FONT;

    @Override
    public void onCreate() {
        super.onCreate();
        setUp(this);
    }

    /**
     * Sets the library up from a component that may run before the Application did (the install
     * receiver). Nothing is done again for the Application already set up.
     */
    public static void initialize(Context context) {
        Application application = (Application) context.getApplicationContext();
        if (app != application) {
            setUp(application);
        }
    }

    /**
     * Stores the application and its preferences, loads the fonts and starts listening for the
     * location, which the splash screen reads for its coverage request.
     */
    private static void setUp(Application application) {
        app = application;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(application);

        APP_FONT = Typeface.createFromAsset(application.getAssets(), "fonts/AppFont.ttf");
        ICON_FONT = IconFontUtils.getIconFontTypeface();
        FONT_AWESOME_FONT = Typeface.createFromAsset(application.getAssets(), "fonts/FontAwesome.ttf");
        VEHICLES_ICON_FONT = Typeface.createFromAsset(application.getAssets(), "fonts/VehiclesIconFont.ttf");

        mLoc = new MyLocation();
        mLoc.startListening();
    }

    public static SharedPreferences getSharedPrefs() {
        return mPrefs;
    }

    public static MyLocation getMyLocation() {
        return mLoc;
    }

    /**
     * The 118 directory-assistance build is told apart by its package name.
     */
    public static boolean is118() {
        return app.getPackageName().contains("118");
    }

    /**
     * Counts one more start of the app.
     */
    public static void addLaunch() {
        getSharedPrefs().edit().putInt("launches", getLaunches() + 1).commit();
    }

    public static int getLaunches() {
        return getSharedPrefs().getInt("launches", 0);
    }
}

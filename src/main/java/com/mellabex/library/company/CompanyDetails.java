/*
 * Shows one company's details from a CompanyData passed in the launching Intent, and lets the user
 * call it, rate it, open its map, toggle it as a favorite or open the listing-improvement screen.
 * onCreate inflates the layout, binds the views in initUIVars, reads the extras and then runs
 * initUI. initUI fills the text, builds the address, and turns four decimal bitmask strings into
 * visible option views after first hiding them all. Favorite state lives in two flags that
 * onPrepareOptionsMenu reads, and each flag setter invalidates the menu so it is rebuilt. Favorite
 * changes go to DBHelper and, when the screen was opened from the company list, into that list's
 * cached entry too.
 */
package com.mellabex.library.company;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.model.CompanyData;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiButton;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiColouredTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * Relies on the inherited helpers setActionBarTitle and setUpActionButton, which are not defined
 * in this class.
 */
public class CompanyDetails extends UbiActivity {

    /**
     * Star image that mirrors the favorite status. It starts INVISIBLE and initUI shows it only
     * for a company with a non-empty id outside 118 mode.
     */
    private ImageView imvFavorite = null;
    private UbiActionButton frmIsYourCompany = null;
    private ImageView imvCompanyType = null;
    /**
     * Company shown on this screen, read from the "companyData" extra in onCreate. initUI and
     * every listener dereference it without a null check.
     */
    private CompanyData companyData = null;
    private UbiTextView txtCallImage, txtCar2, txtCar4, txtCar5,
            txtCar6, txtCar8, txtComName, txtPhone, txtAdd01, txtRating;
    private UbiColouredTextView txtServiceType, txtCarType, txtPaymentType;
    /**
     * Created in onCreate on the main thread, so runnables posted to it (the address highlight
     * reset and showMessage dialogs) run on the UI thread even when posted from a worker thread.
     */
    private Handler mHandler = null;
    private UbiButton ratingButton;
    /**
     * True only between onResume and onPause. showMessage reads it to drop dialogs while the
     * screen is not in front.
     */
    private boolean mActive = false;
    /**
     * -1 means the screen was not opened from the company list. Any other value is this company's
     * position in CompanyListv2.mCabCompanyList and is used to copy favorite changes back into
     * that cached list.
     */
    private int listDataIndex = -1;
    private LinearLayout lnrCar, lnrServiceAvail, lnrAddress,
            lnr27by7, lnrAirConditional, lnrAirPort, lnrBaby, lnrBusinessAc, lnrCourier,
            lnrDisableAccess, lnrFemaleDriver, lnrLargeLuggage,
            lnrCarType, lnrMinicab, lnrExecutive, lnrLimousine, lnrMinibus, Chauffeur,
            lnrSchoolBus, lnrContact, lnrDriveGuide, lnrMotorbikes, lnrPaymentType;
    private ImageView imgCheque, imgVisa, imgMasterCard, imgSolo, imgAmericanExpress;
    /**
     * Multi-line address built in initUI. The Improve listing click handler reuses it, so it stays
     * null if initUI fails before building it.
     */
    private StringBuilder sbAddress = null;
    private RatingBar ratinBar = null;

    /**
     * Read by onPrepareOptionsMenu to decide whether the favorite action item is visible. Change
     * it only through showFavoriteButton and hideFavoriteButton, which also invalidate the menu.
     */
    private boolean mShouldFavoriteButtonBeShown = true;
    /**
     * Chooses the on or off favorite icon in onPrepareOptionsMenu. It is set only through
     * makeFavorite and removeFavorite so that the menu is rebuilt after each change.
     */
    private boolean mIsAlreadyFavorite = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Disabling animation on Activity
        getWindow().setWindowAnimations(0);

        // The layout must be set before initUIVars, because findViewById returns null until the
        // views exist.
        setContentView(R.layout.c_company_details);
        setActionBarTitle(getString(R.string.info));
        this.mHandler = new Handler();
        initUIVars();


        // Bundle.getInt returns 0 when the key is absent, so a missing extra is treated as list
        // position 0, not as the -1 sentinel.
        this.listDataIndex = getIntent().getExtras().getInt("listDataIndex");

        // listDataIndex is -1 when not opened from the company list,
        // else it contains pos of companyData in mCabCompanyList
        if (this.listDataIndex == -1) {
            // Both branches read the same parcelable. Only this branch sets the bar early, and
            // initUI sets it again whenever the rating is positive; for example, a stored rating
            // of 8 shows as 4 stars.
            this.companyData = getIntent().getExtras().getParcelable("companyData");
            if (this.companyData != null && this.companyData.getrating() > 0) {
                this.ratinBar.setRating(this.companyData.getrating() / 2);
            }
        } else {
            this.companyData = getIntent().getExtras().getParcelable("companyData");
        }
        // Must run last: it needs the bound views from initUIVars, the handler, and a non-null
        // companyData.
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Lets showMessage display dialogs again once the screen is back in front.
        this.mActive = true;

        // Analytics screen tracking
        UbiAnalytics.getInstance().trackScreen("Company Details");

    }

    @Override
    protected void onPause() {
        super.onPause();

        // From here on, dialogs posted by the call-log thread are skipped rather than shown over
        // another screen.
        this.mActive = false;
    }

    /**
     * Binds every view field to its layout id and leaves the favorite controls hidden. initUI
     * later decides whether to show them based on the company.
     */
    private void initUIVars() {
        this.ratingButton = (UbiButton) findViewById(R.id.ratingBtn);
        imvFavorite = (ImageView) findViewById(R.id.imvFavorite);
        this.txtCallImage = (UbiTextView) findViewById(R.id.txtCallImage);
        this.imvCompanyType = (ImageView) findViewById(R.id.imvCompanType);
        this.txtComName = (UbiTextView) findViewById(R.id.txtCompanyName);
        this.txtPhone = (UbiTextView) findViewById(R.id.txtPhone);
        this.txtAdd01 = (UbiTextView) findViewById(R.id.txtAddress01);
        this.txtRating = (UbiTextView) findViewById(R.id.txtRating);
        this.lnrCar = (LinearLayout) findViewById(R.id.lnrCar);
        this.txtCar2 = (UbiTextView) findViewById(R.id.txtCarSize2);
        this.txtCar4 = (UbiTextView) findViewById(R.id.txtCarSize4);
        this.txtCar5 = (UbiTextView) findViewById(R.id.txtCarSize5);
        this.txtCar6 = (UbiTextView) findViewById(R.id.txtCarSize6);
        this.txtCar8 = (UbiTextView) findViewById(R.id.txtCarSize8);
        this.txtServiceType = (UbiColouredTextView) findViewById(R.id.txtServiceType);
        this.lnrServiceAvail = (LinearLayout) findViewById(R.id.lnrServiceAvailable);
        this.lnrAddress = (LinearLayout) findViewById(R.id.lnrAddress);
        this.lnr27by7 = (LinearLayout) findViewById(R.id.lnr27by7);
        this.lnrAirConditional = (LinearLayout) findViewById(R.id.lnrAirconditional);
        this.lnrAirPort = (LinearLayout) findViewById(R.id.lnrAirport);
        this.lnrBaby = (LinearLayout) findViewById(R.id.lnrBaby);
        this.lnrBusinessAc = (LinearLayout) findViewById(R.id.lnrBusinessAc);
        this.lnrCourier = (LinearLayout) findViewById(R.id.lnrCourier);
        this.lnrDisableAccess = (LinearLayout) findViewById(R.id.lnrDisableAccess);
        this.lnrFemaleDriver = (LinearLayout) findViewById(R.id.lnrFemaleDriver);
        this.lnrLargeLuggage = (LinearLayout) findViewById(R.id.lnrLargeLuggage);
        this.txtCarType = (UbiColouredTextView) findViewById(R.id.txtCarType);
        this.lnrCarType = (LinearLayout) findViewById(R.id.lnrCarType);

        this.ratinBar = (RatingBar) findViewById(R.id.RatingBar01);
        // Makes the bar display-only so the user cannot drag it; the change listener set in initUI
        // also snaps it back.
        this.ratinBar.setIsIndicator(true);

        this.lnrMinicab = (LinearLayout) findViewById(R.id.lnrMinicab);
        this.lnrExecutive = (LinearLayout) findViewById(R.id.lnrExecutive);
        this.lnrLimousine = (LinearLayout) findViewById(R.id.lnrLimousine);
        this.lnrMinibus = (LinearLayout) findViewById(R.id.lnrMinibus);
        this.Chauffeur = (LinearLayout) findViewById(R.id.lnrChauffeur);
        this.lnrSchoolBus = (LinearLayout) findViewById(R.id.lnrSchoolBus);
        this.lnrContact = (LinearLayout) findViewById(R.id.lnrContact);
        this.lnrDriveGuide = (LinearLayout) findViewById(R.id.lnrDriveGuide);
        this.lnrMotorbikes = (LinearLayout) findViewById(R.id.lnrMotorbikes);

        this.txtPaymentType = (UbiColouredTextView) findViewById(R.id.txtPaymentType);
        this.lnrPaymentType = (LinearLayout) findViewById(R.id.lnrPaymentType);
        this.imgCheque = (ImageView) findViewById(R.id.imgCheque);
        this.imgVisa = (ImageView) findViewById(R.id.imgVisa);
        this.imgMasterCard = (ImageView) findViewById(R.id.imgMastercard);
        this.imgSolo = (ImageView) findViewById(R.id.imgSolo);
        this.imgAmericanExpress = (ImageView) findViewById(R.id.imgAmericanExpress);

        // Hidden by default so that companies without an id never get the favorite action, even if
        // initUI throws before reaching its favorite branch.
        hideFavoriteButton();
        imvFavorite.setVisibility(View.INVISIBLE);

        this.frmIsYourCompany = (UbiActionButton) findViewById(R.id.frmIsYourCompany);
    }

    /**
     * Changes visibility only: it removes the header title and the favorite image button from the
     * layout when MellabexLib.is118() holds.
     */
    private void setUp118Fonts(){
        UbiTextView txtHeader = (UbiTextView)findViewById(R.id.txtTitle);
        txtHeader.setVisibility(View.GONE);

        ImageButton txtFavorateBtn = (ImageButton)findViewById(R.id.btnFavorate);
        txtFavorateBtn.setVisibility(View.GONE);
    }

    /**
     * Fills every view from companyData and then attaches all click and touch listeners. The
     * filling is wrapped in one try block, and the listeners are attached after it, so they are
     * present even if the data part fails.
     */
    private void initUI() {
        setPhoneButton();
        if (MellabexLib.is118()) {
            setUp118Fonts();
        }
        // Every option view is hidden first, because the display methods below only ever set views
        // VISIBLE. A bit that is 0, or a section that is skipped, therefore leaves its view
        // hidden.
        hideCarSizeOptionsLayout();
        hideServiceOptionsLayout();
        hideCarTypeOptionsLayout();
        hidePaymentOptionsLayout();
        // Any exception in this block, such as a null address getter or a NumberFormatException
        // from a non-numeric bitmask, is reported as SEVERE. All remaining steps in the block are
        // then skipped.
        try {
            // A company without an id is shown in web-search style: a different type icon, no
            // rating button, no rating bar, and a "no rating" text.
            if (companyData.getCompanyId() == null || companyData.getCompanyId().equals(null) ||
                    companyData.getCompanyId().trim().equals("")) {
                imvCompanyType.setBackgroundResource(R.drawable.web_search_result);
                ratingButton.setVisibility(View.GONE);
                txtRating.setText(R.string.no_rating_avail);
                ratinBar.setVisibility(View.GONE);
            } else {
                // Only company type "1" gets the cab icon. Every other value, including an empty
                // one, gets the private cab icon.
                if (companyData.getCompanyType().equals("1")) {
                    imvCompanyType.setBackgroundResource(R.drawable.cab_small);
                } else {
                    imvCompanyType.setBackgroundResource(R.drawable.private_cab_small);
                }
            }
            this.txtComName.setText(companyData.getCompanyName());
            this.txtPhone.setText(companyData.getOrderPhone());
            // The favorite action and star are shown only for companies with an id outside 118
            // mode. The icon and star then follow companyData.isFavorite().
            if ((companyData.getCompanyId() == null)
                    || (companyData.getCompanyId().equals(""))
                    || (MellabexLib.is118())) {
                hideFavoriteButton();

                imvFavorite.setVisibility(View.INVISIBLE);

            } else if (companyData.isFavorite()) {
                showFavoriteButton();

                imvFavorite.setVisibility(View.VISIBLE);

                makeFavorite();

                imvFavorite.setImageResource(R.drawable.themed_ratingbar_star);
            } else {
                showFavoriteButton();

                imvFavorite.setVisibility(View.VISIBLE);

                removeFavorite();

                imvFavorite.setImageResource(R.drawable.themed_ratingbar_star_off);
            }
            // Joins the non-empty parts with newlines. For example, address1 "1 High St", city
            // "Leeds" and postcode "LS1" give "1 High St\nLeeds\n LS1"; the leading space comes
            // from the empty state.
            this.sbAddress = new StringBuilder();
            if (!companyData.getCompanyAddress1().equals("")) {
                this.sbAddress.append(companyData.getCompanyAddress1());
            }
            if (!companyData.getCompanyAddress2().equals("")) {
                this.sbAddress.append("\n" + companyData.getCompanyAddress2());
            }
            if (!companyData.getCompanyCity().equals("")) {
                this.sbAddress.append("\n" + companyData.getCompanyCity());
            }
            // State and postcode share one line, which is added when either of them is non-empty.
            if (!companyData.getCompanyState().equals("") || !companyData.getCompanyPostcode().equals("")) {
                this.sbAddress.append("\n" + companyData.getCompanyState() + " " + companyData.getCompanyPostcode());
            }
            if (!companyData.getCompanyCountry().equals("")) {
                this.sbAddress.append("\n" + companyData.getCompanyCountry());
            }
            this.txtAdd01.setText(this.sbAddress);


            String car = companyData.getCarSizesBitmask();
            String strRev = null;
            String serviceType = companyData.getServicesBitmask();
            String carType = companyData.getCarTypesBitmask();
            String paymentType = companyData.getPaymentTypesBitmask();

            // The stored rating is halved for the bar, so 9 with getnumRating() 12 shows half of 9
            // on the bar and "12 ratings". A rating of 0 or less leaves the bar and text as the
            // layout set them.
            if (companyData.getrating() > 0) {
                this.ratinBar.setRating(companyData.getrating() / 2);
                this.txtRating.setText(companyData.getnumRating() + " ratings");
            }
            // The string is parsed as a decimal integer, written in binary and reversed so that
            // index 0 is the least significant bit. For example, "6" becomes "110", then "011", so
            // txtCar4 and txtCar5 are shown.
            if (!car.equals(null) && !car.equals("0") && !car.equals("")) {
                // True only when the string parses to zero, for example "00", which gets past the
                // "0" text check above.
                if (Integer.toBinaryString(Integer.parseInt(car)).equals("0")) {
                    this.lnrCar.setVisibility(View.GONE);
                } else {
                    String binary = Integer.toBinaryString(Integer.parseInt(car));
                    strRev = reverseString(binary);
                    displayCarsizeBitMark(strRev);
                }
            } else {
                this.lnrCar.setVisibility(View.GONE);
            }

            // Same decoding as the car sizes. For example, "258" gives "100000010", reversed
            // "010000001", which shows lnr27by7 (index 1) and lnrBaby (index 8).
            if (!serviceType.equals(null) && !serviceType.equals("0") && !serviceType.equals("")) {
                if (Integer.toBinaryString(Integer.parseInt(serviceType)).equals("0")) {
                    this.txtServiceType.setVisibility(View.GONE);
                    this.lnrServiceAvail.setVisibility(View.GONE);
                } else {
                    String binary_ServiceType = Integer.toBinaryString(Integer.parseInt(serviceType));
                    strRev = reverseString(binary_ServiceType);
                    displayServicesBitmask(strRev);
                }
            } else {
                this.txtServiceType.setVisibility(View.GONE);
                this.lnrServiceAvail.setVisibility(View.GONE);
            }

            // Same decoding. For example, "3" gives "11", so lnrMinicab and lnrExecutive are
            // shown.
            if (!carType.equals(null) && !carType.equals("0") && !carType.equals("")) {
                if (Integer.toBinaryString(Integer.parseInt(carType)).equals("0")) {
                    this.txtCarType.setVisibility(View.GONE);
                    this.lnrCarType.setVisibility(View.GONE);
                } else {
                    String binary_Cartype = Integer.toBinaryString(Integer.parseInt(carType));
                    strRev = reverseString(binary_Cartype);
                    displayCarTypesBitmask(strRev);
                }
            } else {
                this.txtCarType.setVisibility(View.GONE);
                this.lnrCarType.setVisibility(View.GONE);
            }

            // Same decoding. For example, "5" gives "101", so imgCheque and imgMasterCard are
            // shown.
            if (!paymentType.equals(null) && !paymentType.equals("0") && !paymentType.equals("")) {
                if (Integer.toBinaryString(Integer.parseInt(paymentType)).equals("0")) {
                    this.txtPaymentType.setVisibility(View.GONE);
                    this.lnrPaymentType.setVisibility(View.GONE);
                } else {
                    String binary_payment = Integer.toBinaryString(Integer.parseInt(paymentType));
                    strRev = reverseString(binary_payment);
                    displayPaymentTypesBitmask(strRev);
                }
            } else {
                this.txtPaymentType.setVisibility(View.GONE);
                this.lnrPaymentType.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // The failure is only reported; the views already filled keep their values and the
            // rest stay in their hidden or default state.
            new SystemReport(this, ex, "CompanyDetails", SystemReport.SEVERE);
        }

        //Rating bars OnRatingBarChangeListener event
        this.ratinBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Any change to the bar, whether from the user or from code, immediately resets it
                // to half the stored rating, so the shown value cannot drift.
                ratinBar.setRating(companyData.getrating() / 2);
            }
        });

        // Gives the address row a press highlight, and opens the map screen when the finger lifts.
        this.lnrAddress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //Touch Started
                    lnrAddress.setBackgroundColor(getResources().getColor(R.color.blue));

                    // Resets the colour after one second so the highlight also clears when no
                    // ACTION_UP follows, for example when the gesture is cancelled.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lnrAddress.setBackgroundColor(getResources().getColor(R.color.white));
                        }
                    }, 1 * 1000);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    //lift up
                    lnrAddress.setBackgroundColor(getResources().getColor(R.color.white));

                    Bundle b = new Bundle();

                    // The map screen receives the company inside a nested Bundle stored under the
                    // "bundle" extra, not as a top-level extra.
                    b.putSerializable("companyData", companyData);
                    Intent i = new Intent(CompanyDetails.this, CompanyMapScreenv2.class);
                    i.putExtra("bundle", b);
                    startActivity(i);
                }
                // Returning true for ACTION_DOWN is what makes the view keep delivering the later
                // ACTION_UP to this listener.
                return true;
            }
        });

        //Event handler for the clicking on "Improve your listing"
        this.frmIsYourCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Events when clicking on button "Improve your listing"
                Intent intent = new Intent(CompanyDetails.this, ImproveListing.class);
                // Passes the company name and the formatted address built in initUI, so sbAddress
                // must already be set when this is clicked.
                intent.putExtra("companyName", companyData.getCompanyName());
                intent.putExtra("companyAddress", CompanyDetails.this.sbAddress.toString());
                startActivity(intent);
            }
        });

        //Event handler for the clicking of button "rating"
        this.ratingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CompanyDetails.this, Rating.class);
                Bundle b = new Bundle();

                b.putSerializable("companyData", companyData);

                // Always passes -1 as the list index. The bar value is cast to an int, so 3.5
                // stars is sent as 3.
                i.putExtra("listDataIndex", -1);
                i.putExtra("rating", Integer.valueOf((int) ratinBar.getRating()));
                i.putExtra("bundle", b);

                //Events when clicking on button "rating"
                startActivity(i);
            }
        });

        this.txtCallImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Save Recent call to db
                if (companyData.getOrderPhone().trim().equals(null) ||
                        companyData.getOrderPhone().trim().equals("")) {
                    showMessage(getString(R.string.cd_error_when_calling), getString(R.string.no_phone));

                } else {
                    // Records the company with the value 1, whereas the favorite path passes 0.
                    // The call intent is started afterwards, so the record is written even if the
                    // call fails to launch.
                    DBHelper.getInstance(CompanyDetails.this).addCabCompany(companyData, 1);
                    Intent mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + companyData.getOrderPhone()));
                    startActivity(mIntent);

                    // The call log is sent off the UI thread and only for companies with a
                    // non-empty id. The id is passed to CommonUtils.DoSendCallLogTask through
                    // AsyncTaskExecutor.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //If company does not have id then return
                                if (companyData.getCompanyId() == null ||
                                        companyData.getCompanyId().toString().trim().equals("")) {
                                    return;
                                }
                                String[] recent = {companyData.getCompanyId()};
                                AsyncTaskExecutor.execute(new CommonUtils.DoSendCallLogTask(), recent);
                            } catch (Exception ex) {
                                new SystemReport(CompanyDetails.this, ex, "CompanyDetails", SystemReport.WARNING);
                                // Safe to call from this worker thread, because showMessage posts
                                // the dialog to the main-thread handler; it is dropped if the
                                // screen is no longer active.
                                showMessage(getString(R.string.cd_error_in_thread), ex.toString());
                            }
                        }
                    }).start();

                }

            }
        });

        // Hide all details for 118 companies
        if (MellabexLib.is118()) {
            // In 118 mode, every option section is hidden regardless of what the bitmasks decoded
            // above.
            lnrCar.setVisibility(View.GONE);
            txtPaymentType.setVisibility(View.GONE);
            lnrPaymentType.setVisibility(View.GONE);
            txtServiceType.setVisibility(View.GONE);
            lnrServiceAvail.setVisibility(View.GONE);
            txtCarType.setVisibility(View.GONE);
            lnrCarType.setVisibility(View.GONE);
        }

        // The Improve listing button ends every initUI run INVISIBLE, keeping its space in the
        // layout; its click listener is still attached.
        hideImproveListing();

    }

    /**
     * Draws the call button as an icon-font glyph, centred and tinted with the dynamic theme
     * colour.
     */
    private void setPhoneButton() {
        txtCallImage.setTypeface(IconFontUtils.FONT);
        txtCallImage.setTextColor(DynamicColors.getColouredItem());
        txtCallImage.setGravity(Gravity.CENTER);
        txtCallImage.setText(getResources().getString(R.string.icon_font_phone));
    }

    private void showImproveListing() {
        this.frmIsYourCompany.setVisibility(View.VISIBLE);
    }

    private void hideImproveListing() {
        this.frmIsYourCompany.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides each of the five payment images; displayPaymentTypesBitmask reveals them again bit by
     * bit.
     */
    private void hidePaymentOptionsLayout() {
        this.imgCheque.setVisibility(View.GONE);
        this.imgVisa.setVisibility(View.GONE);
        this.imgMasterCard.setVisibility(View.GONE);
        this.imgSolo.setVisibility(View.GONE);
        this.imgAmericanExpress.setVisibility(View.GONE);
    }

    /**
     * Hides each of the nine car-type rows that displayCarTypesBitmask can reveal.
     */
    private void hideCarTypeOptionsLayout() {
        this.lnrMinicab.setVisibility(View.GONE);
        this.lnrExecutive.setVisibility(View.GONE);
        this.lnrLimousine.setVisibility(View.GONE);
        this.lnrMinibus.setVisibility(View.GONE);
        this.Chauffeur.setVisibility(View.GONE);
        this.lnrSchoolBus.setVisibility(View.GONE);
        this.lnrContact.setVisibility(View.GONE);
        this.lnrDriveGuide.setVisibility(View.GONE);
        this.lnrMotorbikes.setVisibility(View.GONE);
    }

    /**
     * Hides each of the nine service rows that displayServicesBitmask can reveal.
     */
    private void hideServiceOptionsLayout() {
        this.lnr27by7.setVisibility(View.GONE);
        this.lnrAirConditional.setVisibility(View.GONE);
        this.lnrAirPort.setVisibility(View.GONE);
        this.lnrBaby.setVisibility(View.GONE);
        this.lnrBusinessAc.setVisibility(View.GONE);
        this.lnrCourier.setVisibility(View.GONE);
        this.lnrDisableAccess.setVisibility(View.GONE);
        this.lnrFemaleDriver.setVisibility(View.GONE);
        this.lnrLargeLuggage.setVisibility(View.GONE);
    }

    /**
     * Hides each of the five car-size labels that displayCarsizeBitMark can reveal.
     */
    private void hideCarSizeOptionsLayout() {
        this.txtCar2.setVisibility(View.GONE);
        this.txtCar4.setVisibility(View.GONE);
        this.txtCar5.setVisibility(View.GONE);
        this.txtCar6.setVisibility(View.GONE);
        this.txtCar8.setVisibility(View.GONE);
    }

    //Reverse the bitmask selected
    private static String reverseString(String source) {
        // Copies the characters from last to first. For example, "110" becomes "011", which puts
        // the least significant bit at index 0 for the display methods.
        int i, len = source.length();
        StringBuffer dest = new StringBuffer(len);

        for (i = (len - 1); i >= 0; i--)
            dest.append(source.charAt(i));
        return dest.toString();
    }

    //Display the carsize bitmask selected
    private void displayCarsizeBitMark(String data) throws Exception {
        // Maps bit indexes 0 to 4 to txtCar2, txtCar4, txtCar5, txtCar6 and txtCar8. Higher bits
        // fall through the switch and are ignored, and an empty string shows nothing.
        if (!data.equals("")) {
            for (int i = 0; i < data.length(); i++) {
                char c = data.charAt(i);
                switch (i) {
                    case 0:
                        // Each character comes from Integer.toBinaryString, so it is '0' or '1';
                        // only '1' makes the view visible.
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.txtCar2.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 1:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.txtCar4.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.txtCar5.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 3:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.txtCar6.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 4:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.txtCar8.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        }
    }

    //Display the services bitmask selected
    private void displayServicesBitmask(String data) throws Exception {
        // Maps bit indexes 0 to 8 in the order disabled access, 24/7, airport, air conditioning,
        // courier, business account, large luggage, female driver and baby. Bits above 8 are
        // ignored.
        if (!data.equals("")) {
            for (int i = 0; i < data.length(); i++) {
                char c = data.charAt(i);
                switch (i) {
                    case 0:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnrDisableAccess.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 1:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnr27by7.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnrAirPort.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 3:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnrAirConditional.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 4:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnrCourier.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 5:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnrBusinessAc.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 6:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnrLargeLuggage.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 7:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnrFemaleDriver.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 8:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnrBaby.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Maps bit indexes 0 to 8 to minicab, executive, limousine, minibus, Chauffeur, school bus,
     * contact, drive guide and motorbikes rows. Higher bits are ignored.
     */
    private void displayCarTypesBitmask(String data) throws Exception {
        if (!data.equals("")) {
            for (int i = 0; i < data.length(); i++) {
                char c = data.charAt(i);
                switch (i) {
                    case 0:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnrMinicab.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 1:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnrExecutive.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnrLimousine.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 3:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnrMinibus.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 4:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.Chauffeur.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 5:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnrSchoolBus.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 6:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnrContact.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 7:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnrDriveGuide.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 8:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.lnrMotorbikes.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Maps bit indexes 0 to 4 to the cheque, Visa, MasterCard, Solo and American Express images.
     * Higher bits are ignored.
     */
    private void displayPaymentTypesBitmask(String data) throws Exception {
        if (!data.equals("")) {
            for (int i = 0; i < data.length(); i++) {
                char c = data.charAt(i);
                switch (i) {
                    case 0:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.imgCheque.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 1:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.imgVisa.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.imgMasterCard.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 3:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.imgSolo.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 4:
                        if (Integer.parseInt(String.valueOf(c)) == 1) {
                            this.imgAmericanExpress.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Can be called from any thread: the dialog is built on the main thread through mHandler.
     */
    private void showMessage(final String title, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, not when it is posted, so a message posted
                // before onPause is still dropped.
                if (mActive) {
                    DialogUtils.showMessageDialog(CompanyDetails.this, title, message);
                }
            }
        });
    }

    /**
     * Called again after every invalidateOptionsMenu from the favorite helpers. It shows or hides
     * the single action item and picks its icon from the two favorite flags.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // Inflates only when the item is missing, so repeated invalidations do not add duplicate
        // items to the menu.
        if (menu.findItem(R.id.action_action) == null) {
            inflater.inflate(R.menu.actionbar_menu, menu);
        }

        MenuItem actionMenu = menu.findItem(R.id.action_action);
        if (this.mShouldFavoriteButtonBeShown) {
            actionMenu.setVisible(true);
            // The title is cleared so the item shows only the icon-font glyph that
            // setUpActionButton applies.
            actionMenu.setTitle("");
            if (this.mIsAlreadyFavorite) {
                setUpActionButton(actionMenu, R.string.icon_font_fav_on);
            } else {
                setUpActionButton(actionMenu, R.string.icon_font_fav_off);
            }

        } else {
            actionMenu.setVisible(false);
        }

        return true;
    }

    /**
     * Toggles favorite status when the action item is tapped. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        if (item.getItemId() == R.id.action_action) {
            try {
                // The current state is taken from companyData, not from mIsAlreadyFavorite, so the
                // data object decides which way the toggle goes.
                boolean fav = this.companyData.isFavorite();
                //if company is already favorite then remove from
                //favorite and change picture
                if (fav) {
                    this.companyData.setFavorite(false);
                    DBHelper.getInstance(this).removeCabFromFavorite(companyData.getCompanyId());
                    removeFavorite();
                    this.imvFavorite.setImageResource(R.drawable.themed_ratingbar_star_off);
                    //Save fav status to cached object; if coming from company list
                    if (this.listDataIndex != -1) {
                        // Keeps the cached company list in step, so the list reflects the change
                        // without reloading when the user goes back.
                        CompanyListv2.mCabCompanyList.get(this.listDataIndex).setFavorite(false);
                    }
                }
                //if not favorite then add to favorite and change picture
                else {
                    this.companyData.setFavorite(true);
                    // Adding a favorite stores the whole company with the value 0. Removing one
                    // deletes it by id only.
                    DBHelper.getInstance(this).addCabCompany(companyData, 0);
                    makeFavorite();
                    this.imvFavorite.setImageResource(R.drawable.themed_ratingbar_star);

                    //Save fav status to cached object; if coming from company list
                    if (this.listDataIndex != -1) {
                        CompanyListv2.mCabCompanyList.get(this.listDataIndex).setFavorite(true);
                    }
                }

            } catch (Exception ex) {
                new SystemReport(this, ex, "CompanyDetails", SystemReport.SEVERE);
            }
            // The item counts as handled even when the toggle threw and was only reported.
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Each of these four helpers sets one flag and then invalidates the menu, so
     * onPrepareOptionsMenu runs again with the new value.
     */
    private void showFavoriteButton() {
        this.mShouldFavoriteButtonBeShown = true;
        ActivityCompat.invalidateOptionsMenu(this);
    }

    private void hideFavoriteButton() {
        this.mShouldFavoriteButtonBeShown = false;
        ActivityCompat.invalidateOptionsMenu(this);
    }

    /**
     * Marks the action icon as favorite-on. Callers set the star image themselves.
     */
    private void makeFavorite() {
        this.mIsAlreadyFavorite = true;
        ActivityCompat.invalidateOptionsMenu(this);
    }

    /**
     * Marks the action icon as favorite-off. Callers set the star image themselves.
     */
    private void removeFavorite() {
        this.mIsAlreadyFavorite = false;
        ActivityCompat.invalidateOptionsMenu(this);
    }

}

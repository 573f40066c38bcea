/*
 * A compound row view with a label, a value and a comment, styled from XML attributes. The
 * constructor inflates the row layout into itself and reads type, label, comment and text colour
 * from the CabCreditRow styleable. It then picks light or dark grey curved backgrounds according
 * to the type and records the value view's starting text size. setCabCreditValue later writes the
 * number: the lighter type shows it as formatted currency, and any other type shows it as a whole
 * number.
 */
package com.mellabex.library.cabcredit;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mellabex.library.R;
import com.mellabex.library.utils.CurrencyUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class CabCreditRow extends LinearLayout {

  /**
   * Values of the type attribute. Any value other than LIGHTER_TYPE gets the darker backgrounds
   * and the integer display.
   */
  public static final int LIGHTER_TYPE = 0;
  public static final int DARKER_TYPE = 1;
  
  private int mType = LIGHTER_TYPE;
  /**
   * Value text size as the layout first set it, captured once so that the shrink in
   * setCabCreditValue is measured from this baseline and does not compound over repeated calls.
   */
  private float mValueTextSizePx;

  public CabCreditRow(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (inflater != null) {
      // Inflates the row layout as children of this LinearLayout, so the findViewById calls below
      // resolve inside the row.
      View.inflate(context, R.layout.cab_credit_row, this);
    }
    // Get AttributeSet (if any attribute is not set its value will be assumed null)
    TypedArray typedArray = context.obtainStyledAttributes(attrs,
        R.styleable.CabCreditRow);
    // Get references for all the views.
    UbiTextView labelTV = (UbiTextView) findViewById(R.id.cabCreditCreditLabelTV);
    UbiTextView valueTV = (UbiTextView) findViewById(R.id.cabCreditCreditValueTV);
    UbiTextView commentTV = (UbiTextView) findViewById(R.id.cabCreditCreditCommentTV);
    // Read values of attributes from the set.
    mType = typedArray.getInt(R.styleable.CabCreditRow_type, LIGHTER_TYPE);
    mValueTextSizePx = valueTV.getTextSize();
    // A label or comment attribute that is not set comes back as null.
    String label = typedArray.getString(R.styleable.CabCreditRow_label);
    String comment = typedArray.getString(R.styleable.CabCreditRow_comment);
    // If no text colour is given, it falls back to the black colour resource, and the same colour
    // is applied to all three text views.
    int textColor = typedArray.getColor(R.styleable.CabCreditRow_textColor, getResources().getColor(R.color.black));
    // Set values read from AttributeSet.
    if (mType == LIGHTER_TYPE) {
      labelTV.setBackgroundResource(R.drawable.box_gray_left_top_curved);
      valueTV.setBackgroundResource(R.drawable.box_gray_right_top_curved);
      commentTV.setBackgroundResource(R.drawable.box_gray_right_left_bottom_curved);
    } else {
      labelTV.setBackgroundResource(R.drawable.box_dark_gray_left_top_curved);
      valueTV.setBackgroundResource(R.drawable.box_dark_gray_right_top_curved);
      commentTV.setBackgroundResource(R.drawable.box_dark_gray_right_left_bottom_curved);
    }
    labelTV.setText(label);
    commentTV.setText(comment);
    labelTV.setTextColor(textColor);
    valueTV.setTextColor(textColor);
    commentTV.setTextColor(textColor);
    //Recycle TypedArray.
    typedArray.recycle();
  }

  /**
   * Sets balance.
   * @param value
   */
  public void setCabCreditValue(float value) {
    UbiTextView valueTV = (UbiTextView) findViewById(R.id.cabCreditCreditValueTV);
    if (mType == LIGHTER_TYPE) {
      // Large balances get a font 10 px smaller than the baseline. For example, 1250.5 is drawn at
      // baseline minus 10 px, while 999.99 leaves the current size untouched.
      if (value >= 1000) {
        valueTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, mValueTextSizePx - 10);
      }
      // The formatted currency string is parsed as HTML, so any markup it contains is rendered
      // rather than shown literally.
      valueTV.setText(Html.fromHtml(formatBalance(value)));
    } else {
      // The cast truncates toward zero, so for example 12.9 shows as 12.
      valueTV.setText("" + (int)value);
    }
  }
  
  /**
   * Format customer's balance.
   */
  private String formatBalance(float balance) {
	  return CurrencyUtils.getFormattedCurrencyWithSymbolForCabCreditRow(balance);
  }
}

/*
 * Compound row of an icon and a label: init inflates R.layout.icon_text into this RelativeLayout
 * and binds the IconView and UbiTextView children, which every setter then writes to. Both
 * constructors call init first, so the children exist before the XML attributes iconFont and text
 * are applied. The colour and size setters update both children together so the icon and label
 * stay matched.
 */
package com.mellabex.library.viewsutils.iconviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.mellabex.library.R;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * 
 *  Decorates an icon - text
 *
 */
public class UbiIconTextView extends RelativeLayout {
	
	private IconView mIconIV = null;
	private UbiTextView mTextUTV = null;

	/**
	 * This constructor runs init, so both child views are inflated and bound.
	 */
	public UbiIconTextView(Context context) {
        super(context);
        init();
    }

    public UbiIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init();
        
        // Attributes are read after init because they are written into the inflated children; the
        // TypedArray is recycled in finally even if a read throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconTextView, 0, 0);
        try {
        	
        	mIconIV.setText(a.getString(R.styleable.IconTextView_iconFont));
        	mTextUTV.setText(a.getString(R.styleable.IconTextView_text));
        	
        } finally {
            a.recycle();
        }
    }

    
    private void init() {
    	
        inflate(getContext(), R.layout.icon_text, this);
        
        mIconIV = findViewById(R.id.iconIV);
        mTextUTV = findViewById(R.id.textUTV);
    }

    
    /**
     * Sets the text
     */
    public void setText(String text) {
    	// A leading space separates the label from the icon, and getText returns it too, so
    	// setText("Go") reads back as " Go".
    	mTextUTV.setText(" " + text);
    }
    
    
    /**
     * Sets the icon font 
     * 
     * @param icon
     */
    public void setIcon(String icon) {
    	mIconIV.setText(icon);
    }

    
    /**
     * Sets the text color
     */
    public void setTextColor(int color) {
    	
    	mTextUTV.setTextColor(color);
    	mIconIV.setTextColor(color);
    }
    
    
    /**
     * sets the text size
     */
    public void setTextSize(int size) {
    	mTextUTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    	mIconIV.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
    
    
    /**
     * Retrieves the text
     */
    public String getText() {
    	return mTextUTV.getText().toString();
    }
    
    
} // class

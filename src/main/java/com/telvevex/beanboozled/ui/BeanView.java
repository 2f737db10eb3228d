/*
 * Shows one flavor as a vertically centred image with a name, an optional alternate name and a
 * separator, all inflated from a layout into this LinearLayout. Each constructor sets layout
 * options, inflates the children, reads the XML attributes when it has them and then calls
 * updateViews, which needs both the inflated children and the final flavorId and inStock values.
 * The setters change that same state and call updateViews again. Lookups go through
 * Flavors.getFlavorInfo, and an out-of-stock flavor is drawn with a dimmed image and out-of-stock
 * text.
 */
package com.telvevex.beanboozled.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevex.beanboozled.Flavors;
import com.telvevex.beanboozled.R;

public class BeanView extends LinearLayout
{
    //=========================================================================
    public static final int INVALID_FLAVOR_ID = 0;

    //=========================================================================
    private int flavorId = INVALID_FLAVOR_ID;
    /**
     * Defaults to true, so a flavor set from code without a stock flag shows its real name.
     */
    private boolean inStock = true;

    //=========================================================================
    private ImageView image;
    private TextView name;
    private TextView altName;
    /**
     * Visible only when the flavor has an alternate name, together with altName.
     */
    private View separator;

    //=========================================================================
    public BeanView( Context context ) {
        super( context );

        setLayoutOptions();
        inflateViews( context );
        // Without attributes flavorId is still INVALID_FLAVOR_ID here, so this call changes
        // nothing and the inflated layout keeps its own contents.
        updateViews();
    }

    //=========================================================================
    public BeanView( Context context, AttributeSet attrs ) {
        super( context, attrs );

        setLayoutOptions();
        inflateViews( context );
        // Must run before updateViews so that the flavor and stock state from XML are what gets
        // rendered.
        applyCustomAtrributes( context, attrs );
        updateViews();
    }

    //=========================================================================
    public BeanView( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );

        setLayoutOptions();
        inflateViews( context );
        applyCustomAtrributes( context, attrs );
        updateViews();
    }

    //=========================================================================
    public int getFlavorId() {
        return flavorId;
    }

    //=========================================================================
    public void setFlavorId( int id ) {
        // Setting the same id again skips the refresh and the relayout.
        if( id != flavorId ) {
            flavorId = id;
            updateViews();
            invalidate();
            // The image and text may change size, so a new layout pass is needed as well as a
            // redraw.
            requestLayout();
        }
    }

    //=========================================================================
    public void setFlavorId( int id, boolean inStock ) {
        // Records whether either value changed, so both changes share one refresh; if neither
        // changed, nothing is redrawn.
        boolean dirty = false;

        if( id != flavorId ) {
            flavorId = id;
            dirty = true;
        }

        if( inStock != this.inStock ) {
            this.inStock = inStock;
            dirty = true;
        }

        if( dirty ) {
            updateViews();
            invalidate();
            requestLayout();
        }
    }

    //=========================================================================
    public void setTextSize( float textSize ) {
        // The size is taken in pixels and applied to both labels so they stay the same size.
        if( name != null ) {
            name.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );
        }

        if( altName != null ) {
            altName.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );
        }
    }

    //=========================================================================
    public boolean getInStock() {
        return inStock;
    }

    //=========================================================================
    public void setInStock( boolean inStock ) {
        // Refreshes on every call, even when the value is unchanged, and asks only for a redraw.
        this.inStock = inStock;
        updateViews();
        invalidate();
    }

    //=========================================================================
    private void setLayoutOptions() {
        setGravity( Gravity.CENTER );
        setOrientation( LinearLayout.VERTICAL );
        setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
    }

    //=========================================================================
    private void inflateViews( Context context ) {
        LayoutInflater li = LayoutInflater.from( context );
        // Passing this as the root attaches the inflated children directly to this layout.
        li.inflate( R.layout.view_beanview, this );

        image = (ImageView)findViewById( R.id.__beanview_image );
        name = (TextView)findViewById( R.id.__beanview_name );
        altName = (TextView)findViewById( R.id.__beanview_altname );
        separator = findViewById( R.id.__beanview_separator );
    }

    //=========================================================================
    private void applyCustomAtrributes( Context context, AttributeSet attrs ) {
        TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.BeanView, 0, 0 );

        try {
            // attribute 0: flavor id, attribute 1: in stock
            flavorId = a.getResourceId( 0, INVALID_FLAVOR_ID );
            inStock = a.getBoolean( 1, true );
        }
        finally {
            // Runs in finally so the TypedArray is recycled even if reading an attribute throws.
            a.recycle();
        }
    }

    //=========================================================================
    private void updateViews() {
        //---------------------------------------------------------------------
        if( flavorId != INVALID_FLAVOR_ID ) {
            //-----------------------------------------------------------------
            Flavors.FlavorInfo flavorInfo = Flavors.getFlavorInfo(flavorId);
            // An unknown id leaves the views exactly as they were, including any earlier flavor.
            if (flavorInfo != null) {
                //-------------------------------------------------------------
                // T H E   I M A G E   I S   A L W A Y S   V A L I D   I F   T H E   F L A V O R   E X I S T S
                //-------------------------------------------------------------
                image.setImageResource(flavorInfo.drawableResId);

                //-------------------------------------------------------------
                // D I F F E R E N T   H A N D L I N G   D E P E N D I N G   I F   I N   S T O C K
                //-------------------------------------------------------------
                if(inStock) {
                    //---------------------------------------------------------
                    image.setAlpha(1f);
                    name.setText(flavorInfo.nameResId);

                    //---------------------------------------------------------
                    // H A N D L E   T H E   A L T   F L A V O R   I F   I T   E X I S T S
                    //---------------------------------------------------------
                    if (flavorInfo.hasAltFlavor) {
                        altName.setText(flavorInfo.altNameResId);
                        altName.setVisibility(View.VISIBLE);
                        separator.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE still reserves space, so filling it with the name keeps that
                        // reserved line the same size as the visible name line.
                        altName.setText(flavorInfo.nameResId);
                        altName.setVisibility(View.INVISIBLE);
                        separator.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    //---------------------------------------------------------
                    image.setAlpha(0.4f);
                    // Both labels get the out-of-stock text while altName and the separator stay
                    // hidden, and the image is faded to 40% opacity.
                    name.setText(R.string.flavor_out_of_stock);
                    altName.setText(R.string.flavor_out_of_stock);
                    altName.setVisibility(View.INVISIBLE);
                    separator.setVisibility(View.INVISIBLE);
                }

            }
        }
    }
}

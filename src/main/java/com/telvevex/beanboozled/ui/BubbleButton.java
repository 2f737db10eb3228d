package com.telvevex.beanboozled.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.beanboozled.R;

/**
 * Clickable frame that inflates a layout holding a text label over an image, with the text sized
 * from the image height.
 */
public class BubbleButton extends FrameLayout
{
    //=========================================================================
    // V A R I A B L E S
    //=========================================================================
    private TextView textView;
    private ImageView imageView;

    //=========================================================================
    public BubbleButton( Context context ) {
        super( context );

        setLayoutOptions();
        // No custom attributes are applied here, so neither the text attribute nor the custom font
        // is set.
        inflateViews( context, null );
    }

    //=========================================================================
    public BubbleButton( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        setLayoutOptions();
        inflateViews( context, attrs );
        applyCustomAtrributes( context, attrs );
    }

    //=========================================================================
    public BubbleButton( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        setLayoutOptions();
        inflateViews( context, attrs );
        applyCustomAtrributes( context, attrs );
    }

    //=========================================================================
    // T E X T   A C C E S S   M E T H O D S
    //=========================================================================
    public void setText( int resId ) {
        if( textView != null ) {
            textView.setText( resId );
        }
    }

    //=========================================================================
    public void setText( int resId, TextView.BufferType type ) {
        if( textView != null ) {
            textView.setText( resId, type );
        }
    }

    //=========================================================================
    public void setText( char[] text, int start, int len ) {
        if( textView != null ) {
            textView.setText( text, start, len );
        }
    }

    //=========================================================================
    public void setText( CharSequence text ) {
        if( textView != null ) {
            textView.setText( text );
        }
    }

    //=========================================================================
    public void setText( CharSequence text, TextView.BufferType type ) {
        if( textView != null ) {
            textView.setText( text, type );
        }
    }

    //=========================================================================
    public CharSequence getText() {
        if( textView != null ) {
            return textView.getText();
        }

        return null;
    }

    //=========================================================================
    // L A Y O U T
    //=========================================================================
    private void setLayoutOptions() {
        setClickable( true );
    }

    //=========================================================================
    // U I   S E T U P   O P E R A T I O N S
    //=========================================================================
    private void inflateViews( Context context, AttributeSet attrs ) {
        //---------------------------------------------------------------------
        // R E A D   T H E   S T Y L E   I F   P R E S E N T
        //---------------------------------------------------------------------
        int resId = R.layout.view_bubblebutton;

        // attrs is null for the one-argument constructor, which therefore always uses the default
        // layout.
        if( attrs != null ) {
            TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.BubbleButton, 0, 0 );
            if( a != null ) {
                try {
                    // attribute 0: layout resource
                    resId = a.getResourceId( 0, resId );
                }
                finally {
                    a.recycle();
                }
            }
        }

        //---------------------------------------------------------------------
        // I N F L A T E   T H E   L A Y O U T
        //---------------------------------------------------------------------
        LayoutInflater li = LayoutInflater.from( context );
        li.inflate( resId, this );

        //---------------------------------------------------------------------
        textView = (TextView)findViewById( R.id.__bubblebutton_text );
        imageView = (ImageView)findViewById( R.id.__bubblebutton_image );
    }

    //=========================================================================
    private void applyCustomAtrributes( Context context, AttributeSet attrs ) {
        //---------------------------------------------------------------------
        // A P P L Y   C U S T O M   A T T R I B U T E S
        //---------------------------------------------------------------------
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BubbleButton, 0, 0);
        if( a != null ) {
            try {
                // attribute 1: button text
                CharSequence text = a.getText( 1 );
                if( text != null ) {
                    if (textView != null) {
                        textView.setText(text);
                    }
                }
            }
            finally {
                a.recycle();
            }
        }

        //---------------------------------------------------------------------
        // A P P L Y   T H E   C U S T O M   F O N T
        //---------------------------------------------------------------------
        if( textView != null ) {
            Typeface tf = TypefaceManager.getTypeface( context, "fonts/MyriadPro-Bold.otf");
            textView.setTypeface(tf);
        }
    }

    //=========================================================================
    // C O N T R O L   O P E R A T I O N S
    //=========================================================================
    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
        super.onLayout( changed, left, top, right, bottom );

        // Text and padding follow the image's measured height. A 100 px image gives 45 px text and
        // 10 px bottom padding, which keeps the label proportional at any button size.
        int size = imageView.getMeasuredHeight();
        textView.setTextSize( TypedValue.COMPLEX_UNIT_PX, size * 0.45f );
        textView.setPadding( 0, 0, 0, Math.round( size * 0.10f ) );
    }
}

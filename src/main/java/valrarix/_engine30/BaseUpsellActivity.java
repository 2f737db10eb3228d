/*
 * Shows a dialog-styled screen that promotes another app. onCreate picks a layout by screen
 * orientation, fills a description and five bullet text views from protected string fields, and
 * wires three buttons to listeners. Each listener opens a web address with an ACTION_VIEW intent.
 * The fields are read only during onCreate, so a subclass must set them before super.onCreate
 * runs, for example in its field initializers, for its text to appear.
 */
package valrarix._engine30;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class BaseUpsellActivity extends Activity {

    /**
     * The upgrade listener appends this to the store address, so it decides which app's page
     * opens.
     */
    protected String FULL_VERSION_PACKAGE   = "valrarix.aquarium";
    protected String description = "default description";
    protected String bullet1 = "default bullet1";
    protected String bullet2 = "default bullet2";
    protected String bullet3 = "default bullet3";
    protected String bullet4 = "default bullet4";
    /**
     * Empty by default, so the fifth bullet view shows nothing unless a subclass sets a value.
     */
    protected String bullet5 = "";

    Context context;

    ButtonProductListener   productListener;
    ButtonUpgradeListener   upgradeListener;
    ButtonWebListener       webListener;

    /*******************************************************************************
     * Lifecycle Methods
     ******************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Holo dialog theme exists only from API 14, so older devices keep the theme the
        // activity already has; it must be applied before setContentView inflates the views.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	this.setTheme(android.R.style.Theme_Holo_Dialog);
        }

        context=this.getBaseContext();

        // Window features must be requested before setContentView, otherwise the framework throws
        // an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Orientation is read once here, so a rotation that recreates the activity runs this
        // choice again and loads the other layout.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	this.setContentView(R.layout.upsell_landscape);
        }
        else
        {
        	this.setContentView(R.layout.upsell);
        }

        /*
         *  Assign click handlers
         */

        Button b = (Button) findViewById(R.id.button_otherproducts);
        productListener = new ButtonProductListener();
        b.setOnClickListener(productListener);

        b = (Button) findViewById(R.id.button_upgrade);
        upgradeListener = new ButtonUpgradeListener();
        b.setOnClickListener(upgradeListener);

        b = (Button) findViewById(R.id.button_web);
        webListener = new ButtonWebListener();
        b.setOnClickListener(webListener);

        // The text is copied from the fields at this point, so changing a field later does not
        // update its view.
        TextView desc = (TextView) findViewById(R.id.upsell_desc);
        desc.setText(description);
        
        desc = (TextView) findViewById(R.id.upsell_bullet1);
        desc.setText(bullet1);
        
        desc = (TextView) findViewById(R.id.upsell_bullet2);
        desc.setText(bullet2);
        
        desc = (TextView) findViewById(R.id.upsell_bullet3);
        desc.setText(bullet3);
        
        desc = (TextView) findViewById(R.id.upsell_bullet4);
        desc.setText(bullet4);
        
        desc = (TextView) findViewById(R.id.upsell_bullet5);
        desc.setText(bullet5);
        
    }




    /*
     *  Listeners for the upsell buttons
     */

    private class ButtonUpgradeListener implements OnClickListener {
        public void onClick(View v) {
            // The address is built at click time, so it uses whatever FULL_VERSION_PACKAGE holds
            // when the button is pressed.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" +  FULL_VERSION_PACKAGE));
            startActivity(intent);
        }

    }

    private class ButtonProductListener implements OnClickListener {
        public void onClick(View v) {
            // Opens a fixed address that no field can change, unlike the upgrade button.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"));
            startActivity(intent);
        }
    }
    
    private class ButtonWebListener implements OnClickListener {
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example"));
            startActivity(intent);
        }
    }

    
    
}

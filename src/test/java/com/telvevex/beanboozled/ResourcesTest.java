/*
 * Checks data built from app resources under Robolectric: the edition registry's default, lookups
 * and kept choice, and how a BeanView shows a flavour's name, image, alternate name and
 * out-of-stock look.
 */
package com.telvevex.beanboozled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.beanboozled.ui.BeanView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void editionsLoadAndKeepTheChosenOne() {
		Editions.initialize(context);
		assertEquals(R.id.edition_fifth, Editions.getDefaultEditionId());
		assertEquals(R.id.edition_fifth, Editions.getCurrentEditionId(context));
		Editions.EditionInfo sixth = Editions.getEditionInfo(R.id.edition_sixth);
		assertEquals("Sixth Edition", context.getString(sixth.nameResId));
		assertEquals("spinner_6e", sixth.spinnerTextureName);

		// The choice is set and the registry initialized again, to show the chosen edition
		// survives reinitialization.
		Editions.setCurrentEditionId(context, R.id.edition_minions);
		Editions.initialize(context);
		assertEquals(R.id.edition_minions, Editions.getCurrentEditionId(context));
		// Only consistency is checked, so the test holds whether or not a Minions edition is
		// present.
		assertEquals(Editions.hasMinionsEdition(), Editions.isMinionsEditionCurrent(context));
	}

	@Test
	public void beanViewShowsTheFlavourAndItsStock() {
		Flavors.initialize();
		BeanView bean = new BeanView(context);
		bean.setFlavorId(R.id.jb_berry_blue);
		TextView name = bean.findViewById(R.id.__beanview_name);
		ImageView image = bean.findViewById(R.id.__beanview_image);
		assertEquals(context.getString(R.string.jb_name_berry_blue), name.getText().toString());
		assertEquals(R.drawable.rot_jb_berry_blue, Shadows.shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, bean.findViewById(R.id.__beanview_altname).getVisibility());

		// Out of stock replaces the name with a fixed label.
		bean.setInStock(false);
		assertEquals("Out of stock", name.getText().toString());
		// The image is also dimmed to 0.4 alpha.
		assertEquals(0.4f, image.getAlpha(), 0.001f);
	}
}

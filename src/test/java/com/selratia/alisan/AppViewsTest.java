/*
 * Exercises two views under Robolectric. The first is an image view that caps its width at a
 * fraction of a named ancestor's width and keeps its drawable's proportions. The second is a
 * preferences fragment that, placed in an activity, yields a list view with no preference screen
 * and no rows. Each test builds its own activity, so nothing carries from one to the other.
 */
package com.selratia.alisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppViewsTest
{
  @Test
  public void aspectRatioImageViewFitsItsDrawableWithinTheNamedAncestorsFraction()
  {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final AspectRatioImageView image = new AspectRatioImageView(activity,
      Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectFit, "width|height")
        .addAttribute(R.attr.aspectParentId, "@id/recycler")
        .addAttribute(R.attr.aspectWidthRatio, "0.5")
        .build());
    image.setImageResource(R.drawable.ic_play); // 64 x 40
    final FrameLayout ancestor = new FrameLayout(activity);
    // This id is the one aspectParentId names, so the 0.5 width ratio is taken of this view's 400
    // pixels, not of the LinearLayout between them.
    ancestor.setId(R.id.recycler);
    ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
    final LinearLayout parent = new LinearLayout(activity);
    parent.addView(image);
    ancestor.addView(parent);

    // Measuring the top of the tree is what runs the image's measure pass; the EXACTLY specs match
    // the 400 by 300 layout params set above.
    ancestor.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));

    // Half the ancestor's width caps the width at 200; the height follows the 64:40 ratio.
    assertEquals(200, image.getMeasuredWidth());
    // 200 × 40 / 64 = 125 exactly, so no rounding can shift the height.
    assertEquals(125, image.getMeasuredHeight());
  }

  @Test
  public void preferencesFragmentShowsAnEmptyScreenInsideAnActivity()
  {
    final AppCompatActivity activity =
      Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    // commitNow adds the fragment at once, so its view exists before the checks without running
    // the main looper.
    final AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
    activity.getSupportFragmentManager().beginTransaction()
      .add(android.R.id.content, fragment).commitNow();

    // A non-null list view shows the fragment built its view inside the activity.
    assertNotNull(fragment.getListView());
    assertNull(fragment.getPreferenceScreen());
    assertEquals(0, fragment.getListView().getChildCount());
  }
}

/*
 * Boots the app inside Robolectric while a ServiceHost is open, so the host closes however the
 * test ends. The activity comes from the -Dactivity property or else from this package's first
 * launcher entry. It is built through its full start-up, and the host is settled before anything
 * is read. The decor view is then laid out at a fixed 480 by 800 pixels, the bitmap's own size, so
 * the drawn screen fills the PNG exactly.
 */
package com.selratia.alisan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app the way Android does, with Robolectric as the host: the application, then the
 * launcher activity that the manifest names (or -Dactivity=Name), prints what its screen shows
 * and writes a PNG of it to target/screen.png. ServiceHost plays the host's part.
 * Run: mvn -q test -Dtest=StartApp [-Dactivity=Audio573126]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
  @Test
  public void start() throws Exception
  {
    // The host's part: the services run and bind, the media server serves the remote tracks.
    try (ServiceHost host = new ServiceHost())
    {
      System.out.println("Started application " + RuntimeEnvironment.getApplication().getClass()
        .getName());
      final String name = System.getProperty("activity", "");
      // Limiting the query to the app's package keeps launcher activities of other packages out of
      // entries.
      final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
      final List<ResolveInfo> entries =
        RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
      // -Dactivity takes a bare class name, which is prefixed here with the package; when there
      // are several launcher entries, the first one returned wins.
      final String className = !name.isEmpty() ? "com.selratia.alisan." + name
        : entries.isEmpty() ? null : entries.get(0).activityInfo.name;
      if (className == null)
      {
        System.out.println("The manifest names no launcher activity yet: only the application ran.");
        return;
      }

      @SuppressWarnings("unchecked")
      final Class<? extends Activity> activityClass =
        (Class<? extends Activity>) Class.forName(className);
      // setup drives the activity through create, start, post-create, resume and visible, with an
      // intent that keeps the launcher action and category but names the class.
      final Activity activity = Robolectric.buildActivity(activityClass,
        new Intent(launcher).setClassName(RuntimeEnvironment.getApplication(), className))
        .setup().get();
      host.settle();

      final View root = activity.getWindow().getDecorView();
      root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, 480, 800);
      System.out.println("Screen of " + className + ":");
      print(root);

      final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      // The path is resolved against the working directory, and the target folder must already
      // exist, as it does in a Maven build.
      final File png = new File("target/screen.png");
      try (FileOutputStream out = new FileOutputStream(png))
      {
        // PNG is lossless, so the quality of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Wrote " + png.getAbsolutePath());
    }
  }

  /**
   * Prints the non-empty text of every TextView depth first, button text included. An invisible or
   * gone view hides its whole subtree, and every line gets the same two-space indent whatever its
   * depth.
   */
  private static void print(View view)
  {
    if (view.getVisibility() != View.VISIBLE)
    {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
    {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup)
    {
      final ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++)
      {
        print(group.getChildAt(i));
      }
    }
  }
}

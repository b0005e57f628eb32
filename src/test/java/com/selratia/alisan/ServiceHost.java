/*
 * Provides the device side that ScreenJobs needs. It creates the audio and cache services once per
 * test and registers their binders, so a screen's bindService resolves to these same instances. It
 * also makes every media source last TRACK_MILLIS, runs AsyncTasks at once on the calling thread,
 * and starts a LocalMediaServer on the playlists' port. settle then alternates idling the main
 * looper and handing each started service intent to its service until nothing is left. close must
 * follow the screen's teardown, since it destroys the services and resets the process-wide
 * broadcast manager.
 */
package com.selratia.alisan;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part in the screen tests, done as Android does it: the audio and cache services run
 * and are bound, every service the app starts gets its intent (an IntentService on the calling
 * thread, as its worker would), background tasks run when executed, the media a device would find
 * behind every source is known (three minutes each), and the local media server serves the remote
 * tracks on the port the playlists name. All tests get Android's managed dialogs
 * (ManagedDialogs, named in robolectric.properties).
 */
public final class ServiceHost implements AutoCloseable
{
  /**
   * Three minutes in milliseconds, shown by the screens as 3:00.
   */
  static final int TRACK_MILLIS = 180000;

  final Application app = RuntimeEnvironment.getApplication();
  private final ServiceController<AudioService> audio =
    Robolectric.buildService(AudioService.class).create();
  private final ServiceController<AudioCacheService> cache =
    Robolectric.buildService(AudioCacheService.class).create();
  final AudioService audioService = this.audio.get();
  final AudioCacheService cacheService = this.cache.get();
  final LocalMediaServer server;
  /**
   * Kept so that settle can recognise this binding intent among the started ones by filterEquals.
   */
  private final Intent cacheIntent = new Intent(this.app, AudioCacheService.class);

  ServiceHost() throws Exception
  {
    // Every source gets this duration and a preparation delay of 0, so players prepare without
    // waiting.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    // Executing a task runs it right away on the caller's thread, so its results are in place
    // before settle returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    this.server = new LocalMediaServer(LocalMediaServer.DEFAULT_PORT, new File("stubs/media")).start();
    final ShadowApplication shadowApp = shadowOf(this.app);
    final Intent audioIntent =
      new Intent("com.selratia.alisan.audio.action.START", null, this.app, AudioService.class);
    // The binder comes from the same service instance that settle sends start commands to, so
    // bound and started use share state.
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(audioIntent,
      audioIntent.getComponent(), this.audioService.onBind(audioIntent));
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(this.cacheIntent,
      this.cacheIntent.getComponent(), this.cacheService.onBind(this.cacheIntent));
  }

  /** Runs what is due on the main thread and the intents the app started, until all is done. */
  void settle() throws Exception
  {
    // Each round idles the main looper before taking the next intent, and handling one intent may
    // post work or start services, so the loop stops only when an idle leaves no intent queued.
    for (Intent intent = next(); intent != null; intent = next())
    {
      final Class<?> target = Class.forName(intent.getComponent().getClassName());
      if (intent.filterEquals(this.cacheIntent))
      {
        // Robolectric lists bound intents with the started ones; this one only binds.
        continue;
      }
      if (target == AudioService.class)
      {
        // Flags 0 and start id 1 are passed for every start.
        this.audioService.onStartCommand(intent, 0, 1);
      }
      else if (target == AudioCacheService.class)
      {
        this.cacheService.onStartCommand(intent, 0, 1);
      }
      else
      {
        @SuppressWarnings("unchecked")
        final ServiceController<? extends Service> controller =
          Robolectric.buildService((Class<? extends Service>) target, intent).create();
        // The method is looked up on IntentService, and virtual dispatch then runs the target's
        // override.
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(controller.get(), intent);
        controller.destroy();
      }
    }
  }

  private Intent next()
  {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(this.app).getNextStartedService();
  }

  /**
   * The app's process ends with the test: its services stop, and the broadcast manager, a static
   * of the process, goes with the receivers of screens the test left open.
   */
  @Override
  public void close()
  {
    this.audio.destroy();
    this.cache.destroy();
    this.server.close();
    try
    {
      final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      // With the static cleared, the next getInstance builds a new manager, so receivers
      // registered in this test cannot be reached by the next one.
      instance.set(null, null);
    }
    catch (final ReflectiveOperationException e)
    {
      // A failed reflective lookup ends the test run rather than leaving the old manager in place.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Android's managed dialogs: Robolectric's stand-in prepares a dialog only when it creates it,
   * does not dismiss it on removeDialog, and keeps nothing across a recreation.
   */
  @Implements(Activity.class)
  public static class ManagedDialogs extends ShadowActivity
  {
    /**
     * Robolectric injects the activity being shadowed.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(final int id, final Bundle args)
    {
      // Each override calls Activity's own code through the reflector, so dialogs are created,
      // prepared, saved and restored as the platform does it.
      return reflector(Real.class, this.activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(final int id)
    {
      reflector(Real.class, this.activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(final int id)
    {
      reflector(Real.class, this.activity).removeDialog(id);
    }

    @ForType(Activity.class)
    public interface Real
    {
      @Direct
      boolean showDialog(int id, Bundle args);

      @Direct
      void dismissDialog(int id);

      @Direct
      void removeDialog(int id);
    }
  }
}

/*
 * Application object shared by all screens, holding UI and navigation state that must outlive
 * single activities. It sets up Google Analytics in onCreate and wraps it in static helpers
 * (exception, timing, event, screen) that use the tracker created there, so they need onCreate to
 * have run. A receiver registered in onCreate watches DownloadManager completions and starts
 * OfflineDataService to check offline packages when a ".zip.part" file finishes. Navigation state
 * is pushed in through notifyNavigationStateListeners, which stores the newest state and forwards
 * it to registered listeners.
 */
package com.dalmeno.rc1;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.dalmeno.rc1.models.NavigationServiceState;
import com.dalmeno.rc1.navigation.NavigationStateListener;
import com.dalmeno.rc1.service.OfflineDataService;
import com.dalmeno.rc1.utils.AppService;
import com.dalmeno.rc1.utils.Downloader;
import com.dalmeno.rc1.utils.Preferences;
import com.dalmeno.rc1.utils.location.LocationHelper;
import com.dalmeno.web.Request;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class DalmenoApplication extends MultiDexApplication
{
  /**
   * Assigned in onCreate; null before that, and each static helper dereferences tracker.
   */
  public static GoogleAnalytics         analytics;

  public static Tracker                 tracker;
  
  private Toolbar                       toolBar;

  private boolean                       serviceDialogVisible;

  private NavigationServiceState        navigationServiceState;

  /**
   * A set, so registering the same listener twice has no effect, and notification order is not
   * defined.
   */
  private Set<NavigationStateListener>  navigationStateListeners = new HashSet<NavigationStateListener>();

  private Location                      currentLastLocation;

  /**
   * Starts at 100 until setVolumeLevel changes it.
   */
  private int                           volumeLevel = 100;

  private boolean                       isSearchingRoute = false;
  
  private BoundingBox                   boundingBox;
  
  private MapPosition                   mapPosition;
  
  private String                        serviceLayoutFromTopTVText;
  
  private String                        serviceLayoutFromBottomTVText;

  private String                        serviceLayoutToTopTVText;

  private String                        serviceLayoutToBottomTVText;
  
  private Bitmap                        avatarBitmap = null;

  private Activity                      currentActivity;

  private LocationHelper                currentLocationHelper;
  
  public Bitmap getAvatarBitmap()
  {
    return avatarBitmap;
  }

  public void setAvatarBitmap(Bitmap avatarBitmap)
  {
    this.avatarBitmap = avatarBitmap;
  }
  
  public Toolbar getToolBar()
  {
    return this.toolBar;
  }
  
  public void setToolBar(Toolbar toolBar)
  {
    this.toolBar = toolBar;
  }
    
  public boolean getServiceDialogVisible()
  {
    return serviceDialogVisible;
  }

  public void setServiceDialogVisible(boolean serviceDialogVisible)
  {
    this.serviceDialogVisible = serviceDialogVisible;
  }

  public NavigationServiceState getNavigationState()
  {
    return navigationServiceState;
  }

  public void registerNavigationStateListener(NavigationStateListener listener)
  {
    navigationStateListeners.add(listener);
  }

  public void unregisterNavigationStateListener(NavigationStateListener listener)
  {
    navigationStateListeners.remove(listener);
  }

  /**
   * The state is stored even when null, but a null state is not sent to listeners.
   */
  public void notifyNavigationStateListeners(NavigationServiceState state)
  {
    this.navigationServiceState = state;
    if (navigationServiceState != null)
    {
      for (NavigationStateListener listener : navigationStateListeners)
      {
        listener.onNavigationState(navigationServiceState);
      }
    }
  }

  /**
   * Sends a non-fatal exception hit whose description StandardExceptionParser builds from the
   * current thread's name and the exception.
   */
  public static void exception(Context context, Exception exception)
  {
    HitBuilders.ExceptionBuilder exceptionBuilder = new HitBuilders.ExceptionBuilder().setDescription(
        (new StandardExceptionParser(context,null)).getDescription(Thread.currentThread().getName(),exception)
    ).setFatal(false);

    tracker.send(exceptionBuilder.build());
  }

  public static void timing(String category,String name,long timeMS,String label)
  {
    HitBuilders.TimingBuilder timingBuilder = new HitBuilders.TimingBuilder(category,name,timeMS);

    // A null or empty label is left off the hit rather than sent blank.
    if ( label != null && !label.isEmpty() )
    {
        timingBuilder.setLabel(label);
    }

    tracker.send(timingBuilder.build());
  }

  public static void timing(String category,String name,long timeMS)
  {
    timing(category,name,timeMS,null);
  }

  public static void event(String category,String action,String label)
  {
    HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder(category,action);
    if ( label != null && !label.isEmpty() )
    {
      eventBuilder.setLabel(label);
    }
    tracker.send(eventBuilder.build());
  }

  public static void event(String category,String action)
  {
    event(category,action,null);
  }

  /**
   * Setting the screen name first makes this view hit and later hits from the tracker carry it.
   */
  public static void screen(String name)
  {
    tracker.setScreenName(name);
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  /**
   * Reacts to every finished system download, acting only on files whose stored path ends in
   * ".zip.part".
   */
  private final BroadcastReceiver onDownloadFinished = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context,Intent intent)
    {
      // Missing download ids default to 0, which is still passed to Downloader.
      Long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0);
      String fullpath = Downloader.of(DalmenoApplication.this).getNameById(downloadID);
      File file = new File(fullpath);

      String action = null;
      String code = null;

      if ( fullpath.endsWith(".zip.part") )
      {
        action = OfflineDataService.ACTION_CHECK_PACKAGES;
        String name = file.getName();
        // The package code is the file name before its first dot, e.g. "region.zip.part" gives
        // "region".
        code = name.substring(0,name.indexOf('.'));
      }
      if ( action == null ) return;

      Intent start =
        new Intent(DalmenoApplication.this,OfflineDataService.class).
          setAction(action).
            putExtra("code",code);
      DalmenoApplication.this.startService(start);
    }
  };

  @Override
  public void onTerminate()
  {
    // Undoes the registration made in onCreate.
    unregisterReceiver(onDownloadFinished);
    super.onTerminate();
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    analytics = GoogleAnalytics.getInstance(this);
    // Hits are queued locally and dispatched in batches at an interval of 1800 seconds.
    analytics.setLocalDispatchPeriod(1800);
    tracker = analytics.newTracker("UA-00000000-1");
    tracker.enableExceptionReporting(true);
    tracker.enableAdvertisingIdCollection(true);
    tracker.enableAutoActivityTracking(true);

    // Gives code without a Context static access to this instance.
    AppService.setDalmenoApplication(this);

    // Mapsforge needs its graphic factory created before any map is drawn, so this happens once at
    // startup.
    AndroidGraphicFactory.createInstance(this);

    // Every later Request carries this User-Agent, including the device's Android release.
    Request.addDefaultHeader("User-Agent","dalmeno-client/1.9.10 android/" + Build.VERSION.RELEASE);
    registerReceiver(onDownloadFinished,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
  }
  
  @Override
  protected void attachBaseContext(Context base)
  {
    super.attachBaseContext(base);
    // Runs before onCreate so that classes in secondary dex files can be loaded.
    MultiDex.install(this);
  }


  public Location getCurrentLastLocation()
  {
    return this.currentLastLocation;
  }

  public void setCurrentLastLocation(Location currentLastLocation)
  {
    this.currentLastLocation = currentLastLocation;
    // Also persists the location, passing the activity set by setCurrentActivity, which is null
    // until that setter has been called.
    Preferences.of(this.getCurrentActivity()).setLastLocation(currentLastLocation);
  }

  public boolean getIsSearchingRoute()
  {
    return this.isSearchingRoute;
  }

  public void setIsSearchingRoute(boolean isSearchingRoute)
  {
    this.isSearchingRoute = isSearchingRoute;
  }
  
  public int getVolumeLevel()
  {
    return this.volumeLevel;
  }
  
  public void setVolumeLevel(int volumeLevel)
  {
    this.volumeLevel = volumeLevel;
  }

  public BoundingBox getBoundingBox()
  {
    return boundingBox;
  }

  public void setBoundingBox(BoundingBox boundingBox)
  {
    this.boundingBox = boundingBox;
  }

  public MapPosition getMapPosition()
  {
    return mapPosition;
  }

  public void setMapPosition(MapPosition mapPosition)
  {
    this.mapPosition = mapPosition;
  }

  public String getServiceLayoutFromTopTVText()
  {
    return serviceLayoutFromTopTVText;
  }
  
  public void setServiceLayoutFromTopTVText(String text)
  {
    this.serviceLayoutFromTopTVText = text;
  }
  
  public String getServiceLayoutFromBottomTVText()
  {
    return this.serviceLayoutFromBottomTVText;
  }

  public void setServiceLayoutFromBottomTVText(String text)
  {
    this.serviceLayoutFromBottomTVText = text;
  }

  public String getServiceLayoutToTopTVText()
  {
    return this.serviceLayoutToTopTVText;
  }

  public void setServiceLayoutToTopTVText(String text)
  {
    this.serviceLayoutToTopTVText = text;
  }

  public String getServiceLayoutToBottomTVText()
  {
    return this.serviceLayoutToBottomTVText;
  }

  public void setServiceLayoutToBottomTVText(String text)
  {
    this.serviceLayoutToBottomTVText = text;
  }

  public Activity getCurrentActivity()
  {
    return this.currentActivity;
  }

  public void setCurrentActivity(Activity activity)
  {
    this.currentActivity = activity;
  }

  public LocationHelper getCurrentLocationHelper()
  {
    return this.currentLocationHelper;
  }

  public void setCurrentLocationHelper(LocationHelper locationHelper)
  {
    this.currentLocationHelper = locationHelper;
  }

}

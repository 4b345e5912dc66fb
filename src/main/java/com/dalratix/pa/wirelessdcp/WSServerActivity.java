/*
 * Hosts the main device screen: five fragments share one layout (two controller pages, presets, a
 * device browse list and a now-playing view), and a tab bar picks which one is visible through the
 * static currentScreenIndex (0 controller 1, 1 controller 2, 2 presets, 3 player). Device
 * callbacks from the inherited controller update its player cache, and most of them post their
 * fragment work with runOnUiThread because they may arrive off the UI thread. updateScreenLayout
 * then redraws fragment visibility, header buttons and title from currentScreenIndex, DCP mode and
 * the cache. Account type 3 simulates player and preset actions directly on the cache instead of
 * sending commands to the device. Per-device settings from DeviceDatabase, keyed by the product
 * name and serial number in shared preferences, supply page indexes and the display style.
 * onCreate builds everything, and releaseViews drops the view references again.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.scp.log.Logger;

import java.util.ArrayList;

public class WSServerActivity extends DGActivity
        implements MessageDialogFragment.DialogContentListener, PresetFragment.PresetFragmentCallbacks,
                   PlayerListFragment.PlayerListCallbacks,
                   PlayerNowFragment.PlayerNowFragmentCallbacks,
                   EnabledStyleFragment.OnStyleActionListener,
                   StyleB12Fragment.ActionListener {
  private static Logger log = new Logger("WSServerActivity", true);
  /**
   * Static, so every instance of this activity shares it, and onCreate resets it to 0. Values are
   * 0 for controller 1, 1 for controller 2, 2 for presets and 3 for the player. The settings tab
   * and menu pass it as the request code, so onActivityResult branches on the screen that was
   * open.
   */
  private static int currentScreenIndex = 0;
  /**
   * Set when one of the three error dialogs is shown. While it is true, showDialog drops every
   * request, so only the first error is shown. onResume clears it.
   */
  private boolean errorDialogShown = false;
  /**
   * The dialog handed to onDialogShown, which is the one last shown. The song dialog's list
   * dismisses it after a row is clicked.
   */
  private DialogInterface dialog = null;
  /**
   * Registered in onStart, then unregistered and set back to null in onStop.
   */
  private ScreenStateReceiver screenReceiver = null;
  /**
   * songIndex counts within the song part of the browse list, without the folders.
   * onItemSelected sets both values for the song dialog's title and its play actions.
   */
  private String songTitle = null;  private int songIndex = 0;
  /**
   * Given controller index 0 in onCreate. It belongs to screen 0 and to request code 0 in
   * onActivityResult.
   */
  private ControllerFragment controller1Fragment = null;
  /**
   * Given controller index 1 in onCreate. It belongs to screen 1 and to request code 1.
   */
  private ControllerFragment controller2Fragment = null;
  private PresetFragment presetFragment = null;
  private PlayerListFragment playerListFragment = null;
  private PlayerNowFragment playerNowFragment = null;
  /**
   * Read from the ACCOUNTTYPE extra, with 2 as the default. Account 1 reads stored page indexes
   * with getIndex(true, ...), accounts 2 and 3 read them with getIndex(false, ...), and account 3
   * simulates player and preset actions locally.
   */
  private int accountType;
  /**
   * Switches the player screen to the now-playing view. updateScreenLayout shows it only while
   * browsing.
   */
  private ImageButton nowPlayingButton = null;
  /**
   * Opens SelectPageActivity for the visible controller. It is visible only on screens 0 and 1.
   */
  private Button pageButton = null;
  /**
   * On the player screen it either leaves the now-playing view or goes up one folder, and its
   * label changes with the view.
   */
  private Button leftTopButton = null;
   /**
    * Five titles indexed by controller page index 0..4. Null names from the cache become
    * label_None. The array is also passed to SelectPageActivity.
    */
   private String[] pageNames;
  private TextView titleText = null;
  private ToggleButton controller1Tab = null;
  private ToggleButton controller2Tab = null;
  /**
   * Stays null when onCreate does not create a preset tab for the account, so every use checks for
   * null.
   */
  private ToggleButton presetTab = null;
  /**
   * Stays null when the account has no player tab, so every use checks for null.
   */
  private ToggleButton playerTab = null;
  private ToggleButton settingsTab = null;
  /**
   * Set by onScpError before it shows dialog_error_scp_response, which uses it as the dialog
   * message.
   */
  private String scpErrorMessage = null;
  /**
   * -1 until onPresetSelected stores an index. The recall dialog's title reads the preset list
   * at this index.
   */
  private int recallIndex = -1;
  /**
   * Tells onListRefreshed() how to redraw the browse list. 3 means a folder was just entered, so the
   * list scrolls to the top. 2 means the list went up to the parent, so the saved position is
   * restored. Any other value plainly replaces the list. onListRefreshed() and onResume both reset
   * it to 1.
   */
  private int browseRedrawMode = 1;
  /**
   * Wraps every open, read or write and close of DeviceDatabase. loadControllerState can
   * run on a worker thread while the UI thread reads the same settings.
   */
  private Object dbLock = new Object();
  /**
   * Each tab icon gets bounds in onCreate because setCompoundDrawables draws a drawable at its own
   * bounds. The tab listeners swap the on and off icons.
   */
  private Drawable controller1OnIcon = null;
  private Drawable controller1OffIcon = null;
  private Drawable controller2OnIcon = null;
  private Drawable controller2OffIcon = null;
  private Drawable presetOnIcon = null;
  private Drawable presetOffIcon = null;
  private Drawable playerOnIcon = null;
  private Drawable playerOffIcon = null;
  private Drawable settingsIcon = null;
  /**
   * When true, the next onSyncFinished() reloads the whole preset list instead of only the
   * selected index, and then clears the flag.
   */
  private boolean presetReloadPending = false;
  /**
   * Set by resumeControllerRefresh for controller 1 when its state was not reloaded. The
   * controller 1 tab reloads the state when it is next clicked and clears the flag.
   */
  private boolean controller1RefreshPending = false;
  /**
   * The same pending flag for controller 2, consumed by the controller 2 tab.
   */
  private boolean controller2RefreshPending = false;

  /**
   * Releases fragment views, detaches click listeners and tab icons, and nulls those fields. It is
   * called from onBackground and onDestroy. Afterwards the null guards in updateScreenLayout,
   * switchToDeviceMode and refreshNowPlaying return early.
   */
  private void releaseViews(){

    // The controller fragments release through clearReferences, and the other three fragments
    // through releaseViews.
    if (controller1Fragment != null) {
      controller1Fragment.clearReferences();
      controller1Fragment = null;
    }

    if (controller2Fragment != null) {
      controller2Fragment.clearReferences();
      controller2Fragment = null;
    }
    
    if (playerListFragment != null) {
      playerListFragment.releaseViews();
      playerListFragment = null;
    }

    if (presetFragment != null) {
      presetFragment.releaseViews();
      presetFragment = null;
    }

    if (playerNowFragment != null) {
      playerNowFragment.releaseViews();
      playerNowFragment = null;
    }
    
    // Detaching the listeners drops the anonymous classes that hold this activity.
    if (pageButton != null) {
      pageButton.setOnClickListener(null);
      pageButton = null;
    }
    
    if (nowPlayingButton != null) {
      nowPlayingButton.setOnClickListener(null);
      nowPlayingButton = null;
    }
    
    if (leftTopButton != null) {
      leftTopButton.setOnClickListener(null);
      leftTopButton = null;
    }
    
    if (controller1Tab != null) {
      controller1Tab.setOnClickListener(null);
      // Clearing the compound drawables detaches the shared tab icons from the buttons before the
      // button fields are dropped.
      controller1Tab.setCompoundDrawables(null, null, null, null);
      controller1Tab = null;
    }
    
    if (controller2Tab != null) {
      controller2Tab.setOnClickListener(null);
      controller2Tab.setCompoundDrawables(null, null, null, null);
      controller2Tab = null;
    }
    
    if (presetTab != null) {
      presetTab.setOnClickListener(null);
      presetTab.setCompoundDrawables(null, null, null, null);
      presetTab = null;
    }
    
    if (playerTab != null) {
      playerTab.setOnClickListener(null);
      playerTab.setCompoundDrawables(null, null, null, null);
      playerTab = null;
    }
    
    if (settingsTab != null) {
      settingsTab.setOnClickListener(null);
      settingsTab.setCompoundDrawables(null, null, null, null);
      settingsTab = null;
    }
        
     getWindow().setBackgroundDrawable(null);

  }
  
  /**
   * Called by ScreenStateReceiver on SCREEN_ON. Only the controller on screen is refreshed, and on
   * screens 2 and 3 nothing happens. The refresh is posted because a broadcast can arrive while
   * other UI work is still queued.
   */
  private void refreshVisibleController(){
    if (currentScreenIndex == 0) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          controller1Fragment.refreshValues();
        }
      });
    } else if (currentScreenIndex == 1) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          controller2Fragment.refreshValues();
        }
      });
    }
  }

  /**
   * Leaves DCP mode and redraws, so screen 3 shows the device browse list instead of now playing.
   * It returns without changing the mode when the player views have been released.
   */
  private void switchToDeviceMode() {
    if (    (playerListFragment == null)
         || (playerNowFragment == null)
         || (nowPlayingButton == null)
         || (leftTopButton == null)
         || (titleText == null)
       ) {
      return;
    }
    controller.setDcpMode(false);
    updateScreenLayout();
  }

  /**
   * Reloads the state of the visible controller now and marks the other one for later. On screen
   * 0, controller 1 loads and controller 2 is marked pending. On screen 1, controller 2 loads and
   * controller 1 is marked. On screens 2 and 3 neither loads and both are marked.
   */
  private void resumeControllerRefresh() {
    if (currentScreenIndex == 0) {
      loadControllerState(true);
    } else if (currentScreenIndex == 1) {
      loadControllerState(false);
      controller1RefreshPending = true;
      return;
    } else {
      controller1RefreshPending = true;
    }
    controller2RefreshPending = true;
  }

  /**
   * Runs entirely on the UI thread. It always clears DCP mode and re-lays out the screen. Cached
   * now-playing data is pushed to both player fragments only when the SD card status is 1.
   */
  private void syncNowPlayingState() {
    runOnUiThread(new Runnable() {
      public void run() {
        controller.setDcpMode(false);
        // Only this branch pushes cached now-playing data into both player fragments. The mode
        // change and the redraw below always happen.
        if (controller.getPlayerCache().getSdCardStatus() == 1) {
          playerNowFragment.setNowPlaying(controller.getPlayerCache().getPlayingDirName(),
              controller.getPlayerCache().getPlayingFileName());
          playerNowFragment.updatePlayState(controller.getPlayerCache().getPlayStatus());
          playerNowFragment.updatePlayMode(controller.getPlayerCache().getPlayMode());
          playerNowFragment.setPlayerList(controller.getPlayerCache().getSongList(),
              controller.getPlayerCache().getPlayingFileIndex());
          playerListFragment.setPlayerList(controller.getPlayerCache().getFolderSubDirs(),
              controller.getPlayerCache().getFolderFiles(),
              controller.getPlayerCache().getCurrentTrackIndex());
        }
        updateScreenLayout();
      }
    });
  }

  /**
   * Makes one of the five fragment views visible for currentScreenIndex and sets the three header
   * buttons and the title to match. It logs and returns when any view field is null, which is the
   * state releaseViews leaves.
   */
  private void updateScreenLayout() {
    if (   (controller1Fragment == null)
        || (controller2Fragment == null)
        || (presetFragment == null)
        || (playerListFragment == null)
        || (playerNowFragment == null)
        || (leftTopButton == null)
        || (pageButton == null)
        || (nowPlayingButton == null)
        || (titleText == null)
       ) {
      log.error("Argument null");
      return;
    }

    log.debug("currentScreenIndex : " + currentScreenIndex);

    switch (currentScreenIndex) {
    case 0:
      log.debug("switch to contoller 1");

      controller1Fragment.getView().setVisibility(View.VISIBLE);
      controller2Fragment.getView().setVisibility(View.INVISIBLE);
      presetFragment.getView().setVisibility(View.INVISIBLE);
      playerListFragment.getView().setVisibility(View.INVISIBLE);
      playerNowFragment.getView().setVisibility(View.INVISIBLE);

      leftTopButton.setVisibility(View.INVISIBLE);
      pageButton.setVisibility(View.VISIBLE);
      nowPlayingButton.setVisibility(View.INVISIBLE);

      // In demo mode only page 4 keeps its page name as the title, and any other page shows
      // actTitle_NoPreset. The page index must lie in 0..4 to index pageNames.
      if (    controller.getPlayerCache().isDemoMode()
          && (controller1Fragment.getPageIndex() != 4)) {
        titleText.setText(getResources().getString(R.string.actTitle_NoPreset));
      } else {
        titleText.setText(pageNames[controller1Fragment.getPageIndex()]);
      }
      break;
    case 1:
      log.debug("switch to contoller 2");

      controller1Fragment.getView().setVisibility(View.INVISIBLE);
      controller2Fragment.getView().setVisibility(View.VISIBLE);
      presetFragment.getView().setVisibility(View.INVISIBLE);
      playerListFragment.getView().setVisibility(View.INVISIBLE);
      playerNowFragment.getView().setVisibility(View.INVISIBLE);

      leftTopButton.setVisibility(View.INVISIBLE);
      pageButton.setVisibility(View.VISIBLE);
      nowPlayingButton.setVisibility(View.INVISIBLE);

      // Same demo-mode title rule as controller 1, using controller 2's page index.
      if (    controller.getPlayerCache().isDemoMode()
          && (controller2Fragment.getPageIndex() != 4)) {
        titleText.setText(getResources().getString(R.string.actTitle_NoPreset));
      } else {
        titleText.setText(pageNames[controller2Fragment.getPageIndex()]);
      }
      break;
    case 2:
      log.debug("switch to preset");
  
      controller1Fragment.getView().setVisibility(View.INVISIBLE);
      controller2Fragment.getView().setVisibility(View.INVISIBLE);
      presetFragment.getView().setVisibility(View.VISIBLE);
      playerListFragment.getView().setVisibility(View.INVISIBLE);
      playerNowFragment.getView().setVisibility(View.INVISIBLE);
  
      leftTopButton.setVisibility(View.INVISIBLE);
      pageButton.setVisibility(View.INVISIBLE);
      nowPlayingButton.setVisibility(View.INVISIBLE);
  
      titleText.setText(getResources().getString(R.string.actTitle_Preset));
      break;
    case 3:
      log.debug("switch to player");

      // On the player screen, DCP mode chooses the now-playing view and otherwise the device
      // browse list.
      if (controller.isDcpMode() == false) {
        log.debug("subscreen local browsing");
        controller1Fragment.getView().setVisibility(View.INVISIBLE);
        controller2Fragment.getView().setVisibility(View.INVISIBLE);
        presetFragment.getView().setVisibility(View.INVISIBLE);
        playerListFragment.getView().setVisibility(View.VISIBLE);
        playerNowFragment.getView().setVisibility(View.INVISIBLE);

        // Set before the SD branch, but the button stays hidden in the no-SD case, and a folder
        // overrides this label.
        leftTopButton.setText(getResources().getString(R.string.btn_Root));
        // SD status 1 shows the actTitle_NoSdCard title. The now-playing button is still offered.
        if (controller.getPlayerCache().getSdCardStatus() == 1) {
          leftTopButton.setVisibility(View.INVISIBLE);
          pageButton.setVisibility(View.INVISIBLE);
          nowPlayingButton.setVisibility(View.VISIBLE);
          titleText.setText(getResources().getString(R.string.actTitle_NoSdCard));
        } else {
          String folderName = controller.getPlayerCache().getFolderName();
          // A non-null folder name means the list is inside a folder. The title shows the folder
          // and leftTopButton appears for going up. At the root the title is actTitle_Root and the
          // button is hidden.
          if (folderName != null) {
            titleText.setText(folderName);
            leftTopButton.setText(getResources().getString(R.string.actTitle_Root));
            leftTopButton.setVisibility(View.VISIBLE);
            pageButton.setVisibility(View.INVISIBLE);
            nowPlayingButton.setVisibility(View.VISIBLE);
          } else {
            leftTopButton.setVisibility(View.INVISIBLE);
            pageButton.setVisibility(View.INVISIBLE);
            nowPlayingButton.setVisibility(View.VISIBLE);
            titleText.setText(getResources().getString(R.string.actTitle_Root));
          }
        }
        break;
      } else {
        log.debug("subscreen now playing");

        controller1Fragment.getView().setVisibility(View.INVISIBLE);
        controller2Fragment.getView().setVisibility(View.INVISIBLE);
        presetFragment.getView().setVisibility(View.INVISIBLE);
        playerListFragment.getView().setVisibility(View.INVISIBLE);
        playerNowFragment.getView().setVisibility(View.VISIBLE);
    
        // In now playing, leftTopButton leads back to the browse list, so it is labelled
        // btn_Browser and always shown.
        leftTopButton.setText(getResources().getString(R.string.btn_Browser));
        leftTopButton.setVisibility(View.VISIBLE);
        pageButton.setVisibility(View.INVISIBLE);
        nowPlayingButton.setVisibility(View.INVISIBLE);

        if (controller.getPlayerCache().getSdCardStatus() == 1) {
          titleText.setText(getResources().getString(R.string.actTitle_NoSdCard));
        } else {
          titleText.setText(getResources().getString(R.string.actTitle_NowPlaying));
        }
      }
      break;
    case 4:
      break;
    // Any other index hides all fragments and header buttons and clears the title.
    default:
      controller1Fragment.getView().setVisibility(View.INVISIBLE);
      controller2Fragment.getView().setVisibility(View.INVISIBLE);
      presetFragment.getView().setVisibility(View.INVISIBLE);
      playerListFragment.getView().setVisibility(View.INVISIBLE);
      playerNowFragment.getView().setVisibility(View.INVISIBLE);
      leftTopButton.setVisibility(View.INVISIBLE);
      pageButton.setVisibility(View.INVISIBLE);
      nowPlayingButton.setVisibility(View.INVISIBLE);
      titleText.setText("");
      break;
    }
  }

  /**
   * Scales by display density, so 3 dp at density 2.0 gives 6.0 px. Callers cut the fraction off
   * with an int cast.
   */
  private float dpToPx(float dp) {
    float density = getResources().getDisplayMetrics().density;
    return dp * density;
  }

  /**
   * Any screen other than 0, including the preset and player screens, sends the style action to
   * controller 2. isEnable true switches to EnabledStyleFragment.
   */
  private void updateVisibleStyleFragment(int styleAction, boolean isEnable) {
    ControllerFragment fragment = controller1Fragment;

    if (currentScreenIndex != 0) {
      fragment = controller2Fragment;
    }

    // The fragment decides what the action does. This method only routes it to the controller it
    // picked.
    fragment.updateStyleFragment(isEnable, styleAction, true);
  }



  /**
   * The fragment chosen by the most recent call. The posted runnable uses its own call's choice,
   * since a later call may change this field before the runnable runs.
   */
  ControllerFragment activeController; 
  /**
   * Loads the chosen controller's page template and display styles, then refreshes page names and
   * fragment styles. It may run on a worker thread (see the controller 1 tab), so all view work is
   * posted to the UI thread. The page index is used as an index into getPageTemplateNumbers().
   */
  private void loadControllerState(final boolean isController1) {
    final ControllerFragment target = isController1 ? controller1Fragment : controller2Fragment;
    activeController = target;
    // Read on the calling thread, so a page change made after this point is not reflected in this
    // load.
    final int pageNumber = target.getPageIndex();
    log.debug("ctrlFragment pageNumber:" + pageNumber);
    // The page index is used as a position in the template number array. onCreate can set it to 4.
    final int templateNumber = controller.getPlayerCache().getPageTemplateNumbers()[pageNumber];
    log.debug("ctrlFragment templateNumber:" + templateNumber);
    // Without a stored login the preference defaults are used, so the lookup hits a demo settings
    // row.
    final SharedPreferences preferences = getSharedPreferences("lOgiNDevICeiNfO", 0);
    String providentProductName = preferences.getString("LoginScpProductName", "DEMO_MODE_WDCP");
    String providentSerialNo = preferences.getString("LoginScpSerialNo", "0123456789ABCDEF");
    final int styleMode;
    final int styleAction;
    // Guards the database together with the UI thread's reads in onCreate and onActivityResult. If
    // no row is found, a new DeviceInfo2 supplies default styles and nothing is written back.
    synchronized (dbLock) {
      DeviceDatabase dbHelper = new DeviceDatabase(getApplicationContext());
      DeviceInfo2 settings = dbHelper.findSetting(providentProductName, providentSerialNo);
      if (settings == null) {
        settings = new DeviceInfo2(providentProductName, providentSerialNo);
      }
      dbHelper.close();

      styleMode = settings.getStyleMode();      
      styleAction = settings.getStyleAction();
    }

    // Posted because this method may run on a worker thread (the controller 1 tab starts it on
    // one). The final locals carry this call's values into the runnable.
    runOnUiThread(new Runnable() {
      public void run() {
        target.showStyleFragment(templateNumber,styleMode,styleAction);
      }
    });

    // Rebuilt on each load, the same way onCreate fills it, so page names received since then
    // reach the titles.
    if (pageNames == null) 
      pageNames = new String[5];
    for (int x = 0; x < 5; x++) {
      if(controller.getPlayerCache().getAllPageNames()[x] != null){
        pageNames[x] = controller.getPlayerCache().getAllPageNames()[x];
      }
      else
        pageNames[x] = getResources().getString(R.string.label_None);      
    }  
    // Posted after the style fragment runnable, so runOnUiThread keeps that order and
    // updateScreenLayout sees the new style and page names.
    runOnUiThread(new Runnable() {
      public void run() {
        presetFragment.setStyle(styleMode);
        playerListFragment.setStyle(styleMode);
        playerNowFragment.setStyle(styleMode);
        updateScreenLayout();
      }
    });

  }


  /**
   * Enters DCP mode, redraws, and fills the now-playing view from the cache. When skipListReset is
   * true or a playing directory is known, it asks the controller for that directory instead of
   * setting the list here. Otherwise the cached song list is shown at once.
   */
  private void refreshNowPlaying(boolean skipListReset) {
    if (   (playerListFragment == null)
        || (playerNowFragment == null)
        || (nowPlayingButton == null)
        || (leftTopButton == null)
        || (titleText == null)) {
      return;
    }

    controller.setDcpMode(true);
    // The redraw comes first so the now-playing view is already visible when its data is set.
    updateScreenLayout();

    playerNowFragment.setNowPlaying(controller.getPlayerCache().getPlayingDirName(),
                                    controller.getPlayerCache().getPlayingFileName());

    playerNowFragment.updatePlayState(controller.getPlayerCache().getPlayStatus());
    playerNowFragment.updatePlayMode(controller.getPlayerCache().getPlayMode());
    if ((skipListReset == true) || (controller.getPlayerCache().getPlayingDirName() != null)) {
      controller.setCurrentDir(controller.getPlayerCache().getPlayingDirPath());
    }
    else {
      playerNowFragment.setPlayerList(controller.getPlayerCache().getSongList(),
                                      controller.getPlayerCache().getPlayingFileIndex());
    }
  }
  
  @Override
  protected void onBackground() {
    // Applies the same teardown as onDestroy when the activity goes to the background.
    releaseViews();
  }
  

  @Override
  public View onCreateContentView(String tag, LayoutInflater inflater, Bundle inState) {
    if (tag == null) {
      return null;
    } else if (tag.equals("dialog_select_song")) {
      ArrayList<String> strList = new ArrayList<String>();
      strList.add(getResources().getString(R.string.btn_PlaySongOnce));
      strList.add(getResources().getString(R.string.btn_PlayOneSongRepeat));
      strList.add(getResources().getString(R.string.btn_PlaySong));

      ListView listView = new ListView(getApplicationContext());
      listView.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
                                                   R.layout.dialog_list_item,
                                                   strList));
      listView.setScrollingCacheEnabled(false);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // The local account simulates the choice in the cache. It sets the play mode string,
          // then builds the current song from the selected folder and songIndex, so songIndex 2
          // gives fileindex=2 and filename Song3.mp3. Then it loads that folder's song list and
          // marks playback as playing.
          if(accountType == 3){
            if (position == 0) 
              controller.getPlayerCache().setPlayMode("playmode=one");
            else if (position == 1) 
              controller.getPlayerCache().setPlayMode("playmode=repeat one");
            else if (position == 2)
              controller.getPlayerCache().setPlayMode("playmode=all");
            controller.getPlayerCache().updateCurrentSong("dirpath=" + controller.getPlayerCache().getSelectedDirPath() + "|dirname=" + controller.getPlayerCache().getFolderName() + "|fileindex=" + songIndex + "|filename=Song"+ (songIndex + 1) +".mp3");
            controller.getPlayerCache().loadSongList(controller.getPlayerCache().getSelectedDirPath());
            controller.getPlayerCache().setPlayStatus("status=play");
            playerNowFragment.setPlayerList(controller.getPlayerCache().getSongList(),
                controller.getPlayerCache().getPlayingFileIndex());
          } else if (position == 0) {
            controller.playSongWithMode(songIndex, 1);
          } else if (position == 1) {
            controller.playSongWithMode(songIndex, 2);
          } else if (position == 2) {
            controller.playSongWithMode(songIndex, 3);
          }
          // Every choice ends on the now-playing view with skipListReset true, so the list follows
          // the playing directory.
          refreshNowPlaying(true);
          
          // dialog is the handle onDialogShown stored when this dialog appeared.
          dialog.dismiss();
        }
      });

      return listView;
    }
    return null;
  }

  @Override
  public void onTransportCommand(int command) {    
    if (accountType == 3) {
      if (controller.getPlayerCache().getPlayingDirName() == null) 
        return;
      int number;
      switch (command) {
      case 1:
        controller.getPlayerCache().setPlayStatus("status=stop");
        playerNowFragment.updatePlayState(1);
        break;
      case 2:
        controller.getPlayerCache().setPlayStatus("status=play");
        playerNowFragment.updatePlayState(2);
        break;
      case 3:
        controller.getPlayerCache().setPlayStatus("status=pause");
        playerNowFragment.updatePlayState(3);
        break;
      case 4:
        // While paused, "previous" stops playback.
        if (controller.getPlayerCache().getPlayStatus() == 3) {
          controller.getPlayerCache().setPlayStatus("status=stop");
          playerNowFragment.updatePlayState(1);
        }
        else if (controller.getPlayerCache().getPlayStatus() == 1){  
        number =controller.getPlayerCache().getPlayingFileIndex();
        if(number > 0 && number < 10)
          number--;
        controller.getPlayerCache().updateCurrentSong("dirpath=" + controller.getPlayerCache().getSelectedDirPath() + "|dirname=" + controller.getPlayerCache().getFolderName() + "|fileindex=" + number + "|filename=Song" + (number + 1) + ".mp3");
        playerNowFragment.setPlayerList(controller.getPlayerCache().getSongList(),
            controller.getPlayerCache().getPlayingFileIndex());
        playerNowFragment.setNowPlaying(controller.getPlayerCache().getPlayingDirName(),
            controller.getPlayerCache().getPlayingFileName());
        }
        break;
      case 5:
        // Next steps forward within indexes 0..9 in any play state: 4 becomes 5, and 9 stays 9.
        // The song is rebuilt as fileindex and Song(index + 1).mp3.
        number =controller.getPlayerCache().getPlayingFileIndex();
        if(number >= 0 && number < 9)
          number++;
        controller.getPlayerCache().updateCurrentSong("dirpath=" + controller.getPlayerCache().getSelectedDirPath() + "|dirname=" + controller.getPlayerCache().getFolderName() + "|fileindex=" + number + "|filename=Song" + (number + 1) + ".mp3");
        playerNowFragment.setPlayerList(controller.getPlayerCache().getSongList(),
            controller.getPlayerCache().getPlayingFileIndex());
        playerNowFragment.setNowPlaying(controller.getPlayerCache().getPlayingDirName(),
            controller.getPlayerCache().getPlayingFileName());
        break;
      }    
    }
    else 
      controller.sendTransport(command);
  }

  @Override
  public void onVisibleRange(final int start, final int count) {
    if (controller.isDcpMode() == true) {
      new Thread(new Runnable() {
        public void run() {
          controller.requestFileRange(start, count);
        }
      }).start();
    }
  }

  @Override
  public void onItemSelected(int selected, Coordinates c) {
    ArrayList<TextHolder> folderList = controller.getPlayerCache().getFolderSubDirs();
    ArrayList<TextHolder> songList = controller.getPlayerCache().getFolderFiles();
    int folderNumber = folderList.size();
    int songNumber = songList.size();

    if (selected >= 0 && selected < (folderNumber)) {
      // Saves the scroll position before entering the folder. Going up later pops it through
      // popListPosition.
      controller.getPlayerCache().pushListPosition(c);
      // This is a folder.
      if (accountType == 3) {
        // The local account loads the folder from the cache and redraws at once, scrolled to the
        // top.
        controller.getPlayerCache().loadFolder(selected);
        updateScreenLayout();
        Coordinates cc = new Coordinates();
        cc.index = 0;
        cc.top = 0;
        playerListFragment.updatePlayerList(controller.getPlayerCache().getFolderSubDirs(),
            controller.getPlayerCache().getFolderFiles(),cc,
            controller.getPlayerCache().getCurrentTrackIndex());
      }
      else {
        // The device answers asynchronously. browseRedrawMode 3 makes the following onListRefreshed()
        // scroll to the top.
        controller.setCurrentDir(controller.getPlayerCache().getSelectedDirPath() + "/" + selected);
        browseRedrawMode = 3;
      }
    }
    else if (selected >= (folderNumber) &&
         ((selected - folderNumber) < songNumber)) {
    // This is a song
      songIndex = (selected - folderNumber);
      // Stored for onCreateTitleView, which uses it as the song dialog's title. songIndex is read
      // back by the dialog's rows.
      songTitle = controller.getItemTitle(songIndex);

      showDialog("dialog_select_song");
    }
  }

  @Override
  public void onDirNameReceived(int index, final String newItem) {
    if(controller.isDcpMode() == false){
      controller.getPlayerCache().addFolderEntry(index, newItem);
    }  
  }

  @Override
  public void onPacketReceived(final MtxCmdResponse resp, final String message) {
    // Controller replies are forwarded to both controller fragments, so both must exist.
    if (    (controller1Fragment == null)
         || (controller2Fragment == null)
         || (resp == null)
       ) {
      log.error("arg null");
      return;
    }

    // For OK or OKm replies, controller 1 and 2 screens forward the message
    // only to the controller not being shown. Every other screen forwards it to both.
    if ((resp.isOk() == true) || (resp.isOkm() == true)) {
      if (currentScreenIndex == 0) {
        // Only set replies and notifications for Dcp_Index_Val reach the controllers, matched by
        // message prefix.
        if (message.startsWith("NOTIFY set MTX:Dcp_Index_Val")
            || message.startsWith("OK set MTX:Dcp_Index_Val")) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              controller2Fragment.handleDeviceResponse(message);
            }
          });
        }
      }
      else if (currentScreenIndex == 1) {
        if (message.startsWith("NOTIFY set MTX:Dcp_Index_Val")
            || message.startsWith("OK set MTX:Dcp_Index_Val")) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              controller1Fragment.handleDeviceResponse(message);
            }
          });
        }
      }
      else {
        // The player screen also redraws when a name-list fetch completes. Now playing reacts to
        // file-name lists, and browsing reacts to directory or file-name lists.
        if (currentScreenIndex == 3) {
          if (controller.isDcpMode() == true) {
            // Now playing screen updates.
            if ((resp.isEventComplete() == true) && (resp.isAudioPlayerGetFileNameList() == true)) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  playerNowFragment.updatePlayerList(controller.getPlayerCache().getSongList(),
                              controller.getPlayerCache().getPlayingFileIndex(), false);
                }
              });
            }
          }
          else {
            // Device local browse screen updates.
            if ((resp.isEventComplete() == true)
                && ((resp.isAudioPlayerGetDirNameList() == true) || (resp.isAudioPlayerGetFileNameList() == true))) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  playerListFragment.setPlayerList(controller.getPlayerCache().getFolderSubDirs(),
                                                   controller.getPlayerCache().getFolderFiles(),
                                                   controller.getPlayerCache().getCurrentTrackIndex());
                }
              });
            }
          }
        }
        // On the preset and player screens both controllers get Dcp_Index_Val updates, since
        // neither of them is visible.
        if (message.startsWith("NOTIFY set MTX:Dcp_Index_Val")
            || message.startsWith("OK set MTX:Dcp_Index_Val")) {
            runOnUiThread(new Runnable() {
            @Override
            public void run() {
              controller1Fragment.handleDeviceResponse(message);
              controller2Fragment.handleDeviceResponse(message);
            }
          });
        }
      }
    }
    else if (message.startsWith("NOTIFY set MTX:Dcp_Index_Val")
        || message.startsWith("OK set MTX:Dcp_Index_Val")) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          controller1Fragment.handleDeviceResponse(message);
          controller2Fragment.handleDeviceResponse(message);
        }
      });
    }
  }

  @Override
  public void onIllegalRunMode(String runMode) {
  }

  @Override
  public void onDialogShown(String tag, DialogInterface dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onNegativeClick(String tag, Bundle args) {
    if (tag == null) {
      return;
    } else if (tag.equals("dialog_error") || tag.equals("dialog_error_scp_response")) {
      Intent intent = new Intent(getApplicationContext(), DeviceSearchActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      finish();
    } else if (tag.equals("dialog_ssrecall")) {
      // Do nothing.
    }
  }

  /**
   * Unlike refreshNowPlaying, here the artist directory is requested when samePath is false.
   * It happens only in DCP mode. Outside DCP mode the browse list is refreshed instead.
   */
  @Override
  public void onCurrentSongUpdated(final boolean samePath) {
    // Runs on the UI thread and always refreshes the now-playing title and list before either
    // branch.
    runOnUiThread(new Runnable() {
      public void run() {
        playerNowFragment.setNowPlaying(controller.getPlayerCache().getPlayingDirName(),
                        controller.getPlayerCache().getPlayingFileName());
        playerNowFragment.updatePlayerList(
            controller.getPlayerCache().getSongList(), controller.getPlayerCache().getPlayingFileIndex(), true);
          if ((samePath == false) && (controller.isDcpMode() == true)) {
            controller.setCurrentDir(controller.getPlayerCache().getPlayingDirPath());
          }
          if (controller.isDcpMode() == false) {
            playerListFragment.setPlayerList(controller.getPlayerCache().getFolderSubDirs(), controller.getPlayerCache().getFolderFiles(),
                                             controller.getPlayerCache().getCurrentTrackIndex());
          }
        }
      });
  }


  @Override
  public void onPasswordChanged(boolean isAdmin, boolean changed) {
    // Do nothing.
  }

  @Override
  public boolean onDialogKey(String tag, DialogInterface dialog, int keyCode, KeyEvent event) {
    return false;
  }

  /**
   * Title text is chosen by tag, and unknown tags get no title view. The recall title indexes the
   * preset list with recallIndex, so onPresetSelected must have set it.
   */
  @Override
  public View onCreateTitleView(String tag, Bundle inState) {
    if (tag == null) {
      return null;
    }

    String titleString = null;
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

    // Inflated before the tag is checked, so unknown tags still inflate the layout but return
    // null.
    View v = inflater.inflate(R.layout.marquee_title, (ViewGroup) findViewById(R.id.layout_root));

    if (tag.equals("dialog_error")) {
      titleString = getResources().getString(R.string.popTitle_Error);
    } else if (tag.equals("dialog_error_notify_emergency")) {
      titleString = getResources().getString(R.string.popTitle_UnderEmergency);
    } else if (tag.equals("dialog_backwidget")) {
      titleString = getResources().getString(R.string.popTitle_DisconnectDevice);
    } else if (tag.equals("dialog_ssrecall")) {
      ArrayList<PresetInfo> infoList = controller.getPlayerCache().getPresets();

      titleString = String.format(getResources().getString(R.string.popTitle_RequestSsRecall,
          infoList.get(recallIndex).format(true)));
    } else if (tag.equals("dialog_error_scp_response")) {
      titleString = getResources().getString(R.string.popTitle_ScpError);
    } else if (tag.equals("dialog_select_song")) {
      // songTitle was set by onItemSelected just before showDialog.
      titleString = songTitle;
    } else {
      return null;
    }

    ((TextView) v.findViewById(R.id.alerttitle)).setText(titleString);

    return v;
  }

   @Override
  public void onPlayModeUpdated() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        playerNowFragment.updatePlayMode(controller.getPlayerCache().getPlayMode());
      }
    });
  }

  @Override
  public void onPresetSelected(int index) {
    recallIndex = index;
    showDialog("dialog_ssrecall");
  }


  @Override
  public void onVisibleRangeChanged(final int startIdx, final int itemCount) {
    if (controller.isDcpMode() == false) {
      new Thread(new Runnable() {
        public void run() {
          controller.requestDirRange(startIdx, itemCount);
        }
      }).start();
    }
  }

  @Override
  public void onFileNameReceived(int index, String newItem) {
    if (controller.isDcpMode() == true){
      controller.getPlayerCache().addSong(index, newItem);
    }
    else{
      controller.getPlayerCache().addSongEntry(index, newItem);
    }
      
   }

  @Override
  public void onDeviceNameReceived(String loginUser) {
    controller.requestPlayerStatus();
    controller.requestPresets();
    controller.requestSystemStatus();
  }


  @Override
  public void onPasswordResetResult(boolean cleared) {

  }

  @Override
  public void onRunModeNormal() {

  }

  /**
   * Local accounts simulate selecting the song at this position, for example position 0 gives
   * "Song1.mp3". Other accounts ask the device to play the song.
   */
  @Override
  public void onPlayerSelected(int position) {
    // Builds the same synthetic entry as the song dialog, from the selected folder and the
    // position. The now-playing view is redrawn from the cache right away.
    if(accountType == 3){
      controller.getPlayerCache().updateCurrentSong("dirpath=" + controller.getPlayerCache().getSelectedDirPath() + "|dirname=" + controller.getPlayerCache().getFolderName() + "|fileindex=" + position + "|filename=Song"+ (position + 1) +".mp3");
      playerNowFragment.setPlayerList(controller.getPlayerCache().getSongList(),
          controller.getPlayerCache().getPlayingFileIndex());
      playerNowFragment.setNowPlaying(controller.getPlayerCache().getPlayingDirName(),
          controller.getPlayerCache().getPlayingFileName());
    }
    else
      controller.playSong(position);
  }

  @Override
  public void onScpError(String message) {
    scpErrorMessage = message;
    controller.logout();
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissProgress();
        showDialog("dialog_error_scp_response");
      }
    });
  }



  @Override
  public void onPositiveClick(String tag, Bundle args) {
    if (tag == null) {
      return;
    } else if (tag.equals("dialog_error") || tag.equals("dialog_error_scp_response")) {
      Intent intent = new Intent(getApplicationContext(), EnterPasswordActivity.class);
      startActivity(intent);
      finish();
    } else if (tag.equals("dialog_error_notify_emergency")) {
      Intent intent = new Intent(getApplicationContext(), DeviceSearchActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      finish();
    } else if (tag.equals("dialog_backwidget")) {
      returnToDeviceSearch();
    } else if (tag.equals("dialog_ssrecall")) {
      // The local account confirms a recall by marking recallIndex as selected in the cache and
      // the preset fragment. Device accounts ask the device to recall it.
      if(accountType == 3){
        controller.getPlayerCache().setSelectedIndex(recallIndex);
        presetFragment.setSelectedIndex(recallIndex);
      }
      else if (controller != null)
        controller.recallPreset(recallIndex);
    }
  }

  /**
   * When exists is false, the connection is treated as lost and the error dialog is shown.
   */
  @Override
  public void onDcpExistChecked(boolean exists) {
    if (exists == true) {
      // On success the chain goes on to onDeviceNameReceived.
      controller.requestDeviceName();
    }
    else {
      onConnectionLost();
    }
  }

  @Override
  public void onPresetRecallStarted() {
    new Thread(new Runnable() { public void run() {
      showProgressWithTitle(getResources().getString(R.string.popTitle_PresetRecall),
                            String.format(getResources().getString(R.string.msg_SyncingWithDevice),
                            controller.getEscapedDeviceName(true)));
    }}).start();
  }

  @Override
  public void onStyleAction(int position) {
    updateVisibleStyleFragment(position, false);
  }

  @Override
  public void onNeutralClick(String tag, Bundle args) {

  }

  @Override
  public void onDeviceTimeSet(boolean caught) {

  }

  @Override
  public void onSocketConnected() {

  }

  @Override
  public void onAction(int code) {
    updateVisibleStyleFragment(code, true);
  }

  @Override
  public void onAlreadyLoggedInByUser() {

  }

  @Override
  public void onPlayModeChanged(final int mode) {
    if(accountType == 3){      
      if (controller.getPlayerCache().getPlayingDirName() != null)
        playerNowFragment.updatePlayMode(mode);
    }
    else
      controller.sendPlayMode(mode);   
  }

  /**
   * Builds and shows a MessageDialogFragment for the tag. The three error tags set
   * errorDialogShown before building, and after that every tag is refused until onResume clears
   * the flag. Unknown tags return without showing anything.
   */
  protected void showDialog(String tag) {
    if (tag == null) {
      log.debug("tag null");
      return;
    }

    if (errorDialogShown == true) {
      return;
    }

    if (tag.equals("dialog_error") || tag.equals("dialog_error_notify_emergency")
        || tag.equals("dialog_error_scp_response")) {
      errorDialogShown = true;
    }

    MessageDialogFragment.DialogBuilder builder = new MessageDialogFragment.DialogBuilder();

    log.debug("tag : " + tag);

    if (tag.equals("dialog_error")) {
      builder.setPositiveText(getResources().getString(R.string.btn_Reconnect));
      builder.setNegativeText(getResources().getString(R.string.btn_SelectDevice));
      builder.setMessage(String.format(getResources().getString(R.string.msg_ConnectionLost,
          controller.getEscapedDeviceName(true))));
    } else if (tag.equals("dialog_backwidget")) {
      builder.setPositiveText(getResources().getString(R.string.btn_Yes));
      builder.setNegativeText(getResources().getString(R.string.btn_No));
      builder.setMessage(getResources().getString(R.string.msg_AreYouSureDisconnectDevice));
    } else if (tag.equals("dialog_ssrecall")) {
      builder.setPositiveText(getResources().getString(R.string.btn_Yes));
      builder.setNegativeText(getResources().getString(R.string.btn_No));
      builder.setMessage(String.format(getResources().getString(R.string.msg_AreYouSureSsRecall)));
    } else if (tag.equals("dialog_error_scp_response")) {
      builder.setPositiveText(getResources().getString(R.string.btn_Reconnect));
      builder.setNegativeText(getResources().getString(R.string.btn_SelectDevice));
      builder.setMessage(scpErrorMessage);
    } else if (tag.equals("dialog_error_notify_emergency")) {
      builder.setPositiveText(getResources().getString(R.string.btn_SelectDevice));
      builder.setMessage(String.format(getResources().getString(R.string.msg_UnderEmergency,
          controller.getEscapedDeviceName(true))));
    } else if (tag.equals("dialog_select_song")) {
      // The song dialog has only a Cancel button. Its rows come from onCreateContentView and its
      // title from onCreateTitleView, looked up by the same tag.
      builder.setNeutralText(getResources().getString(R.string.btn_Cancel));
    } else {
      return;
    }

    MessageDialogFragment dialog = builder.build();

    // The tag is also the fragment tag, and it comes back in the click and view callbacks.
    dialog.show(getSupportFragmentManager(), tag);
  }

  @Override
  public void onInvalidArgument() {

  }

  /**
   * Only sets the flag and requests status. The preset reload happens later in
   * onSyncFinished().
   */
  @Override
  public void onPresetsReceived() {
    presetReloadPending = true;
    controller.requestSystemStatus();
  }

  @Override
  public void onSyncFinished() {
    // Update cached device name.
    SharedPreferences preferences = getSharedPreferences("lOgiNDevICeiNfO", 0);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("LoginScpDeviceName", controller.getEscapedDeviceName(false));
    // commit writes synchronously, so the name is saved before the UI runnable is posted.
    editor.commit();
    waitForMinimumTime();
    runOnUiThread(new Runnable() {
      public void run() {
        dismissProgress();
        ((TextView) findViewById(R.id.controller_device_text)).setText(controller.getEscapedDeviceName(false));
        if (presetReloadPending == false) {
          // Without a pending reload, only the selected preset changes. A reload replaces the list
          // when presets are present.
          presetFragment.setSelectedIndex(controller.getPlayerCache().getSelectedIndex());
        } else {
          presetReloadPending = false;
          if(controller.getPlayerCache().getPresets() != null){
            presetFragment.setPresets(controller.getPlayerCache().getPresets(), controller.getPlayerCache().getSelectedIndex());
          }
        }
      }
    });
    // Called outside the posted runnable, so the controller reload starts on the thread that
    // called onSyncFinished.
    resumeControllerRefresh();
  }

  @Override
  public void onSyncRequested() {
    new Thread(new Runnable() { public void run() {
      updateProgressMessage(String.format(getResources().getString(R.string.msg_SyncingWithDevice),
          controller.getEscapedDeviceName(true)));
      controller.requestDcpExist();
    }}).start();
  }

  /**
   * Redraws the list after the device answers a directory change. It reads and then resets
   * browseRedrawMode (see its field).
   */
  @Override
  public void onListRefreshed() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // In DCP mode the refreshed list belongs to the now-playing view. browseRedrawMode is
        // ignored there, but it is still reset.
        if (controller.isDcpMode() == true) {
          updateScreenLayout();
          playerNowFragment.setPlayerList(controller.getPlayerCache().getSongList(),
                          controller.getPlayerCache().getPlayingFileIndex());
        } else {
          updateScreenLayout();
            if(browseRedrawMode == 3){
              Coordinates c = new Coordinates();
              c.index = 0;
              c.top = 0;                
              playerListFragment.updatePlayerList(controller.getPlayerCache().getFolderSubDirs(),
                  controller.getPlayerCache().getFolderFiles(),c,
                  controller.getPlayerCache().getCurrentTrackIndex());
            }
            else if(browseRedrawMode == 2){
              // Restores the scroll position that onItemSelected pushed when the folder was
              // entered.
              playerListFragment.updatePlayerList(controller.getPlayerCache().getFolderSubDirs(),
              controller.getPlayerCache().getFolderFiles(),
              controller.getPlayerCache().popListPosition(),
              controller.getPlayerCache().getCurrentTrackIndex());                
            }
            else{
              playerListFragment.setPlayerList(controller.getPlayerCache().getFolderSubDirs(),
              controller.getPlayerCache().getFolderFiles(),
              controller.getPlayerCache().getCurrentTrackIndex());
            }
          }
        browseRedrawMode = 1;
      }
    });
  }



  @Override
  public void onAlreadyLoggedInByAdmin() {

  }

  @Override
  public void onSyncStatusInactive() {

  }

  @Override
  public void onConnectionLost() {
      runOnUiThread(new Runnable() {
        public void run() {
          showDialog("dialog_error");
        }
      });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // A null intent returns before any result code is examined, so results sent without data are
    // ignored.
    if (intent == null) {
      log.debug("intent null");
      return;
    }
    final SharedPreferences preferences = getSharedPreferences("lOgiNDevICeiNfO", 0);
    String providentProductName = preferences.getString("LoginScpProductName", "DEMO_MODE_WDCP");
    String providentSerialNo = preferences.getString("LoginScpSerialNo", "0123456789ABCDEF");
    
    if (requestCode == 0) {
      if (resultCode == 4) { //Update Select Page
        int selectedPage = intent.getIntExtra("SELECTED_PAGE", 0);
        DeviceInfo2 settings;
        synchronized (dbLock) {
          DeviceDatabase dbHelper = new DeviceDatabase(getApplicationContext());
          settings = dbHelper.findSetting(providentProductName, providentSerialNo);

          if (settings == null) {
            settings = new DeviceInfo2(providentProductName, providentSerialNo);
          }
          else {
            // The chosen page is stored only when a settings row exists, and only for accounts 1
            // and 2. The second argument is true for controller 1. For example, account 2 choosing
            // page 2 on controller 1 calls updateIndex(false, true, ..., 2).
            if (accountType == 1) {
              dbHelper.updateIndex(true, true, providentProductName, providentSerialNo, selectedPage);
            } else if (accountType == 2) {
              dbHelper.updateIndex(false, true, providentProductName, providentSerialNo, selectedPage);
            }
          }
          dbHelper.close();
        }
        int styleMode = settings.getStyleMode();      
        int styleAction = settings.getStyleAction();
        // Looks up the template for the chosen page, not for the page index the fragment held
        // before.
        int templateNumber = controller.getPlayerCache().getPageTemplateNumber(selectedPage);
        controller1Fragment.setPageIndex(selectedPage);
        // onActivityResult already runs on the UI thread, so the style fragment is shown directly
        // here.
        controller1Fragment.showStyleFragment(templateNumber,styleMode,styleAction);
        updateScreenLayout();
        return;
      } else if (resultCode == 5) {
        // Posted from the UI thread, it runs after this callback, and only if the fragment still
        // exists.
        runOnUiThread(new Runnable() {
          public void run() {
              if (controller1Fragment != null) {
                controller1Fragment.refreshValues();
            }
          }
        });
        return;
      } else if (resultCode == 2) {
        onSyncPresetRecall();
        return;
      } else if (resultCode == 6) {
        onEditorSync();
        return;
      } else if (resultCode == 7) {
        onSyncRequested();
        return;
      } else if (resultCode != 3) {
        return;
      }
    }
    else if (requestCode == 1) {
      if (resultCode == 4) { //Update Select Page
        int selectedPage = intent.getIntExtra("SELECTED_PAGE", 0);
        DeviceInfo2 settings;
        synchronized (dbLock) {
          DeviceDatabase dbHelper = new DeviceDatabase(getApplicationContext());
          settings = dbHelper.findSetting(providentProductName, providentSerialNo);

          if (settings == null) {
            settings = new DeviceInfo2(providentProductName, providentSerialNo);
          }
          else {
            if (accountType == 1) {
              // Same storage rule as for controller 1, but with false in the second argument, so
              // controller 2's index is written.
              dbHelper.updateIndex(true, false, providentProductName, providentSerialNo, selectedPage);
            } else if (accountType == 2) {
              dbHelper.updateIndex(false, false, providentProductName, providentSerialNo, selectedPage);
            }
          }
          dbHelper.close();
        }
        int styleMode = settings.getStyleMode();      
        int styleAction = settings.getStyleAction();
        int templateNumber = controller.getPlayerCache().getPageTemplateNumber(selectedPage);
        controller2Fragment.setPageIndex(selectedPage);
        controller2Fragment.showStyleFragment(templateNumber,styleMode,styleAction);
        updateScreenLayout();
        return;
      } else if (resultCode == 5) {
        runOnUiThread(new Runnable() {
          public void run() {
            if (controller2Fragment != null) {
              controller2Fragment.refreshValues();
            }
          }
        });
        return;
      } else if (resultCode == 2) {
        onSyncPresetRecall();
        return;
      } else if (resultCode == 6) {
        onEditorSync();
        return;
      } else if (resultCode == 7) {
        onSyncRequested();
        return;
      } else if (resultCode != 3) {
        return;
      }
    }
    else if (requestCode == 2) {
      // Back from settings on the preset screen. Result 3 reloads controller state and redraws the
      // presets. The style is re-read whatever the result.
      if (resultCode == 3) {
        resumeControllerRefresh();
        if (    (controller != null)
             && (controller.getPlayerCache() != null)
             && (controller.getPlayerCache().getPresets() != null)) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              presetFragment.setPresets(controller.getPlayerCache().getPresets(), controller.getPlayerCache().getSelectedIndex());
            }
          });
        }
      }
      DeviceInfo2 settings;
      synchronized (dbLock) {
        DeviceDatabase dbHelper = new DeviceDatabase(getApplicationContext());
        settings = dbHelper.findSetting(providentProductName, providentSerialNo);

        if (settings == null) {
          settings = new DeviceInfo2(providentProductName, providentSerialNo);
        }
        dbHelper.close();
      }
      int styleMode = settings.getStyleMode();
      presetFragment.setStyle(styleMode);
      playerListFragment.setStyle(styleMode);
      playerNowFragment.setStyle(styleMode);
      return;
    }
    else {
      DeviceInfo2 settings;
      // Back from settings on the player screen. Result 3 reloads controller state, and the three
      // non-controller fragments always take the stored style again.
      if (resultCode == 3) {
        resumeControllerRefresh();
      }
      synchronized (dbLock) {
        DeviceDatabase dbHelper = new DeviceDatabase(getApplicationContext());
        settings = dbHelper.findSetting(providentProductName, providentSerialNo);

        if (settings == null) {
          settings = new DeviceInfo2(providentProductName, providentSerialNo);
        }
        dbHelper.close();
      }
      int styleMode = settings.getStyleMode();      
      presetFragment.setStyle(styleMode);
      playerListFragment.setStyle(styleMode);
      playerNowFragment.setStyle(styleMode);
      return;
    }
    // Reached only for request code 0 or 1 with result 3.
    resumeControllerRefresh();
  }

  @Override
  public void onBackPressed() {
    if(accountType == 3)
      returnToDeviceSearch();
    else
      showDialog("dialog_backwidget");
  }



  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.device);

    // Resets the shared static so a new instance starts on controller 1.
    currentScreenIndex = 0;
    boolean hasPlayerTab = false;
    
    // Icons are square at three times the tab font size, so a 14 px font gives 42 px icons.
    float scale = getResources().getDimension(R.dimen.widget_toggle_button_font_size);
    scale *= 3.f;
    controller1OnIcon = getResources().getDrawable(R.drawable.mtx_icon_cntl1_on);
    controller1OnIcon.setBounds(0, 0, (int) scale, (int) scale);
    controller1OnIcon.setCallback(null);
    controller1OffIcon = getResources().getDrawable(R.drawable.mtx_icon_cntl1_off);
    controller1OffIcon.setBounds(0, 0, (int) scale, (int) scale);
    controller1OffIcon.setCallback(null);
    controller2OnIcon = getResources().getDrawable(R.drawable.mtx_icon_cntl2_on);
    controller2OnIcon.setBounds(0, 0, (int) scale, (int) scale);
    controller2OnIcon.setCallback(null);
    controller2OffIcon = getResources().getDrawable(R.drawable.mtx_icon_cntl2_off);
    controller2OffIcon.setBounds(0, 0, (int) scale, (int) scale);
    controller2OffIcon.setCallback(null);
    presetOnIcon = getResources().getDrawable(R.drawable.mtx_icon_preset_on);
    presetOnIcon.setBounds(0, 0, (int) scale, (int) scale);
    presetOnIcon.setCallback(null);
    presetOffIcon = getResources().getDrawable(R.drawable.mtx_icon_preset_off);
    presetOffIcon.setBounds(0, 0, (int) scale, (int) scale);
    presetOffIcon.setCallback(null);
    playerOnIcon = getResources().getDrawable(R.drawable.mtx_icon_player_on);
    playerOnIcon.setBounds(0, 0, (int) scale, (int) scale);
    playerOnIcon.setCallback(null);
    playerOffIcon = getResources().getDrawable(R.drawable.mtx_icon_player_off);
    playerOffIcon.setBounds(0, 0, (int) scale, (int) scale);
    playerOffIcon.setCallback(null);
    settingsIcon = getResources().getDrawable(R.drawable.mtx_icon_setting_l);
    settingsIcon.setBounds(0, 0, (int) scale, (int) scale);
    settingsIcon.setCallback(null);
    controller1Fragment = (ControllerFragment) getSupportFragmentManager().findFragmentById(R.id.controller1fragment);
    controller1Fragment.setControllerIndex(0);
    controller2Fragment = (ControllerFragment) getSupportFragmentManager().findFragmentById(R.id.controller2fragment);
    controller2Fragment.setControllerIndex(1);
    presetFragment = (PresetFragment) getSupportFragmentManager().findFragmentById(R.id.presetfragment);
    playerListFragment = (PlayerListFragment) getSupportFragmentManager().findFragmentById(R.id.playerlistfragment);
    playerNowFragment = (PlayerNowFragment) getSupportFragmentManager().findFragmentById(R.id.playernowfragment);

    Intent intent = getIntent();
    // Without the extra, the account is treated as type 2.
    accountType = intent.getIntExtra("ACCOUNTTYPE", 2);
    log.debug("AccountType : " +accountType);    
    
    final SharedPreferences preferences = getSharedPreferences("lOgiNDevICeiNfO", 0);
    String providentProductName = preferences.getString("LoginScpProductName", "DEMO_MODE_WDCP");
    String providentSerialNo = preferences.getString("LoginScpSerialNo", "0123456789ABCDEF");
    DeviceDatabase dbHelper;
    // Account type 3 runs on locally simulated player and preset data.
    if(accountType == 3){
      if(controller != null){
        controller.clearNoActivity();
        String page3Label = getResources().getString(R.string.label_Page) + " #3";
        String page4Label = getResources().getString(R.string.label_Page) + " #4";
        controller.attachArtistList("Banquet Hall", "Banquet Hall", page3Label, page4Label);
      }
      
      synchronized (dbLock) {
        dbHelper = new DeviceDatabase(getApplicationContext());
        DeviceInfo2 settings = dbHelper.findSetting(providentProductName,providentSerialNo);
        if (settings == null) {
          // The local account always overwrites its settings row with the same fixed values. It
          // inserts the row when none exists and updates it otherwise.
          settings = new DeviceInfo2(providentProductName, providentSerialNo, true, true, true, true, 0, 1, 0,
              1, 1, 1, false, false, false);
          long ret = dbHelper.insertSetting(settings);
          // The code treats a return of -1 as a failed write, and only logs it.
          if (ret != -1) {
            log.debug("insertDB succeed:" + ret);
          }
          else {
            log.error("insertDB failed");
          }
        }
        else {
          settings = new DeviceInfo2(providentProductName, providentSerialNo, true, true, true, true, 0, 1, 0,
              1, 1, 1, false, false, false);
          long ret = dbHelper.updateSetting(settings);
          if (ret != -1) {
            log.debug("updateDB succeed:" + ret);
          }
          else {
            log.error("updateDB failed");
          }
        }
        dbHelper.close();
      }      
    }
        
  // Read again after the local account's write, so all accounts continue with the stored values.
  DeviceInfo2 settings;
  synchronized (dbLock) {
    dbHelper = new DeviceDatabase(getApplicationContext());
    settings = dbHelper.findSetting(providentProductName, providentSerialNo);

    if (settings == null) {
      settings = new DeviceInfo2(providentProductName, providentSerialNo);
    }
    dbHelper.close();
  }

  
  int page1 = -1;
  int page2 = -1;
  // Account 1 uses the stored indexes unchanged. Accounts 2 and 3 replace an index of 4 or more,
  // or a disabled page, with 4, so stored 5 becomes 4, and stored 2 becomes 4 when page 2 is
  // disabled. isPageEnabled is only called for indexes below 4.
  if(accountType == 1) {
    page1 = settings.getIndex(true, true);
    page2 = settings.getIndex(true, false);
  }
  else if ((accountType == 2)||(accountType == 3)) {
    page1 = settings.getIndex(false, true);
    page2 = settings.getIndex(false, false);
    if ((page1 >= 4) || !settings.isPageEnabled(page1))
      page1 = -1;
    
    if ((page2 >= 4) || !settings.isPageEnabled(page2))
      page2 = -1;
    
    if(page1 == -1)
      page1 = 4;
    if(page2 == -1)
      page2 = 4;
  }
  
  controller1Fragment.setPageIndex(page1);
  controller2Fragment.setPageIndex(page2);
  
  if (pageNames == null)
    pageNames = new String[5];
  for (int x = 0; x < 5; x++) {
    if(controller.getPlayerCache().getAllPageNames()[x] != null){
      pageNames[x] = controller.getPlayerCache().getAllPageNames()[x];
    }
    else
      pageNames[x] = getResources().getString(R.string.label_None);      
  }
  
  pageButton = (Button) findViewById(R.id.pagebtn);
  // Passes the page names, the account type and the current page. Request code 0 or 1 tells
  // onActivityResult which controller to update, and on other screens the click does nothing.
  pageButton.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(getApplicationContext(), SelectPageActivity.class);
      intent.putExtra("PAGENAMES", pageNames);
      intent.putExtra("ACCOUNTTYPE", accountType);
      if (currentScreenIndex == 0) {
        intent.putExtra("CURRENT_INDEX", controller1Fragment.getPageIndex());
        startActivityForResult(intent, 0);
        
      } else if (currentScreenIndex == 1) {
        intent.putExtra("CURRENT_INDEX", controller2Fragment.getPageIndex());
        startActivityForResult(intent, 1);
      }
    }
  });

  nowPlayingButton = (ImageButton) findViewById(R.id.nowplayingbtn);
  nowPlayingButton.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Passes false, so the now-playing list is set from the cache unless a playing directory is
      // known.
      refreshNowPlaying(false);
    }
  });

  // Acts only on the player screen. In DCP mode it switches to browsing. Otherwise it goes up one
  // folder, and at the root nothing happens. Non-local accounts return early and redraw in
  // onListRefreshed(); local ones redraw here.
  leftTopButton = (Button) findViewById(R.id.ctrl_lefttopbtn);
  leftTopButton.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (currentScreenIndex != 3) {
        return;
      }
      // Leaving DCP mode: device accounts request the selected directory and finish in
      // onListRefreshed. The local account falls through to redraw here.
      if (controller.isDcpMode() == true) {
        switchToDeviceMode();
        if (accountType != 3) {
          controller.setCurrentDir(controller.getPlayerCache().getSelectedDirPath());
          return;
        }
      }
      else {
        if (controller.getPlayerCache().getFolderName() == null) {
          return;
        }
        if (accountType == 3) {
          // At a folder, the local account goes back to the cache's default listing and redraws
          // before popping the saved position.
          controller.getPlayerCache().loadDefaults();
          updateScreenLayout();
        } 
        else {
          controller.setCurrentDir(controller.getPlayerCache().getParentFolderPath());
          // browseRedrawMode 2 tells onListRefreshed() to restore the parent's saved scroll position.
          browseRedrawMode = 2;
          return;
        }
      }
      // Reached only on local paths, and redraws the list at the popped saved position.
      playerListFragment.updatePlayerList(controller.getPlayerCache().getFolderSubDirs(),
                                          controller.getPlayerCache().getFolderFiles(),
                                          controller.getPlayerCache().popListPosition(),
                                          controller.getPlayerCache().getCurrentTrackIndex());           
    }
  });

  titleText = (TextView) findViewById(R.id.controller_title_text);

  ArrayList<ControllerFragment> widgets = new ArrayList<ControllerFragment>();
  widgets.add(controller1Fragment);
  widgets.add(controller2Fragment);
  // Hands both controller fragments to the controller, in index order 0 then 1.
  controller.attachFragments(widgets);

  // All tabs share this one params object. Zero width with weight 1 splits the bar evenly, with 3
  // dp margins on each side.
  LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
      LinearLayout.LayoutParams.FILL_PARENT);
  layoutParams.weight = 1.f;
  layoutParams.topMargin = (int) dpToPx(3);
  layoutParams.bottomMargin = (int) dpToPx(3);
  layoutParams.rightMargin = (int) dpToPx(3);
  layoutParams.leftMargin = (int) dpToPx(3);
  
  controller1Tab = new ToggleButton(getApplicationContext());
  controller2Tab = new ToggleButton(getApplicationContext());
  settingsTab = new ToggleButton(getApplicationContext());
  presetTab = null;
  playerTab = null;
   
  // Create the preset tab
  if(accountType == 3)
    presetTab = new ToggleButton(getApplicationContext());
  else if(controller.supportsDcpAccess()) {
    // Device accounts get a preset tab only when the controller supports DCP access. Account 1
    // always gets one then, and account 2 only if its settings enable presets. The local account
    // always gets one.
    if (accountType == 1) {
      presetTab = new ToggleButton(getApplicationContext());
    }
    else if (accountType == 2) {
      if (settings.isPresetEnabled() == true) {
        presetTab = new ToggleButton(getApplicationContext());
      }
    }
  }

  // Create the player tab
  if(accountType == 3)
    playerTab = new ToggleButton(getApplicationContext());
  else if(controller.supportsPlayback()){
    // Same rule for the player tab, using playback support and settings.isPlayer(). hasPlayerTab
    // becomes true only for device accounts, so the local account passes false to setOnline.
    if (accountType == 1) {
      playerTab = new ToggleButton(getApplicationContext());
      hasPlayerTab = true;
    }
    else if (accountType == 2) {
      
      if (settings.isPlayer() == true) {
        playerTab = new ToggleButton(getApplicationContext());
        hasPlayerTab = true;
      }
    }
  }
  controller.setOnline(hasPlayerTab);
  updateScreenLayout();
  
  controller1Tab.setLayoutParams(layoutParams);
  controller1Tab.setTextOn(getResources().getString(R.string.btn_Controller));
  controller1Tab.setTextOff(getResources().getString(R.string.btn_Controller));
  controller1Tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
      R.dimen.widget_toggle_button_font_size));
  controller1Tab.setTextColor(Color.LTGRAY);
  // Starts checked to match screen 0.
  controller1Tab.setChecked(true);
  controller1Tab.setBackgroundResource(R.drawable.mytabviewbtnback);

  // The local account shows the off icon even on the selected tab. Device accounts mark the
  // selected tab with its on icon, as every tab listener does.
  if(accountType == 3)
    controller1Tab.setCompoundDrawables(null, controller1OffIcon, null, null);
  else 
    controller1Tab.setCompoundDrawables(null, controller1OnIcon, null, null);
  
  controller1Tab.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      controller1Tab.setChecked(true);
      controller2Tab.setChecked(false);
      if (presetTab != null) {
        presetTab.setChecked(false);
      }
      if (playerTab != null) {
        playerTab.setChecked(false);
      }
      // Records whether the click came from another screen, so a repeated click on this tab does
      // not refresh controller 1 again.
      boolean wasNotFirst = false;
      if (currentScreenIndex != 0) {
        wasNotFirst = true;
      }
      currentScreenIndex = 0;
      updateScreenLayout();
      
      if (accountType == 3) 
        controller1Tab.setCompoundDrawables(null, controller1OffIcon, null, null);
      else 
        controller1Tab.setCompoundDrawables(null, controller1OnIcon, null, null);
        
      controller2Tab.setCompoundDrawables(null, controller2OffIcon, null, null);
      if (presetTab != null) {
        presetTab.setCompoundDrawables(null, presetOffIcon, null, null);
      }
      if (playerTab != null) {
        playerTab.setCompoundDrawables(null, playerOffIcon, null, null);
      }

      // Device accounts always refresh controller 2's values here. Controller 1 then either loads
      // its pending state on a new thread or, coming from another screen, refreshes its values.
      if (accountType != 3) {
        if(controller2Fragment != null){
          controller2Fragment.refreshValues();
        }
        if (controller1RefreshPending == true) {
          controller1RefreshPending = false;
          // This worker thread is why loadControllerState posts its view work and locks the
          // database.
          new Thread(new Runnable() {  public void run() {
            loadControllerState(true);
          } }).start();
        }
        else if(wasNotFirst) {
          if(controller1Fragment != null)
            controller1Fragment.refreshValues();
        }
      } 
      else {
        // The local account only loads pending state, on the UI thread.
        if (controller1RefreshPending == true) {
          controller1RefreshPending = false;
          loadControllerState(true);
        }
      }
    }
  });
  controller2Tab.setLayoutParams(layoutParams);
  controller2Tab.setTextOn(getResources().getString(R.string.btn_Controller));
  controller2Tab.setTextOff(getResources().getString(R.string.btn_Controller));
  controller2Tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
      R.dimen.widget_toggle_button_font_size));
  controller2Tab.setTextColor(Color.LTGRAY);
  controller2Tab.setChecked(false);
  controller2Tab.setBackgroundResource(R.drawable.mytabviewbtnback);
  controller2Tab.setCompoundDrawables(null, controller2OffIcon, null, null);
  controller2Tab.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      controller1Tab.setChecked(false);
      controller2Tab.setChecked(true);
      if (presetTab != null) {
        presetTab.setChecked(false);
      }
      if (playerTab != null) {
        playerTab.setChecked(false);
      }
      boolean wasNotSecond = false;
      if (currentScreenIndex != 1) {
        wasNotSecond = true;
      }
      currentScreenIndex = 1;
      updateScreenLayout();
      controller1Tab.setCompoundDrawables(null, controller1OffIcon, null, null);
      
      if (accountType == 3) 
        controller2Tab.setCompoundDrawables(null, controller2OffIcon, null, null);
      else
        controller2Tab.setCompoundDrawables(null, controller2OnIcon, null, null);
      
      if (presetTab != null) {
        presetTab.setCompoundDrawables(null, presetOffIcon, null, null);
      }
      if (playerTab != null) {
        playerTab.setCompoundDrawables(null, playerOffIcon, null, null);
      }

      // Mirrors the controller 1 tab with the roles swapped, except that the pending load of
      // controller 2 runs on the UI thread.
      if (accountType != 3) {
        if(controller1Fragment != null){
          controller1Fragment.refreshValues();
        }

        if (controller2RefreshPending == true) {
          controller2RefreshPending = false;
          loadControllerState(false);
        }
        else if (wasNotSecond) {
          if (controller2Fragment != null)
            controller2Fragment.refreshValues();
        }
      }
      else {
        if (controller2RefreshPending == true) {
          controller2RefreshPending = false;
          loadControllerState(false);
        }
      }
    }
  });

  settingsTab.setLayoutParams(layoutParams);
  settingsTab.setTextOn(getResources().getString(R.string.btn_Settings));
  settingsTab.setTextOff(getResources().getString(R.string.btn_Settings));
  settingsTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
      R.dimen.widget_toggle_button_font_size));
  settingsTab.setTextColor(Color.LTGRAY);
  settingsTab.setChecked(false);
  settingsTab.setBackgroundResource(R.drawable.mytabviewbtnback);
  settingsTab.setCompoundDrawables(null, settingsIcon, null, null);
  settingsTab.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The settings tab never stays checked. It launches SettingsActivity with currentScreenIndex
      // as the request code.
      settingsTab.setChecked(false);

      Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
      intent.putExtra("ACCOUNTTYPE", accountType);
      startActivityForResult(intent, currentScreenIndex);
    }

  });
  
  if(presetTab != null){
    presetTab.setLayoutParams(layoutParams);
    presetTab.setTextOn(getResources().getString(R.string.btn_Preset));
    presetTab.setTextOff(getResources().getString(R.string.btn_Preset));
    presetTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
        R.dimen.widget_toggle_button_font_size));
    presetTab.setTextColor(Color.LTGRAY);
    presetTab.setChecked(false);
    presetTab.setBackgroundResource(R.drawable.mytabviewbtnback);
    presetTab.setCompoundDrawables(null, presetOffIcon, null, null);
    presetTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        controller1Tab.setChecked(false);
        controller2Tab.setChecked(false);
        presetTab.setChecked(true);
        if (playerTab != null) {
          playerTab.setChecked(false);
        }
        // Check states are set before this return, so a repeated click only keeps the tab checked.
        if (currentScreenIndex == 2) {
          return;
        }
        currentScreenIndex = 2;
        updateScreenLayout();
        controller1Tab.setCompoundDrawables(null, controller1OffIcon, null, null);
        controller2Tab.setCompoundDrawables(null, controller2OffIcon, null, null);
        
        if (accountType == 3)
          presetTab.setCompoundDrawables(null, presetOffIcon, null, null);
        else
          presetTab.setCompoundDrawables(null, presetOnIcon, null, null);
        
        if (playerTab != null) {
          playerTab.setCompoundDrawables(null, playerOffIcon, null, null);
        }

        // The presets may not have arrived yet, and then the icons change but the list does not.
        if(    (controller == null)
            || (controller.getPlayerCache() == null)
            || (controller.getPlayerCache().getPresets() == null)) {
          return;
        } 
 
        presetFragment.setPresets(controller.getPlayerCache().getPresets(), controller.getPlayerCache().getSelectedIndex());
        
      }
    });
  }
  if(playerTab != null){
    playerTab.setLayoutParams(layoutParams);
    playerTab.setTextOn(getResources().getString(R.string.btn_Player));
    playerTab.setTextOff(getResources().getString(R.string.btn_Player));
    playerTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
        R.dimen.widget_toggle_button_font_size));
    playerTab.setTextColor(Color.LTGRAY);
    playerTab.setChecked(false);
    playerTab.setBackgroundResource(R.drawable.mytabviewbtnback);
    playerTab.setCompoundDrawables(null, playerOffIcon, null, null);
    playerTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        controller1Tab.setChecked(false);
        controller2Tab.setChecked(false);
        if (presetTab != null) {
          presetTab.setChecked(false);
        }
        playerTab.setChecked(true);
        if (currentScreenIndex == 3) {
          return;
        }
        currentScreenIndex = 3;
        updateScreenLayout();
        
       // Opens the player in the view that matches the current mode: now playing in DCP mode, the
       // browse list otherwise.
       if (controller.isDcpMode() == true){
          refreshNowPlaying(false);
        }
        else {
          switchToDeviceMode();
          playerListFragment.setPlayerList(controller.getPlayerCache().getFolderSubDirs(), controller.getPlayerCache().getFolderFiles(),
                                           controller.getPlayerCache().getCurrentTrackIndex());
        }

        controller1Tab.setCompoundDrawables(null, controller1OffIcon, null, null);
        controller2Tab.setCompoundDrawables(null, controller2OffIcon, null, null);
        if (presetTab != null) {
          presetTab.setCompoundDrawables(null, presetOffIcon, null, null);
        }
        
        if (accountType == 3)
          playerTab.setCompoundDrawables(null, playerOffIcon, null, null);
        else
          playerTab.setCompoundDrawables(null, playerOnIcon, null, null);


        
        // SD status 1 is the no-card state titled in updateScreenLayout, and it also shows a
        // warning.
        if (controller.getPlayerCache().getSdCardStatus() == 1) {
          showSdCardWarning();
        }
      }
    });
  }

  // The tab order is controller 1, controller 2, presets, player, settings, and tabs that were not
  // created are skipped.
  LinearLayout tabbar = (LinearLayout) findViewById(R.id.tabbarlist);
  
  tabbar.addView(controller1Tab);
  tabbar.addView(controller2Tab);
  if(presetTab != null)
    tabbar.addView(presetTab);
  if(playerTab != null)
    tabbar.addView(playerTab);
  tabbar.addView(settingsTab);

  // Screen 0 is current here, so controller 1 loads and controller 2 is marked pending.
  resumeControllerRefresh();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Adds one settings item with the id Menu.FIRST, which onMenuItemSelected handles.
    boolean result = super.onCreateOptionsMenu(menu);
    menu.add(0, Menu.FIRST, 0, getResources().getString(R.string.btn_Settings))
        .setIcon(R.drawable.wireless_dcp_settings);
    return result;
  }

  @Override
  public void onDestroy() {
    // Drops the view references before the base class destroys the activity.
    releaseViews();
    super.onDestroy();
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    // The menu item opens settings the same way the settings tab does, with the current screen as
    // the request code.
    super.onMenuItemSelected(featureId, item);

    switch (item.getItemId()) {
    case Menu.FIRST:
      Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
      intent.putExtra("ACCOUNTTYPE", accountType);
      startActivityForResult(intent, currentScreenIndex);
      break;
    }
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (isSplashPending()) {
      super.onResume();
      return;
    }

    if (controller.takePendingResync() == true) {
      onSyncRequested();
    }
    playerListFragment.setPlayerList(controller.getPlayerCache().getFolderSubDirs(), controller.getPlayerCache().getFolderFiles(),
                                     controller.getPlayerCache().getCurrentTrackIndex());
    
    errorDialogShown = false;
    browseRedrawMode = 1;
    if (controller.getPlayerCache().getSdCardStatus() == 1) {
      syncNowPlayingState();
    } else {
      if (controller.getPlayerCache().getPlayingDirName() != null) {
        // These three replay the player callbacks from cached data. false makes
        // onCurrentSongUpdated request the playing directory in DCP mode.
        onCurrentSongUpdated(false);
        onPlayModeUpdated();
        onPlayStatusChanged();
      }
      updateScreenLayout();
    }
    // Update cached device name.
    SharedPreferences preferences = getSharedPreferences("lOgiNDevICeiNfO", 0);
    String deviceName = preferences.getString("LoginScpDeviceName", null);
    ((TextView) findViewById(R.id.controller_device_text)).setText(deviceName);
  }

  @Override
  public void onStart() {
    // SCREEN_OFF と SCREEN_ON の intent を受信するReceiverのインスタンスを生成します。
    this.screenReceiver = new ScreenStateReceiver();
    IntentFilter filter = new IntentFilter();
    // フィルタとして受け取るIntentの「ACTION」を設定します。
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    // 先ほど作成したフィルタと実装したReceiverクラスをアプリケーション（コンテキスト）に登録します。
    registerReceiver(this.screenReceiver, filter);
      
    super.onStart();
  }

  @Override
  public void onStop() {
    // SCREEN_OFFとSCREEN_ONのintentを受信するReceiverを解除します。
    if (this.screenReceiver != null) {
        // 登録を解除します。
        unregisterReceiver(this.screenReceiver);
        this.screenReceiver = null;
    }
    super.onStop();
  }

  /**
   * Only SCREEN_ON acts, by refreshing the visible controller. SCREEN_OFF and USER_PRESENT are
   * received and ignored.
   */
  private class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // SCREEN-OFF のとき、
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            // SCREEN-ON のとき、
          refreshVisibleController();
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // ロック解除のとき、
        }
    }
  }

  @Override
  public void onPlayStatusChanged() {
    runOnUiThread(new Runnable() {
      public void run() {
        playerNowFragment.updatePlayState(controller.getPlayerCache().getPlayStatus());
      }
    });
  }

  @Override
  public void onSyncPresetRecall() {
    new Thread(new Runnable() { public void run() {
      showProgressWithTitle(getResources().getString(R.string.popTitle_PresetRecall),
                            String.format(getResources().getString(R.string.msg_SyncingWithDevice),
                            controller.getEscapedDeviceName(true)));    
      try {
        Thread.sleep(150);
      } catch (Exception e) {}
      controller.requestSystemStatus();
    }
    }).start();
  }
  
  @Override
  public void onEditorSync() {
    new Thread(new Runnable() { public void run() {
      showProgressWithTitle(null,
          getResources().getString(R.string.msg_EditorSyncing)); 
    }
    }).start();
  }
  
  @Override
  public void onMediaStatusChanged() {
    syncNowPlayingState();  
    if (controller.getPlayerCache().getSdCardStatus() == 1)
      showSdCardWarning();
  }

  @Override
  public void onLoginFailed() {
    
  }

  @Override
  public void onEmergency() {
    controller.logout();
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissProgress();
        showDialog("dialog_error_notify_emergency");
      }
    });
  }

 }

/*
 * Loads and stores the app's settings in one shared-preferences file called "simpleradio.cfg",
 * where every value is kept as a string. The constructor reads theme, update flag, config path,
 * first-run and recording flags, language, sync settings and banner state, and normalises them. It
 * also writes back any values it repairs or initialises, so merely building an instance can change
 * stored data. The getters mostly return the fields cached at construction, while the setters go
 * through setPreference, which commits one key at a time. Server calls use the sync preference's
 * server name followed by a fixed path, either inline or on a background task.
 */
package com.dorlenex.tracker.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.obvizo.library.i18n.TexteDE;
import com.obvizo.library.i18n.TexteEN;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.entities.Banner;
import com.dorlenex.tracker.entities.SyncPreference;
import com.dorlenex.tracker.fm.entities.Country;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.json.JSONBaseAdapter;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ObvizoPreferences {
  /**
   * Returned as-is by getVersion.
   */
  public static final int    VERSION                    = 8;

  private static final String ENGLISH                     = "en";
  private static final String GERMAN                      = "de";

  /**
   * Appended to the server name from the sync preference to build every request URL.
   */
  private final static String ObvizoHomeExt                = "apps/controller/simpletracker.jsp";

  private Context              context;
  private SharedPreferences    settings;
  private Texte                texte;
  private SyncPreference       syncPreference             = null;

  private int                  theme;
  private int                  update;
  private Banner               banner;

  /**
   * Order of the rotation used by getRotateCountry, which moves one step through this array per
   * call.
   */
  private Country[]            FMRotateCountries          = { Country.OTH, Country.USA, Country.DEU, Country.GBR, Country.FRA, Country.ESP };

  private String               configPath;
  private String               firstRun;
  private String               radiorecording;
  private boolean              fullVersion;
  private boolean              hasSdcard;
  private boolean              hasEnoughSpace;
  private int                  maxCacheSizeInMB;

  /**
   * Each call builds a new instance, so the whole constructor runs again, re-reading settings,
   * possibly writing repairs and setting the theme on the given context.
   */
  public static ObvizoPreferences getInstance(Context context) {
    return new ObvizoPreferences(context);
  }

  public static boolean isPremium() {
    return true;
  }

  private void initConfigpath(String configPath) {
    File file = new File(configPath);
    if (!file.exists()) {
      file.mkdirs();
    }
  }

  public ObvizoPreferences(Context context) {
    this.context = context;
    SharedPreferences settings;
    maxCacheSizeInMB = 60;

    // Apps targeting API 11 or higher open the file in multi-process mode, so that other processes
    // see its changes.
    if (context.getApplicationInfo().targetSdkVersion < 11) {
      settings = context.getSharedPreferences("simpleradio.cfg", Context.MODE_PRIVATE);
    } else {
      // Android 3.0
      settings = context.getSharedPreferences("simpleradio.cfg", Context.MODE_MULTI_PROCESS);
    }

    fullVersion = false;

    this.settings = settings;

    // Which Theme
    try {
      // The theme is stored as a resource id in string form. A missing key yields the blue theme,
      // while an unparsable value falls back to the white-on-black theme.
      theme = Integer.valueOf(settings.getString(Preference.THEME.toString(), String.valueOf(R.style.Theme_Blue)));
    } catch (Exception ex) {
      Log.e("error", "Fehler", ex);
      theme = R.style.Theme_WhiteOnBlack;
    }
    context.setTheme(theme);

    // Update?
    try {
      update = Integer.valueOf(settings.getString(Preference.UPDATE.toString(), String.valueOf(-1)));
    } catch (Exception ex) {
      Log.e("error", "Fehler", ex);
      update = -1;
    }

    // configpath
    String configPath = settings.getString(Preference.CONFIGPATH.toString(), "");
    // A stored root path "/" counts as no config path.
    if (configPath.equals("/")) {
      configPath = "";
    }

    firstRun = settings.getString(Preference.FIRSTRUN.toString(), "");
    radiorecording = settings.getString(Preference.RADIORECORDING.toString(), "");

    // Check if configPath Exist
    boolean existsPath = true;
    // If a stored path no longer exists, it is dropped and existsPath is cleared. The SD-card
    // default below is then skipped: hasSdcard becomes false, configPath stays null, and firstRun
    // is emptied.
    if (!configPath.equals("")) {
      File file = new File(configPath);
      if (!file.exists()) {
        configPath = "";
        existsPath = false;
      }
    }

    hasSdcard = true;
    if (configPath.equals("")) {
      // Set to SD Card
      File sdCard = Environment.getExternalStorageDirectory();
      if (sdCard.exists() && existsPath) {
        // Through setConfigpath this creates the ".simpleradio" directory on external storage and
        // persists its path.
        setConfigpath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.simpleradio");
      } else {
        hasSdcard = false;
        firstRun = "";
      }
    } else {
      setConfigpath(configPath);
    }
    // The stored flag becomes "false", but the firstRun field stays empty, so isFirstRun still
    // reports true for this instance.
    if (firstRun.equals("")) {
      setPreference(Preference.FIRSTRUN, "false");
    }

    // Produktspezifisches
    String language = settings.getString(Preference.LANGUAGE.toString(), "");
    if (language.equals("")) {
      // With no stored language, a German device locale selects German texts and any other locale
      // selects English.
      language = GERMAN.equals(Locale.getDefault().getLanguage()) ? GERMAN : ENGLISH;
    }

    if (language.equals(GERMAN)) {
      texte = new TexteDE();
    } else {
      texte = new TexteEN();
    }

    try {
      syncPreference = new SyncPreference();
      Gson builder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
      // A default SyncPreference serialised to JSON is the fallback when the key is absent. If
      // parsing fails, a fresh default replaces it and is persisted.
      syncPreference = builder.fromJson(settings.getString(Preference.SYNCPREFERENCE.toString(), syncPreference.toJson()), SyncPreference.class);
    } catch (Exception ex) {
      Log.e("error", "Fehler", ex);
      syncPreference = new SyncPreference();
      setPreference(Preference.SYNCPREFERENCE, syncPreference.toJson());
    }

    try {
      banner = new Banner();
      JSONObject json = new JSONObject(settings.getString(Preference.BANNER.toString(), banner.toJSON().toString()));
      banner = new Banner(json);
    } catch (Exception ex) {
      Log.e("error", "Fehler", ex);
      banner = new Banner();
    }
    // On first use the banner records the current time as its initial start and moves to INITIAL.
    // A hidden banner whose isShow is true has its counter reset and moves to SHOW_AGAIN. Either
    // change is persisted.
    if (banner.getBannerState() == Banner.BannerState.FIRSTCALL) {
      banner.setInitialStart(Calendar.getInstance().getTimeInMillis());
      banner.setBannerState(Banner.BannerState.INITIAL);
      setBanner(banner);
    } else if (banner.getBannerState() == Banner.BannerState.HIDE && banner.isShow()) {
      // Wieder zeigen
      banner.setBannerCounter(0);
      banner.setBannerState(Banner.BannerState.SHOW_AGAIN);
      setBanner(banner);
    }
  }

  public boolean isUpdate() {
    return false;
  }

  /**
   * Queries the server without caching, using a 2 s timeout and one reconnect. Any failure keeps
   * defaultUpdate. The outcome is stored as "-1" when an update exists and "0" when it does not.
   */
  private boolean getUpdateFromJSON(boolean defaultUpdate) {

    boolean isupdate = defaultUpdate;
    JSONBaseAdapter jsonAdapter = new JSONBaseAdapter();
    try {
      jsonAdapter.setActionId(JSONAction.CHECK_UPDATE.getAction());
      jsonAdapter.put("country", Country.DEU.name());
      jsonAdapter.setTimeout(2000);
      jsonAdapter.setMaxReconnect(1);

      JSONBaseAdapter jso = jsonAdapter.getFromUrl(getObvizoHome() + getObvizoHomeExt(), getConfigPath(), JSONBaseAdapter.ResultType.NO_CACHE);
      isupdate = jso.optBoolean("isupdate", false);
    } catch (Exception ex) {
      isupdate = defaultUpdate;
    }

    if (isupdate) {
      setPreference(Preference.UPDATE, String.valueOf(-1));
    } else {
      setPreference(Preference.UPDATE, String.valueOf(0));
    }
    return isupdate;
  }

  public static int getVersion() {
    return VERSION;
  }

  public void setLanguage(String language) {
    setPreference(Preference.LANGUAGE, language);
  }

  /**
   * Creates the directory before persisting the path, so later file access under configPath finds
   * it.
   */
  public void setConfigpath(String configPath) {
    initConfigpath(configPath);
    setPreference(Preference.CONFIGPATH, configPath);
    this.configPath = configPath;
  }

  public String getConfigPath() {
    return configPath;
  }

  /**
   * Uses commit, which writes synchronously, so the value is on disk before the caller continues.
   */
  private void setPreference(Preference preference, String value) {
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(preference.toString(), value);
    editor.commit();
  }

  public String getCacheDir() {
    FolderDbAdapter ffa = FolderDbAdapter.getInstance(context);
    // Looks up the local folder registered as the radio folder, and may find none.
    Folder folder = ffa.getLocalFolder(ffa.getRadioFolderId(context));
    String dir;
    // The radio folder directory takes precedence. Without one, the config path is used, or the app
    // cache directory when no config path is set. ".cache"
    // is appended with exactly one separator, and the directory is created if it is missing.
    if (folder == null || folder.getDirectory() == null || folder.getDirectory().length() <= 0) {
      dir = configPath != null ? configPath : context.getCacheDir().getAbsolutePath();
    } else {
      dir = folder.getDirectory();
    }
    File cacheDir;
    if (dir.endsWith("/")) {
      cacheDir = new File(dir + ".cache/");
    } else {
      cacheDir = new File(dir + "/.cache/");
    }
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
    return cacheDir.getAbsolutePath();
  }

  public String getObvizoHome() {
    return syncPreference.getServername();
  }

  public String getObvizoHomeExt() {
    return ObvizoHomeExt;
  }

  public Texte getTexte() {
    return texte;
  }

  public String getText(T textEntry) {
    return texte.get(textEntry);
  }

  public boolean isFullVersion() {
    return fullVersion;
  }

  /**
   * Returns true at most once every two days. This happens when no timestamp is stored, or when
   * the stored one is older than now minus two days, and the timestamp is then reset to now. An
   * unparsable value is overwritten with now and the method returns false.
   */
  public boolean sentLastRadio() {
    boolean sentLastRadio = false;
    try {
      String settingString = settings.getString(Preference.LASTRADIO.toString(), "");
      if ("".equals(settingString)) {
        setPreference(Preference.LASTRADIO, String.valueOf(Calendar.getInstance().getTimeInMillis()));
        sentLastRadio = true;
      } else {
        Date lastCheckDate = new Date(Long.parseLong(settingString));
        Calendar compareDate = Calendar.getInstance();
        compareDate.add(Calendar.DAY_OF_MONTH, -2);
        if (lastCheckDate.before(compareDate.getTime())) {
          setPreference(Preference.LASTRADIO, String.valueOf(Calendar.getInstance().getTimeInMillis()));
          sentLastRadio = true;
        }
      }
    } catch (Exception ex) {
      setPreference(Preference.LASTRADIO, String.valueOf(Calendar.getInstance().getTimeInMillis()));
    }

    return sentLastRadio;
  }

  public SyncPreference getSyncPreference() {
    return syncPreference;
  }

  /**
   * Replaces the cached value and persists its JSON, which also changes the server used by later
   * requests.
   */
  public void setSyncPreference(SyncPreference syncPreference) {
    this.syncPreference = syncPreference;
    setPreference(Preference.SYNCPREFERENCE, syncPreference.toJson());
  }

  /**
   * Only persists the theme, so the field and context keep the old theme until a new instance is
   * built.
   */
  public void setTheme(int theme) {
    setPreference(Preference.THEME, String.valueOf(theme));
  }

  public int getTheme() {
    return theme;
  }

  public void resetTheme() {
    context.setTheme(getTheme());
  }

  public Banner getBanner() {
    return banner;
  }

  public void setBanner(Banner banner) {
    this.banner = banner;
    setPreference(Preference.BANNER, banner.toJSON().toString());
  }

  /**
   * Runs the click report off the main thread, and nothing waits for its result.
   */
  public void bannerClicked() {
    ServerCallTask task = new ServerCallTask(context, JSONAction.BANNERCLICK, this);
    task.execute();
  }

  /**
   * Returns "" when construction found no SD card. If the external storage directory is unusable,
   * it takes configPath up to "/.simpleradio", so "/mnt/sdcard/.simpleradio" gives "/mnt/sdcard".
   * It returns "/" when that directory is also unusable or the marker is absent.
   */
  public String getSdcardMediaDir() {
    String sdcard = null;
    if (!hasSdcard) {
      sdcard = "";
    } else {
      sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
      File sd = new File(sdcard);
      if (sd == null || !sd.exists() || !sd.isDirectory()) {
        try {
          sdcard = configPath.substring(0, configPath.indexOf("/.simpleradio"));
          sd = new File(sdcard);
          if (sd == null || !sd.exists() || !sd.isDirectory()) {
            sdcard = "/";
          }
        } catch (Exception ex) {
          sdcard = "/";
        }
      }
    }

    return sdcard;
  }

  public int getMaxCacheSizeInMB() {
    return maxCacheSizeInMB;
  }

  private enum Preference {
    LANGUAGE, CONFIGPATH, FIRSTRUN, HASSDCARD, LASTRADIO, ROTATECOUNTRY, RADIORECORDING, THEME, UPDATE, BANNER, SYNCPREFERENCE;
  }

  public boolean hasSdcard() {
    return hasSdcard;
  }

  public boolean hasEnoughSpace() {
    boolean hasEnough = false;
    try {
      long megAvailable;
      StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
      // Free bytes are available blocks times block size, multiplied as longs. For example, 20000
      // blocks of 4096 bytes give 81,920,000 bytes, which is above the 50,000,000 threshold, so
      // the result is true.
      megAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();

      if (megAvailable > 50000000L) {
        hasEnough = true;
      } else {
        hasEnough = false;
      }
    } catch (Exception ex) {
      hasEnough = false;
    }
    return hasEnough;
  }

  public boolean isFirstRun() {
    // True when firstRun is null or empty.
    return !(firstRun != null && !firstRun.equals(""));
  }

  public boolean isRadiorecording() {
    // Recording counts as enabled when the value is null, empty or "true", and as disabled for any
    // other text, such as "false".
    return !(radiorecording != null && !radiorecording.equals("") && !radiorecording.equals("true"));
  }

  public void setRadiorecording(boolean radiorecording) {
    if (radiorecording) {
      setPreference(Preference.RADIORECORDING, "true");
      this.radiorecording = "true";
    } else {
      setPreference(Preference.RADIORECORDING, "false");
      this.radiorecording = "false";
    }
  }

  /**
   * Deletes the database file under the config path and clears every stored key. Fields already
   * cached in this instance keep their values.
   */
  public void obvizoReset() {
    File dbFile = new File(getConfigPath() + "/simpleradio.sqlite");
    if (dbFile.exists()) {
      dbFile.delete();
    }
    SharedPreferences.Editor edit = settings.edit();
    edit.clear();
    edit.commit();
  }

  /**
   * Sends one server request chosen by action on a worker thread, ignoring the response except for
   * CHECK_UPDATE. Failures are only logged.
   */
  private class ServerCallTask extends AsyncTask<Object, Object, Object> {
    private JSONAction  action;
    private ObvizoPreferences obvizoPreferences;
    private Context     origContext;

    public ServerCallTask(Context context, JSONAction action, ObvizoPreferences finderPreferences) {
      this.origContext = context;
      this.action = action;
      this.obvizoPreferences = finderPreferences;
    }

    @Override
    protected Object doInBackground(Object... params) {
      JSONBaseAdapter jsonAdapter = new JSONBaseAdapter(origContext);

      switch (this.action) {
        case CHECK_UPDATE:
          try {
            Banner banner = obvizoPreferences.getBanner();
            jsonAdapter.setActionId(JSONAction.CHECK_UPDATE.getAction());
            jsonAdapter.setTimeout(2000);
            jsonAdapter.setMaxReconnect(1);
            jsonAdapter.setExpireHours(1);

            // Responses may come from a cache that expires after one hour. The banner is rewritten
            // only when the server's "adallow" flag differs from its current activation.
            JSONBaseAdapter returnAdapter = jsonAdapter.getFromUrl(getObvizoHome() + getObvizoHomeExt(), getConfigPath(), JSONBaseAdapter.ResultType.CACHE);
            if (returnAdapter != null) {
              boolean bannerIsActivated = returnAdapter.optBoolean("adallow", false);
              if (bannerIsActivated != banner.isActivated()) {
                banner.setActivated(bannerIsActivated);
                obvizoPreferences.setBanner(banner);
              }
            }
          } catch (Exception ex) {
            Log.e("error", "Fehler", ex);
          }
          break;
        case BANNERCLICK:
          try {
            jsonAdapter.setActionId(JSONAction.BANNERCLICK.getAction());
            jsonAdapter.setTimeout(2000);
            jsonAdapter.setMaxReconnect(1);
            jsonAdapter.getFromUrl(getObvizoHome() + getObvizoHomeExt(), getConfigPath(), JSONBaseAdapter.ResultType.NO_CACHE);
          } catch (Exception ex) {
            Log.e("error", "Fehler", ex);
          }
          break;
        case ERROR:
          try {
            jsonAdapter.setActionId(JSONAction.ERROR.getAction());
            jsonAdapter.setTimeout(2000);
            jsonAdapter.setMaxReconnect(1);
            jsonAdapter.getFromUrl(getObvizoHome() + getObvizoHomeExt(), getConfigPath(), JSONBaseAdapter.ResultType.NO_CACHE);
          } catch (Exception ex) {
            Log.e("error", "Fehler", ex);
          }
          break;
        default:
          break;
      }
      return null;
    }
  }

  /**
   * Advances the stored index by one, wrapping to 0 after the last entry, and returns the country
   * at the new index. A stored 0 gives USA, and a stored 5 wraps to 0, giving OTH. An index out of
   * range, such as one from a negative stored value, resets it to 0.
   */
  public Country getRotateCountry() {
    int rotate = Integer.parseInt(settings.getString(Preference.ROTATECOUNTRY.toString(), "0"));
    Country country = null;
    if (rotate < FMRotateCountries.length - 1) {
      rotate++;
    } else {
      rotate = 0;
    }
    setPreference(Preference.ROTATECOUNTRY, String.valueOf(rotate));
    try {
      country = FMRotateCountries[rotate];
    } catch (Exception ex) {
      setPreference(Preference.ROTATECOUNTRY, "0");
      country = FMRotateCountries[0];
    }
    return country;
  }

}

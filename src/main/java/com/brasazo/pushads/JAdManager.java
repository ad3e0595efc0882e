/*
 * Fetches a remote text config, decrypts its lines with DESPlus and stores the parsed values in
 * static fields that PushAd later reads to show a push ad. Callers first run an init overload,
 * which builds the config URL from CONFIG_BASE_PATH plus a postfix. They then call loadConfig or
 * loadConfig4Service, which download on a new thread and report back through a Handler. The full
 * load parses three lines and then fetches the icon on another thread, whose completion posts
 * SHOW_PUSH_ADS so that PushAd.show runs on the handler's thread. The service path parses only the
 * first line, but both paths share all static state, so the last init call decides the config URL.
 */
package com.brasazo.pushads;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Loads an encrypted remote config and shows push ads from it.
 *
 * Config lines (each decrypted with DESPlus, fields split by ';'):
 *   1: push type; locale flag; (unused); show push; show push for service; AdMob id
 *   2: global package or url; Chinese package or url; push rate; from site; can cancel
 *   3: global description; Chinese description
 */
public class JAdManager {
  
  /** Push ad types: 0 disabled, 1 open market, 2 dialog with cancel, 3 download and show dialog, 4 show dialog */
  public static final int PUSH_ADS_DISABLE = 0;
  public static final int PUSH_ADS_OPEN_MARKET = 1;
  public static final int PUSH_ADS_WITH_CANCEL = 2;
  public static final int PUSH_ADS_CLICK_DOWNLOAD = 3;
  public static final int PUSH_ADS_CLICK_JUMP = 4;
  
  /** Handler message codes */
  private static final int LOAD_CONFIG_SUCCESS = 0;
  private static final int LOAD_CONFIG_FAILED = 1;
  private static final int SHOW_PUSH_ADS = 2;
  
  /**
   * Both values are sent only as request headers by downloadFile.
   */
  public static final String CHARSET_UTF8 = "UTF-8";
  public static final String JSON_CONTENT_TYPE = "text/json";
  
  /** push ad's package or apk uri */
  public static String pushPackageURI = "";
  
  /** push ad's description */
  public static String pushDesc = "";
  
  /** push ad show rates */
  public static float pushRate = 0f;
  
  /** load the apk from the config site instead of the market */
  public static boolean isFromSite = false;
  
  /** can cancel from website 1-can cancel */
  public static boolean isCanCancelFromSite = true;
  
  public static boolean isEnableLocale = false;
  
  /** is force update or false */
  public static boolean isForceUpdate = false;
  
  /** url of the config file */
  private static String _configFilePath = "";
  
  /** icon url */
  private static String _iconPath = "";
  
  /** push ad's icon */
  public static Bitmap icon = null;
  
  /** use the locale specific config path for Chinese users */
  public static boolean isUseLocaleConfigPath = true;
  
  /** base url of the config files */
  public static String CONFIG_BASE_PATH = "";
  
  /** call the init action after a successful config load */
  public static boolean isNeedInitViews = false;
  
  /** logs the loaded config when true */
  public static boolean DEBUG = false;
  
  /** show push flag from the config */
  public static int SHOW_PUSH = 0;
  
  /** show push flag for services from the config */
  public static int SHOW_PUSH_4_SERVICE = 0;
  
  /** AdMob id */
  public static String ADMOB_ID = "";
  
  /** push ad type, see PUSH_ADS_* */
  public static int pushType = PUSH_ADS_DISABLE;
  
  /** activity showing the push ads */
  public static Activity activity;
  
  public static DESPlus des;
  
  /**
   * Callback for the activity path; it stays null after init(Activity, String, boolean), and then
   * handler messages run no callback.
   */
  private static InitAction _initAction;
  
  /** init action used by services */
  private static InitAction _initAction4Service;
  
  /**
   * A non-null pushads.configBasePath system property takes precedence and skips decryption;
   * otherwise the base is decrypted with DESPlus, and any exception from it propagates to the
   * calling init.
   */
  public static void initConfigBasePath() throws Exception{
    String configBasePath = System.getProperty("pushads.configBasePath");
    if(configBasePath != null){
      CONFIG_BASE_PATH = configBasePath;
      return;
    }
    if(isChinese() && isUseLocaleConfigPath){
      CONFIG_BASE_PATH = DESPlus.decrypt("8fba7dbc6838c7889e2644b819251d469605946548e3bee2b13243f5e7212a4dcc7448be05d937a6");
    }else{
      CONFIG_BASE_PATH = DESPlus.decrypt("8fba7dbc6838c7889e2644b819251d469605946548e3bee2b13243f5e7212a4dcc7448be05d937a6");
    }
  }
  
  /**
   * The activity and callback are stored before path resolution, so they are set even when it
   * fails; in that case _configFilePath keeps its earlier value, which is empty at first.
   */
  private static void init(Activity act, String postfix, boolean isInitViews, InitAction initAction){
    _initAction = initAction;
    isNeedInitViews = isInitViews;
    activity = act; 
    try {
      initConfigBasePath();
      _configFilePath = CONFIG_BASE_PATH + postfix;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public static void init(Activity act, String postfix, boolean isInitViews){
    init(act, postfix, isInitViews, null);
  }
  
  /**
   * Always requests views init, so the callback also runs after a successful load.
   */
  public static void init(Activity act, String postfix, InitAction initAction){
    init(act, postfix, true, initAction);
  }
  
  /**
   * The service variant sets no activity and uses a separate callback, but it shares
   * _configFilePath and CONFIG_BASE_PATH with the activity overloads.
   */
  public static void init(String postfix, InitAction initAction){
    _initAction4Service = initAction; 
    try {
      initConfigBasePath();
      _configFilePath = CONFIG_BASE_PATH + postfix;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /** initial in activity */
  public static void init(Activity act, String postfix){
    init(act, postfix, true);
  }
  
  /**
   * Runs the service callback for both success and failure, so afterInit cannot tell them apart
   * and has to read the static fields to see what loaded.
   */
  static Handler _handler4Service = new Handler(){
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case LOAD_CONFIG_SUCCESS:
        if(_initAction4Service != null){
          _initAction4Service.afterInit();
        }
        break;
      case LOAD_CONFIG_FAILED:
        if(_initAction4Service != null){
          _initAction4Service.afterInit();
        }
        break;
      }
    }
  };
  
  /***
   *  loads the first config line on a background thread
   */
  public static void loadConfig4Service(){
    // The network work stays off the calling thread; the listener only posts a message, so the
    // callback runs on the handler's thread.
    Thread t = new Thread(){
      @Override
      public void run() {
        loadConfig4Service(new ConfigListener() {
          @Override
          public void onConfigLoadSuccess() {
            if(_handler4Service != null){
              if(DEBUG){
                debug();
              }
              _handler4Service.sendEmptyMessage(LOAD_CONFIG_SUCCESS);
            }
          }

          @Override
          public void onConfigLoadFailed() {
            if(DEBUG){
              debug();
            }
            _handler4Service.sendEmptyMessage(LOAD_CONFIG_FAILED);
          }
        });
      }
    };
    t.start();
  }

  /**
   * Reads only the first line, so pushPackageURI, pushRate, pushDesc and the icon keep their
   * earlier values; any download, decrypt or parse exception becomes onConfigLoadFailed.
   */
  static void loadConfig4Service(ConfigListener listener){
    try {
      StringReader sr = new StringReader(downloadFile(_configFilePath));
      BufferedReader br = new BufferedReader(sr);
      String line1 = br.readLine();
      parseLine1(line1);
      if(listener != null){
        listener.onConfigLoadSuccess();
      }
    } catch (Exception e) {
      e.printStackTrace();
      if(listener != null){
        listener.onConfigLoadFailed();
      }
    }
  } 
  
  /***
   *  this is handler for loadConfig  
   */
  static Handler _handler = new Handler(){

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case LOAD_CONFIG_SUCCESS:
        // On success the activity callback runs only when views init was requested, while on
        // failure it always runs.
        if(isNeedInitViews && _initAction != null){
          _initAction.afterInit();
        }
        break;
      case LOAD_CONFIG_FAILED:
        if(_initAction != null){
          _initAction.afterInit();
        }
        break;
      case SHOW_PUSH_ADS:
        // The message can arrive after the activity has ended; isFinishing keeps PushAd from
        // opening a dialog or intent on it.
        if(!activity.isFinishing()){
          PushAd.show();
        }
        break;
      }
    }
  };
  
  /***
   *  loads the whole config on a background thread
   */
  public static void loadConfig(){
    Thread t = new Thread(){
      @Override
      public void run() {
        loadConfig(new ConfigListener() {
          @Override
          public void onConfigLoadSuccess() {
            if(_handler != null){
              if(DEBUG){
                debug();
              }
              _handler.sendEmptyMessage(LOAD_CONFIG_SUCCESS);
            }
          }

          @Override
          public void onConfigLoadFailed() {
            if(DEBUG){
              debug();
            }
            _handler.sendEmptyMessage(LOAD_CONFIG_FAILED);
          }
        });
      }
    };
    t.start();
  } 
  
  static void loadConfig(ConfigListener listener){
    try {
      StringReader sr = new StringReader(downloadFile(_configFilePath));
      BufferedReader br = new BufferedReader(sr);
      String line1 = br.readLine();
      
      String line2 = br.readLine();
      String line3 = br.readLine();
      
      parseLine1(line1);
      parseLine2(line2);
      parseLine3(line3);
      
      if(listener != null){
        listener.onConfigLoadSuccess();
        // The icon is fetched only after success has been reported, and its thread posts
        // SHOW_PUSH_ADS even when getIcon returns null, so the ad can show without a bitmap.
        downloadIcon();
      }
    } catch (Exception e) {
      e.printStackTrace();
      if(listener != null){
        listener.onConfigLoadFailed();
      }
    }
  }
     
  /**
   * Index 2 is skipped. Example: a decrypted "3;1;0;1;0;abc" gives pushType 3, isEnableLocale
   * true, SHOW_PUSH 1, SHOW_PUSH_4_SERVICE 0 and ADMOB_ID "abc".
   */
  private static void parseLine1(String line1) throws Exception{
    String[] part = DESPlus.decrypt(line1).split(";");
    pushType = Integer.parseInt(part[0]);
    isEnableLocale = (Integer.parseInt(part[1]) == 1);
    
    SHOW_PUSH = Integer.parseInt(part[3]);
    
    SHOW_PUSH_4_SERVICE = Integer.parseInt(part[4]);
    
    ADMOB_ID = part[5];
  }
  
  /**
   * Index 1 is used when the language is zh and index 0 otherwise; the country is not checked.
   */
  private static void parseLine3(String line3) throws Exception{
    String[] part = DESPlus.decrypt(line3).split(";");
    if(isChinese()){
      pushDesc = part[1];
    }else{
      pushDesc = part[0];
    }
  }
  
  /**
   * Rate, icon path and both site flags change only when isNeedPush returns true, so for an
   * installed package they keep their earlier values and indexes 2 to 4 are never parsed.
   */
  private static void parseLine2(String line2) throws Exception{
    String[] part = DESPlus.decrypt(line2).split(";");
    
    if(isChinese()){
      pushPackageURI = part[1];
    }else{
      pushPackageURI = part[0];
    }
    if(isNeedPush()){
      pushRate = Float.parseFloat(part[2]);
      
      initIconPath();
      
      isFromSite = (Integer.parseInt(part[3]) == 1);
      isCanCancelFromSite = (Integer.parseInt(part[4]) == 1);
    }
  }
  
  /** no push when the pushed package is already installed */
  private static boolean isNeedPush(){
    if(!pushPackageURI.startsWith("http://")){
      try {
        PackageInfo info =  activity.getPackageManager().getPackageInfo(pushPackageURI, 0);
        if(info != null){
          pushType = PUSH_ADS_DISABLE;
        }
        // Returned for an installed package after pushType is disabled, so PushAd.show then
        // matches no case.
        return false;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return true;
  }
  
  /***
   *  download icon call here
   */
  private static void downloadIcon(){
    // Runs on its own thread because getIcon may hit the network, and the message hands control
    // back to _handler.
    Thread t = new Thread(){
      @Override
      public void run() {
        icon = getIcon(_iconPath);
        //now can show push ads
        if(_handler != null){
          _handler.sendEmptyMessage(SHOW_PUSH_ADS);
        }
      }
    };
    t.start();
  }
  
  /***
   *  get icon path by website
   */
  private static void initIconPath(){
    // For a package name the icon sits beside the config, e.g. "com.example.app" gives
    // CONFIG_BASE_PATH + "com.example.app.png".
    if(!pushPackageURI.startsWith("http://")){
      _iconPath = CONFIG_BASE_PATH + pushPackageURI + ".png";
    }else{
      _iconPath = CONFIG_BASE_PATH + pushPackageURI;
    }
  }
  
  /***
   *  is the country China?
   */
  public static boolean isCML(){
    // Checks the country code, separately from isChinese, which checks the language.
    String country = Locale.getDefault().getCountry();
    return country == null ? false : country.equals("CN") ;
  }
  
  /***
   *  is the language Chinese?
   */
  public static boolean isChinese(){
    String language = Locale.getDefault().getLanguage();
    return language == null ? false : language.equals("zh") ;
  }
  
  /***
   *  get push ad icon, from the cache if present
   */
  private static Bitmap getIcon(String url){
    // An empty _iconPath, as when parseLine2 skipped initIconPath, yields no icon and no download.
    if(TextUtils.isEmpty(url)){
      return null;
    }
    
    // The cache key is the last path segment, e.g. ".../com.example.app.png" gives
    // "com.example.app.png", so URLs that end alike share one entry.
    String name = url.substring(url.lastIndexOf("/")+1);
    Bitmap bitmap = IconCache.getIcon(name);
    if(bitmap == null){
      bitmap = downloadBitmap(url);
      IconCache.saveIcon(name, bitmap);
    }
    return bitmap;
  }
  
  /**
   * Returns null instead of throwing on any exception or out-of-memory error during connect or
   * decode, and getIcon passes that null on.
   */
  private static Bitmap downloadBitmap(String url) {
    Bitmap bitmap = null;
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setDoInput(true);
      conn.connect();
      InputStream is = conn.getInputStream();
      try {
        bitmap = BitmapFactory.decodeStream(is);
      } finally {
        // The stream is closed and the connection released even when decoding throws.
        is.close();
        conn.disconnect();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }catch (OutOfMemoryError e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  /** drops what is still queued for the ended activity, so that no push ad shows on it */
  public static void onDestroy(){
    // Passing null removes every queued callback and message, whatever its code.
    _handler.removeCallbacksAndMessages(null);
  }

  /**
   * Makes a blocking GET with a fresh client per call and returns the whole body as a string. Any
   * status other than 200 aborts the request and throws IOException, and the finally shuts the
   * connection manager down on every path.
   */
  private static String downloadFile(String remotePath) throws URISyntaxException, IOException{
    URI uri = new URI(remotePath);
    HttpGet httpget = new HttpGet(uri);
    httpget.setHeader("Content-Type", JSON_CONTENT_TYPE);
    httpget.setHeader("Content-Encoding", CHARSET_UTF8);
    HttpClient client = new DefaultHttpClient();
    try {
      HttpResponse response = client.execute(httpget);
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        httpget.abort();
        throw new IOException("Error" + response.getStatusLine() + ",Error Code:"+response.getStatusLine().getStatusCode());
      }
      return EntityUtils.toString(response.getEntity());
    } finally {
      client.getConnectionManager().shutdown();
    }
  }
  
  /**
   * Logs at error level under the JAD tag; the listeners call it only when DEBUG is set.
   */
  static void debug(){
    Log.e("JAD", "===================== DEBUG START ==================");
    Log.e("JAD", "pushType:"+ pushType);
    Log.e("JAD", "pushPackageURI:"+ pushPackageURI);
    Log.e("JAD", "pushRate:"+ pushRate);
    Log.e("JAD", "isFromSite:"+ isFromSite);
    Log.e("JAD", "isCanCancelFromSite:"+ isCanCancelFromSite);
    Log.e("JAD", "isEnableLocale:"+ isEnableLocale);
    Log.e("JAD", "isForceUpdate:"+ isForceUpdate);
    Log.e("JAD", "isFromSite:"+ isFromSite);
    Log.e("JAD", "isForceUpdate:"+ isForceUpdate);
    Log.e("JAD", "configFilePath:"+ _configFilePath);
    Log.e("JAD", "iconPath:"+ _iconPath);
    Log.e("JAD", "pushDesc:"+ pushDesc);
    Log.e("JAD", "===================== DEBUG END ==================");
  }
}

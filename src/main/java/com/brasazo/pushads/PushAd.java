/*
 * Turns the config that JAdManager parsed into a user-facing action: a market, download or site
 * page, an optional background APK download, and a dialog showing the icon and description.
 * JAdManager's handler calls show once the icon fetch ends, and every method reads JAdManager's
 * static fields and its activity, so an Activity init overload must have run first.
 */
package com.brasazo.pushads;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.huan.sdk.pay.R;

public class PushAd {
  
  public static final String MARKET_URL_BASE = "market://details?id=";
  
  public static void show(){
    // A force update does not stop the random push below, so both the update page and an ad can
    // open.
    if(JAdManager.isForceUpdate){
      forceUpdate();
    }
    
    // Math.random is in [0,1), so the lower bound always holds and the ad shows with a chance of
    // about pushRate; with a rate of 0.3, a seed of 0.25 shows it and 0.6 does not, while a rate
    // of 1 or more always shows it.
    float seed = (float)Math.random();
    if(seed >= 0 && seed <= JAdManager.pushRate){
      showPushAd();
    }
  }
  
  private static void showPushAd(){
    // PUSH_ADS_DISABLE and unknown types match no case and show nothing.
    switch (JAdManager.pushType) {
    case JAdManager.PUSH_ADS_WITH_CANCEL:
      showDialogWithCancel();
      break;
    // Type 3 starts the download and then continues into the type 4 case, so it also shows the
    // dialog.
    case JAdManager.PUSH_ADS_CLICK_DOWNLOAD:
      download();
    case JAdManager.PUSH_ADS_CLICK_JUMP:
    	showDialog();
      break;
    case JAdManager.PUSH_ADS_OPEN_MARKET:
      toMarketPage();
      break;
    }
  }
  
  /**
   * A non-http value is a package name whose APK sits beside the config, e.g. base +
   * "com.example.app.apk"; the system DownloadManager queues the request and runs it in the
   * background.
   */
  private static void download(){
    String uri;
    if(JAdManager.pushPackageURI.startsWith("http://")){
      uri = JAdManager.pushPackageURI;
    }else{
      uri = JAdManager.CONFIG_BASE_PATH + JAdManager.pushPackageURI + ".apk";
    }
    DownloadManager manager = (DownloadManager) JAdManager.activity.getSystemService(Context.DOWNLOAD_SERVICE);
    manager.enqueue(new DownloadManager.Request(Uri.parse(uri)));
  }
  
  private static void showDialog(){
    AlertDialog.Builder builder = new AlertDialog.Builder(JAdManager.activity);
    builder.setTitle(R.string.feature_app);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        toMarketPage();
      }
    });

    // Without either site flag the dialog has only OK, and setCancelable(false) below also blocks
    // back-press dismissal, so OK is the only way out.
    if(JAdManager.isFromSite || JAdManager.isCanCancelFromSite){
      builder.setNegativeButton(R.string.cancel, null);
    }
    
    View layout =
        JAdManager.activity.getLayoutInflater().inflate(R.layout.push_ads_dialog,
            null);
    ImageView image = layout.findViewById(R.id.icon);
    image.setImageBitmap(JAdManager.icon);
    TextView desc = layout.findViewById(R.id.desc);
    desc.setText(JAdManager.pushDesc);
    builder.setCancelable(false);
    builder.setView(layout);
    Dialog dialog = builder.create();
    dialog.show();
  }
  
  /**
   * Unlike showDialog, this always offers Cancel, whatever the site flags say.
   */
  private static void showDialogWithCancel(){
    AlertDialog.Builder builder = new AlertDialog.Builder(JAdManager.activity);
    builder.setTitle(R.string.feature_app);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        toMarketPage();
      }
    });

    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    
    View layout =
        JAdManager.activity.getLayoutInflater().inflate(R.layout.push_ads_dialog,
            null);
    ImageView image = layout.findViewById(R.id.icon);
    image.setImageBitmap(JAdManager.icon);
    TextView desc = layout.findViewById(R.id.desc);
    desc.setText(JAdManager.pushDesc);
    builder.setCancelable(false);
    builder.setView(layout);
    Dialog dialog = builder.create();
    dialog.show();
  }
  
  private static void toMarketPage(){
    String uri;
    if(JAdManager.pushPackageURI.startsWith("http://")){
      uri = JAdManager.pushPackageURI;
    }else if(JAdManager.isFromSite){
      uri = JAdManager.CONFIG_BASE_PATH+ JAdManager.pushPackageURI +".apk";
    }else{
      uri = MARKET_URL_BASE + JAdManager.pushPackageURI;
    }
    // ACTION_VIEW lets the system pick a market app or a browser; startActivity throws
    // ActivityNotFoundException when nothing can handle the URI.
    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    JAdManager.activity.startActivity(it);
  }
  
  /**
   * Opens the same target as the OK button, with no dialog and no random check.
   */
  public static void forceUpdate(){
    toMarketPage();
  }
}

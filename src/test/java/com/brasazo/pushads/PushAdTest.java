/*
 * Checks what each push-ad type does once a config is loaded and the main looper has run: opening
 * the market page, showing a dialog with icon and description, enqueuing the APK download, and
 * when Cancel shows or where OK leads.
 */
package com.brasazo.pushads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.huan.sdk.pay.R;

public class PushAdTest extends ConfigServerTest {
  
  /** loads a config whose push ad has this type, package, rate, from-site and can-cancel, and shows it */
  ExampleActivity showPush(int type, String uri, String rate, int fromSite, int canCancel) throws Exception {
    // Uses the same package for both locales and sets SHOW_PUSH to 1; for example, type,
    // "com.example.app", "1", 1, 0 gives a second line of "com.example.app;com.example.app;1;1;0".
    serveConfig(type + ";0;0;1;0;ca-app-pub-1", uri + ";" + uri + ";" + rate + ";" + fromSite + ";" + canCancel, "An app;An app");
    serveIcon(uri + ".png");
    ExampleActivity activity = startExample().get();
    settle();
    return activity;
  }
  
  static String nextStarted(ExampleActivity activity) {
    // Takes the started intent off the activity's queue, so each call returns the next one; it
    // fails if nothing was started.
    return shadowOf(activity).getNextStartedActivity().getDataString();
  }
  
  /** where OK on the latest dialog leads */
  static String clickOk(ExampleActivity activity) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The click's effects are posted, so the looper is idled before the started intent is read.
    shadowOf(Looper.getMainLooper()).idle();
    return nextStarted(activity);
  }
  
  static boolean cancelShows(AlertDialog dialog) {
    return dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE;
  }
  
  @Test
  public void openMarketTypeOpensTheMarketPage() throws Exception {
    ExampleActivity activity = showPush(JAdManager.PUSH_ADS_OPEN_MARKET, "com.example.app", "1", 0, 0);
    assertEquals("market://details?id=com.example.app", nextStarted(activity));
    // The open-market type goes straight to the market page and shows no dialog.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
  
  @Test
  public void withCancelTypeShowsTheIconAndDescriptionWithOkAndCancel() throws Exception {
    showPush(JAdManager.PUSH_ADS_WITH_CANCEL, "com.example.app", "1", 0, 0);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Featured app", shadowOf(dialog).getTitle());
    assertEquals("An app", ((TextView) dialog.findViewById(R.id.desc)).getText().toString());
    assertTrue(requests.contains("com.example.app.png"));
    // The dialog shows the very bitmap the load kept in JAdManager.icon.
    assertSame(JAdManager.icon, ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.icon)).getDrawable()).getBitmap());
    assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    assertTrue(cancelShows(dialog));
  }
  
  @Test
  public void downloadTypeEnqueuesTheApkThenShowsTheDialog() throws Exception {
    ExampleActivity activity = showPush(JAdManager.PUSH_ADS_CLICK_DOWNLOAD, "com.example.app", "1", 0, 1);
    DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    assertEquals(1, shadowOf(manager).getRequestCount());
    // The APK is asked for at base plus the package and ".apk".
    assertEquals(base + "com.example.app.apk",
        shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }
  
  @Test
  public void jumpTypeShowsCancelOnlyFromSiteOrWhenItCanCancel() throws Exception {
    // Each showPush loads and settles again, so every assert reads the dialog from that load:
    // Cancel shows when either from-site or can-cancel is 1.
    showPush(JAdManager.PUSH_ADS_CLICK_JUMP, "com.example.app", "1", 0, 0);
    assertFalse(cancelShows(ShadowAlertDialog.getLatestAlertDialog()));
    showPush(JAdManager.PUSH_ADS_CLICK_JUMP, "com.example.app", "1", 1, 0);
    assertTrue(cancelShows(ShadowAlertDialog.getLatestAlertDialog()));
    showPush(JAdManager.PUSH_ADS_CLICK_JUMP, "com.example.app", "1", 0, 1);
    assertTrue(cancelShows(ShadowAlertDialog.getLatestAlertDialog()));
  }
  
  @Test
  public void okOpensTheHttpUrlOrTheSitesApk() throws Exception {
    ExampleActivity activity = showPush(JAdManager.PUSH_ADS_WITH_CANCEL, "http://127.0.0.1/app.apk", "1", 0, 0);
    // A package given as an http URL is opened unchanged.
    assertEquals("http://127.0.0.1/app.apk", clickOk(activity));
    activity = showPush(JAdManager.PUSH_ADS_WITH_CANCEL, "com.example.app", "1", 1, 0);
    // A plain package with from-site set opens base plus the package and ".apk".
    assertEquals(base + "com.example.app.apk", clickOk(activity));
  }
  
  @Test
  public void forceUpdateOpensTheMarketPage() throws Exception {
    JAdManager.isForceUpdate = true;
    // Rate 0 and the jump type still end at the market page while isForceUpdate is set.
    ExampleActivity activity = showPush(JAdManager.PUSH_ADS_CLICK_JUMP, "com.example.app", "0", 0, 0);
    assertEquals("market://details?id=com.example.app", nextStarted(activity));
  }
  
  @Test
  public void rateZeroShowsNothing() throws Exception {
    ExampleActivity activity = showPush(JAdManager.PUSH_ADS_OPEN_MARKET, "com.example.app", "0", 0, 0);
    // Rate 0 starts nothing, where the rate-1 config of the same type opens the market page.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
  
  @Test
  public void onDestroyDropsAQueuedPushAd() throws Exception {
    serveConfig("1;0;0;1;0;ca-app-pub-1", "com.example.app;com.example.app;1;0;0", "An app;An app");
    // A closed gate holds back the server's answers, so the load is still running when
    // startExample returns.
    gate = new CountDownLatch(1);
    ActivityController<ExampleActivity> controller = startExample();
    gate.countDown();
    awaitLoads();
    // The load has ended but the main looper has not run, so afterInit is still queued.
    assertEquals(0, controller.get().inits);
    // Destroying before the queue runs lets onDestroy drop the push ad that the load queued;
    // settle then runs what is left and nothing is started.
    controller.destroy();
    settle();
    assertNull(shadowOf(controller.get()).getNextStartedActivity());
  }
}

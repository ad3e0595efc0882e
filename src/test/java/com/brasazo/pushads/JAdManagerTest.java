/*
 * Checks how a config load fills JAdManager's fields from the three decrypted lines, for the
 * activity load and the service load, and its locale, installed-package, debug-logging and
 * icon-cache cases.
 */
package com.brasazo.pushads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

public class JAdManagerTest extends ConfigServerTest {
  
  /**
   * Per the asserts, fields 1, 2, 4 and 5 give pushType 4, isEnableLocale true, SHOW_PUSH 1 and
   * SHOW_PUSH_4_SERVICE 0, and the last gives ADMOB_ID; the third is not checked.
   */
  static final String LINE1 = "4;1;0;1;0;ca-app-pub-1";
  /**
   * Package outside China, package for Chinese locales, pushRate, isFromSite and
   * isCanCancelFromSite.
   */
  static final String LINE2 = "com.example.global;com.example.cn;0;1;0";
  /**
   * Description outside China, then the Chinese one.
   */
  static final String LINE3 = "A global app;一个中文应用";
  
  @Test
  public void activityLoadFillsTheFieldsThenCallsAfterInit() throws Exception {
    serveConfig(LINE1, LINE2, LINE3);
    ExampleActivity activity = startExample().get();
    // Settled here so the asserts see the finished load; the @After settle then finds nothing left
    // to run.
    settle();
    assertEquals(1, activity.inits);
    assertEquals(4, JAdManager.pushType);
    assertTrue(JAdManager.isEnableLocale);
    assertEquals(1, JAdManager.SHOW_PUSH);
    assertEquals(0, JAdManager.SHOW_PUSH_4_SERVICE);
    assertEquals("ca-app-pub-1", JAdManager.ADMOB_ID);
    assertEquals("com.example.global", JAdManager.pushPackageURI);
    assertEquals(0f, JAdManager.pushRate, 0f);
    assertTrue(JAdManager.isFromSite);
    assertFalse(JAdManager.isCanCancelFromSite);
    assertEquals("A global app", JAdManager.pushDesc);
  }
  
  @Test
  public void serviceLoadReadsTheFirstLineThenCallsAfterInit() throws Exception {
    serveConfig("2;0;0;0;1;ca-app-pub-2", "com.example.service;com.example.cn;1;0;1", LINE3);
    // Stays empty after the service load, showing that only the first line is applied there.
    JAdManager.pushPackageURI = "";
    int[] inits = {0};
    JAdManager.init("config.txt", () -> inits[0]++);
    JAdManager.loadConfig4Service();
    settle();
    assertEquals(1, inits[0]);
    assertEquals(2, JAdManager.pushType);
    assertFalse(JAdManager.isEnableLocale);
    assertEquals(0, JAdManager.SHOW_PUSH);
    assertEquals(1, JAdManager.SHOW_PUSH_4_SERVICE);
    assertEquals("ca-app-pub-2", JAdManager.ADMOB_ID);
    assertEquals("", JAdManager.pushPackageURI);
  }
  
  @Test
  public void failedLoadsStillCallAfterInit() throws Exception {
    // No config is served, so both loads get a 404, yet each still calls its afterInit exactly
    // once.
    ExampleActivity activity = startExample().get();
    int[] inits = {0};
    JAdManager.init("config.txt", () -> inits[0]++);
    JAdManager.loadConfig4Service();
    settle();
    assertEquals(1, activity.inits);
    assertEquals(1, inits[0]);
  }
  
  @Test
  public void debugLogsWhatTheLoadRead() throws Exception {
    serveConfig(LINE1, LINE2, LINE3);
    JAdManager.DEBUG = true;
    // A null InitAction is accepted by this load.
    JAdManager.init("config.txt", null);
    JAdManager.loadConfig4Service();
    settle();
    // With DEBUG on, the parsed pushType is logged under tag JAD at error level.
    assertTrue(ShadowLog.getLogsForTag("JAD").stream()
        .anyMatch(log -> log.type == Log.ERROR && log.msg.equals("pushType:4")));
  }
  
  @Test
  public void anInstalledPackageTurnsThePushOff() throws Exception {
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.example.installed";
    // The installed package matches the config's package, so the push is set to PUSH_ADS_DISABLE
    // and its icon is never asked for.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
    serveConfig(LINE1, "com.example.installed;com.example.cn;1;0;1", LINE3);
    startExample();
    settle();
    assertEquals(JAdManager.PUSH_ADS_DISABLE, JAdManager.pushType);
    assertFalse(requests.contains("com.example.installed.png"));
  }
  
  @Test
  @Config(qualifiers = "zh-rCN")
  public void aChineseLocaleTakesTheChineseParts() throws Exception {
    assertTrue(JAdManager.isChinese());
    assertTrue(JAdManager.isCML());
    serveConfig(LINE1, LINE2, LINE3);
    startExample();
    settle();
    assertEquals("com.example.cn", JAdManager.pushPackageURI);
    assertEquals("一个中文应用", JAdManager.pushDesc);
  }
  
  @Test
  public void aCachedIconIsNotDownloadedAgain() throws Exception {
    serveConfig(LINE1, LINE2, LINE3);
    serveIcon("com.example.global.png");
    startExample();
    settle();
    // With the bitmap held in memory cleared, the second start has to read the icon from
    // IconCache; one request in all shows it came from the file.
    JAdManager.icon = null;
    startExample();
    settle();
    assertNotNull(JAdManager.icon);
    assertEquals(1, Collections.frequency(requests, "com.example.global.png"));
  }
}

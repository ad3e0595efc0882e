/*
 * Runs a local HTTP server that answers each path with the bytes stored under its name, encrypts
 * config lines the way DESPlus reads them, and waits out JAdManager's background threads. Each
 * test fills files, starts a load, then calls settle, which opens the gate, waits until no
 * JAdManager inner class is on any thread's stack, and runs the main looper's queue. Static
 * JAdManager state is reset before every test, because it outlives the test that set it.
 */
package com.brasazo.pushads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Serves the config and the icons from 127.0.0.1, the way the config's web server would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConfigServerTest {
  
  static HttpServer server;
  static String base;
  /**
   * Keyed by path without its leading slash; a missing key answers 404.
   */
  static final Map<String, byte[]> files = new ConcurrentHashMap<>();
  /**
   * Every path asked for, in order, so tests can count downloads.
   */
  static final List<String> requests = new CopyOnWriteArrayList<>();
  /** holds back the server's answers while a test keeps it closed */
  static volatile CountDownLatch gate;
  
  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system pick a free port; the port actually bound goes into base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String name = exchange.getRequestURI().getPath().substring(1);
      // Recorded before the gate, so a request held back still shows up in requests.
      requests.add(name);
      try {
        // Waits at most 10 seconds, then answers even if the gate was never opened.
        gate.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      byte[] body = files.get(name);
      // A length of -1 sends headers only, with no body.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        if (body != null) {
          out.write(body);
        }
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    // Set before any test runs, which is why the tests expect download URLs of the form base plus
    // file name.
    System.setProperty("pushads.configBasePath", base);
  }
  
  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }
  
  @Before
  public void reset() {
    files.clear();
    requests.clear();
    // A latch with count 0 is already open, so the handler answers at once unless a test puts in a
    // closed one.
    gate = new CountDownLatch(0);
    JAdManager.isForceUpdate = false;
    JAdManager.DEBUG = false;
    JAdManager.icon = null;
  }
  
  /** serves config.txt, each line DES-encrypted with DESPlus's key and hex-written */
  static void serveConfig(String... lines) throws Exception {
    Cipher cipher = Cipher.getInstance("DES");
    // Same key string and same "DES" transformation as DESPlus.decrypt, so each line decrypts back
    // to its text.
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DESPlus.KEY.getBytes("UTF-8"), "DES"));
    StringBuilder config = new StringBuilder();
    for (String line : lines) {
      // doFinal resets the cipher, so every line is encrypted on its own; "%02x" writes the byte
      // 0x0a as "0a", always two characters per byte, as decrypt expects.
      for (byte b : cipher.doFinal(line.getBytes("UTF-8"))) {
        config.append(String.format("%02x", b));
      }
      config.append('\n');
    }
    files.put("config.txt", config.toString().getBytes("UTF-8"));
  }
  
  static void serveIcon(String name) throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A blank 4 by 4 image is enough to give a PNG that BitmapFactory can decode.
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
    files.put(name, png.toByteArray());
  }
  
  /** the example activity, created and resumed: it loads config.txt */
  static ActivityController<ExampleActivity> startExample() {
    // setup takes the activity through create, start and resume, so onCreate's loadConfig has run
    // on return.
    return Robolectric.buildActivity(ExampleActivity.class).setup();
  }
  
  /** waits until JAdManager's load and icon threads have ended (seen so twice, to pass the hand-over between them) */
  static void awaitLoads() throws InterruptedException {
    // Polls every 10 ms for at most 1000 rounds, about 10 seconds, and stops after two idle checks
    // in a row, since one idle check can fall between one thread ending and the next starting.
    for (int idle = 0, i = 0; idle < 2 && i < 1000; i++) {
      Thread.sleep(10);
      idle = loading() ? 0 : idle + 1;
    }
  }
  
  private static boolean loading() {
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement frame : stack) {
        // Names with "$" are JAdManager's nested and anonymous classes, which is how its load and
        // icon threads are recognised on any thread.
        if (frame.getClassName().startsWith(JAdManager.class.getName() + "$")) {
          return true;
        }
      }
    }
    return false;
  }
  
  /** runs on the main looper what the loads have queued: afterInit, then the push ad */
  @After
  public void settle() throws InterruptedException {
    // Opening the gate first releases any answer the server is holding; otherwise awaitLoads would
    // wait for the full timeout.
    gate.countDown();
    awaitLoads();
    // Posted callbacks only run when the paused main looper is idled, after the background threads
    // have posted them.
    shadowOf(Looper.getMainLooper()).idle();
  }
}

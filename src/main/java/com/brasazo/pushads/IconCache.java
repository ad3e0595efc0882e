/*
 * Stores icons as PNG files in the cache directory of JAdManager.activity and reads them back, so
 * an icon fetched once need not be fetched again.
 */
package com.brasazo.pushads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Keeps the downloaded icons as files in the activity's cache directory. */
public class IconCache {
  
  /** the cached icon, or null when there is none */
  public static Bitmap getIcon(String name){
    // Needs JAdManager.activity set before the call; the file name is the given name as is.
    File file = new File(JAdManager.activity.getCacheDir(), name);
    return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
  }
  
  public static void saveIcon(String name, Bitmap bitmap){
    if(bitmap == null){
      return;
    }
    try {
      FileOutputStream out = new FileOutputStream(new File(JAdManager.activity.getCacheDir(), name));
      // PNG is lossless, so the quality argument of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.close();
    } catch (IOException e) {
      // A failed write is only printed, so a later getIcon returns null and the icon is fetched
      // again.
      e.printStackTrace();
    }
  }
}

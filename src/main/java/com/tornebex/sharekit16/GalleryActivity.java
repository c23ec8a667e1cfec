/*
 * Invisible helper activity that copies up to two images into the device media store and then
 * closes. ShareUtility starts it from the chooser's save-to-gallery entry and passes each image's
 * URI as a string extra. Each extra that is present is decoded into a bitmap and inserted with an
 * empty title and description.
 */
package com.tornebex.sharekit16;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;

public final class GalleryActivity extends Activity {

  /** The first texture to share. */
  public static final String EXTRA_TEXTURE1_URI = "EXTRA_TEXTURE1_URI";

  /** The second texture to share. */
  public static final String EXTRA_TEXTURE2_URI = "EXTRA_TEXTURE2_URI";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both images share one try block, so an IOException on the first skips the second.
    try {
      String texture1Uri = getIntent().getStringExtra(EXTRA_TEXTURE1_URI);
      if (null != texture1Uri) {
        Uri uri = Uri.parse(texture1Uri);
        if (null != uri) {
          Bitmap texture1Bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
          MediaStore.Images.Media.insertImage(
              getContentResolver(),
              texture1Bitmap,
              "" /* title */,
              "" /* description */);
        }
      }
      String texture2Uri = getIntent().getStringExtra(EXTRA_TEXTURE2_URI);
      if (null != texture2Uri) {
        Uri uri = Uri.parse(texture2Uri);
        if (null != uri) {
          Bitmap texture2Bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
          MediaStore.Images.Media.insertImage(
              getContentResolver(),
              texture2Bitmap,
              "" /* title */,
              "" /* description */);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Reached after success or after an IOException, so the activity closes either way without
    // showing anything.
    finish();
  }
}

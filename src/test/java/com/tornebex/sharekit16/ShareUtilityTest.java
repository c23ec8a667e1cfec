/*
 * Tests ShareUtility.makeChooserIntent, which wraps a send intent in a chooser, and the
 * GalleryActivity entry it can add. Images are written as real PNG files in the app's files folder
 * so the FileProvider under AUTHORITY can turn their paths into content URIs. With no image paths
 * the wrapped intent is plain text. A gallery title adds a LabeledIntent that opens
 * GalleryActivity, and that activity inserts both images into MediaStore and then finishes.
 */
package com.tornebex.sharekit16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilityTest {
  private static final String AUTHORITY = "com.galnetra.pgreetingkit.fileprovider";
  private final Application app = RuntimeEnvironment.getApplication();

  /** FileProvider keeps its roots in a static cache, while each test gets a new files folder. */
  @Before public void clearFileProviderRoots() throws Exception {
    // The private field is reached by name, so setup fails with NoSuchFieldException if the
    // library no longer has a field called sCache.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  /**
   * Writes a 4x4 bitmap as PNG (the quality value has no effect on PNG) and returns the absolute
   * path, which is the form makeChooserIntent takes.
   */
  private String savePng(String name) throws Exception {
    File file = new File(app.getFilesDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getAbsolutePath();
  }

  /**
   * Fixed chooser title "Share" and text "Hi". Only the gallery title and the two image paths
   * vary.
   */
  private Intent share(String galleryTitle, String path1, String path2) {
    return new ShareUtility().makeChooserIntent(app, AUTHORITY, "Share", galleryTitle, "Hi", path1, path2);
  }

  private static Intent base(Intent chooser) {
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  /**
   * Builds the content URI the tests expect FileProvider to give for a file of that name in the
   * files folder.
   */
  private static Uri contentUri(String name) {
    return Uri.parse("content://" + AUTHORITY + "/files/" + name);
  }

  /**
   * Lists the target URI of every insert made through the app's content resolver, in order, to
   * count what GalleryActivity saved.
   */
  private List<Uri> galleryInserts() {
    List<Uri> uris = new ArrayList<>();
    for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
      uris.add(insert.getUri());
    }
    return uris;
  }

  /**
   * A null path and an empty path both count as no image, so no stream extra is set.
   */
  @Test public void shareWithoutImagesIsPlainText() {
    Intent chooser = share("Save", null, "");

    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(Intent.ACTION_SEND, base(chooser).getAction());
    assertEquals("text/plain", base(chooser).getType());
    assertEquals("Hi", base(chooser).getStringExtra(Intent.EXTRA_TEXT));
    assertNull(base(chooser).getParcelableArrayListExtra(Intent.EXTRA_STREAM));
  }

  /**
   * Both images are streamed in argument order. The first initial intent is the labeled gallery
   * entry, which carries the second image's URI. Launching that entry makes two inserts into
   * external images and then finishes the activity.
   */
  @Test public void shareImagesAsFileProviderUrisWithTheSaveToGalleryEntry() throws Exception {
    Intent chooser = share("Save to gallery", savePng("a.png"), savePng("b.png"));

    assertEquals("image/png", base(chooser).getType());
    List<Uri> streams = base(chooser).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(List.of(contentUri("a.png"), contentUri("b.png")), streams);
    Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
    LabeledIntent entry = (LabeledIntent) initial[0];
    assertEquals("Save to gallery", entry.getNonLocalizedLabel().toString());
    assertEquals(GalleryActivity.class.getName(), entry.getComponent().getClassName());
    assertEquals(contentUri("b.png").toString(), entry.getStringExtra(GalleryActivity.EXTRA_TEXTURE2_URI));

    Activity gallery = Robolectric.buildActivity(GalleryActivity.class, entry).setup().get();

    assertEquals(List.of(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
      galleryInserts());
    assertTrue(gallery.isFinishing());
  }

  /**
   * With an empty gallery title and only the second path set, just that image is streamed. The
   * first initial intent is then a plain SEND_MULTIPLE intent, not a labeled gallery entry.
   */
  @Test public void oneImageWithoutGalleryTitleOffersTheBaseIntent() throws Exception {
    Intent chooser = share("", null, savePng("b.png"));

    assertEquals(List.of(contentUri("b.png")), base(chooser).getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    Intent initial = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals(Intent.ACTION_SEND_MULTIPLE, initial.getAction());
    assertFalse(initial instanceof LabeledIntent);
  }
}

/*
 * Builds a chooser Intent that shares a message plus up to two PNG files. With no file paths it
 * falls back to a plain-text share; otherwise each non-empty path becomes a content URI from
 * FileProvider on Android N and later, or a file URI before that. The chooser's extra initial
 * entry is either the base share intent itself or, when a gallery title is given, a labeled intent
 * that opens GalleryActivity with the same URIs.
 */
package com.tornebex.sharekit16;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Sharing Utility
 */
public class ShareUtility {
    public ShareUtility() {
    }

    /**
     * providerPath is used as the FileProvider authority; getUriForFile throws
     * IllegalArgumentException when a file lies outside the paths that provider is set up to
     * serve.
     */
    public Intent makeChooserIntent(Context context, String providerPath, String title, String saveToGalleryTitle, String message, String path1, String path2) {
        // Starts as the multiple-send action so the EXTRA_STREAM list can hold both files; the
        // text-only branch switches it to the single send.
        Intent baseIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        // メッセージを適用
        if (null != message && !message.isEmpty()) {
            baseIntent.putExtra(Intent.EXTRA_TEXT, message);
        }

        // With no image paths, only the text is shared, as text/plain with the single-send action.
        if ((null == path1 || path1.isEmpty()) && (null == path2 || path2.isEmpty())) {
            // パスが取得できない場合は、とりあえず テキストだけでシェア
            baseIntent.setAction(Intent.ACTION_SEND);
            baseIntent.setType("text/plain");

            // ここまできたら共有の処理を行う
            Intent chooserIntent = Intent.createChooser(baseIntent, title);

            // 初期 Intent として baseIntent を指定
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] {baseIntent});

            // EXTRA_INITIAL_INTENTS puts the base intent among the chooser entries as well.
            return chooserIntent;
        }

        // 送信する画像形式を適用
        baseIntent.setType("image/png");

        // Holds zero to two URIs; with path1 empty and path2 set it holds only uri2 and uri stays
        // null.
        ArrayList<Uri> uriList = new ArrayList<Uri>();

        Uri uri = null;
        if (null != path1 && !path1.isEmpty()) {
            File file = new File(path1);
            // From Android N, file URIs may not be handed to other apps, so a content URI granted
            // through the provider is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context.getApplicationContext(), providerPath, file);
            } else {
                uri = Uri.fromFile(file);
            }
            uriList.add(uri);
        }

        Uri uri2 = null;
        if (null != path2 && !path2.isEmpty()) {
            File file = new File(path2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri2 = FileProvider.getUriForFile(context.getApplicationContext(), providerPath, file);
            } else {
                uri2 = Uri.fromFile(file);
            }
            uriList.add(uri2);
        }

        // ここまで来たら適用を行う
        baseIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

        // ここまできたら共有の処理を行う
        Intent chooserIntent = Intent.createChooser(baseIntent, title);

        // Without a gallery title the base intent is the extra entry, matching the text-only
        // branch.
        if (null == saveToGalleryTitle || saveToGalleryTitle.isEmpty()) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] {baseIntent});
        } else {
            // 一発でギャラリーへ保存の項目を追加するための実装。
            LabeledIntent intent = getSaveToGalleryIntent(context
                    , saveToGalleryTitle
                    , android.R.drawable.ic_menu_gallery
                    , uri
                    , uri2);
            // The gallery entry receives uri and uri2 separately; either may be null when its path
            // was empty.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] {intent});
        }

        return chooserIntent;
    }

    /** 画像をギャラリーに保存するIntent を生み出します。 */
    private LabeledIntent getSaveToGalleryIntent(
                                                 final Context context,
                                                 final String title,
                                                 final int icon,
                                                 final Uri texture1Uri,
                                                 final Uri texture2Uri) {
        // An explicit intent to GalleryActivity in this app; the URIs travel as strings, and a
        // null URI simply leaves its extra unset.
        Intent intent = new Intent(context, GalleryActivity.class);
        if (null != texture1Uri) {
            intent.putExtra(GalleryActivity.EXTRA_TEXTURE1_URI, texture1Uri.toString());
        }
        if (null != texture2Uri) {
            intent.putExtra(GalleryActivity.EXTRA_TEXTURE2_URI, texture2Uri.toString());
        }
        // LabeledIntent gives the chooser its own label and icon, loaded in the context of this
        // app's package.
        return new LabeledIntent(intent, context.getApplicationContext().getPackageName(), title, icon);
    }
}

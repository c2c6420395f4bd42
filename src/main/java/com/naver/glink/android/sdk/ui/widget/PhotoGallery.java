/*
 * Builds a full-screen dialog with a horizontal row of screen-wide image views, one for each URL
 * from the chosen index to the end. Each image loads through the shared Volley queue. The index
 * and URLs travel in the arguments bundle, so a recreated fragment still has them.
 */
package com.naver.glink.android.sdk.ui.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageRequest;
import com.naver.glink.android.sdk.api.Request;

import java.util.ArrayList;
import java.util.List;

/** An article's photos, full screen, from the one chosen on; a tap closes it. */
public class PhotoGallery extends DialogFragment {
  private static final String ARG_INDEX = "com.naver.glink.ARG_INDEX";
  private static final String ARG_IMAGES = "com.naver.glink.ARG_IMAGES";

  public static PhotoGallery newInstance(int index, List<String> images) {
    PhotoGallery gallery = new PhotoGallery();
    Bundle args = new Bundle();
    args.putInt(ARG_INDEX, index);
    // Copied into an ArrayList, the type that putStringArrayList takes.
    args.putStringArrayList(ARG_IMAGES, new ArrayList<>(images));
    gallery.setArguments(args);
    return gallery;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    List<String> images = getArguments().getStringArrayList(ARG_IMAGES);
    int width = getResources().getDisplayMetrics().widthPixels;
    LinearLayout row = new LinearLayout(getActivity());
    // Photos before the index are left out: index 2 of 5 URLs shows the last three. An index equal
    // to the size gives an empty row, and a larger one throws IndexOutOfBoundsException.
    for (String url : images.subList(getArguments().getInt(ARG_INDEX), images.size())) {
      ImageView image = new ImageView(getActivity());
      image.setOnClickListener(v -> dismiss());
      row.addView(image, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
      // maxWidth is the screen width and maxHeight 0 leaves the height unbounded, so each bitmap
      // is decoded at most screen-wide. There is no error listener, so a failed load leaves its
      // view blank.
      Request.getQueue(getActivity()).add(new ImageRequest(url, image::setImageBitmap, width, 0,
          ImageView.ScaleType.FIT_CENTER, Bitmap.Config.ARGB_8888, null));
    }
    HorizontalScrollView scroll = new HorizontalScrollView(getActivity());
    scroll.addView(row);
    Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    dialog.setContentView(scroll);
    return dialog;
  }
}

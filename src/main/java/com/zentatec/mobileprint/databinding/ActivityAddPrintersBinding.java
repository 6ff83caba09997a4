/*
 * Wraps the add-printers screen layout so callers get its views without searching for them again.
 * inflate loads the layout without attaching it, adds it to a parent only on request, and passes
 * the root to bind. bind finds the scan button, progress bar, new-printer list and no-devices
 * text, and keeps them in final fields. getRoot returns the layout's root. If any of the four
 * views is absent, bind throws instead of returning a binding with gaps.
 */
package com.zentatec.mobileprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentatec.mobileprint.R;

public final class ActivityAddPrintersBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerViewNewPrinters;

  @NonNull
  public final TextView tvNoDevices;

  private ActivityAddPrintersBinding(@NonNull FrameLayout rootView, @NonNull Button btnScan,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerViewNewPrinters,
      @NonNull TextView tvNoDevices) {
    this.rootView = rootView;
    this.btnScan = btnScan;
    this.progressBar = progressBar;
    this.recyclerViewNewPrinters = recyclerViewNewPrinters;
    this.tvNoDevices = tvNoDevices;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddPrintersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddPrintersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater size the root from the parent's
    // layout params without adding it; the explicit add below is the only attach.
    View root = inflater.inflate(R.layout.activity_add_printers, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, or this call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAddPrintersBinding bind(@NonNull View rootView) {
    // On the first view not found, leave the block with id holding its resource id.
    int id;
    missingId: {
      id = R.id.btnScan;
      Button btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recyclerViewNewPrinters;
      RecyclerView recyclerViewNewPrinters = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewNewPrinters == null) {
        break missingId;
      }

      id = R.id.tvNoDevices;
      TextView tvNoDevices = ViewBindings.findChildViewById(rootView, id);
      if (tvNoDevices == null) {
        break missingId;
      }

      // The layout's root must itself be a FrameLayout; any other root type makes this cast throw
      // ClassCastException.
      return new ActivityAddPrintersBinding((FrameLayout) rootView, btnScan, progressBar,
          recyclerViewNewPrinters, tvNoDevices);
    }
    // Resource names take the form package:id/entry, so a missing scan button ends the message
    // with com.zentatec.mobileprint:id/btnScan. When several views are absent, only the first in
    // lookup order is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

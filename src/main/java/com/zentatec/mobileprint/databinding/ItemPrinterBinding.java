/*
 * Binds one printer row layout: a delete button plus text views for the printer's address and
 * name. inflate builds the row, attaches it only when asked, and returns bind's result. bind
 * checks for the three views in a fixed order and fails on the first absent one. The binding keeps
 * the row's FrameLayout root and the three views for direct use.
 */
package com.zentatec.mobileprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentatec.mobileprint.R;

public final class ItemPrinterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnDelete;

  @NonNull
  public final TextView tvPrinterAddress;

  @NonNull
  public final TextView tvPrinterName;

  private ItemPrinterBinding(@NonNull FrameLayout rootView, @NonNull Button btnDelete,
      @NonNull TextView tvPrinterAddress, @NonNull TextView tvPrinterName) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.tvPrinterAddress = tvPrinterAddress;
    this.tvPrinterName = tvPrinterName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPrinterBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload passes no parent, so the row gets no layout params from a container here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPrinterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the inflater returns the row's root rather than the parent;
    // that root is what bind needs.
    View root = inflater.inflate(R.layout.item_printer, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true, or a NullPointerException is thrown
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPrinterBinding bind(@NonNull View rootView) {
    // On the first view not found, leave the block with id holding its resource id.
    int id;
    missingId: {
      id = R.id.btnDelete;
      Button btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.tvPrinterAddress;
      TextView tvPrinterAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterAddress == null) {
        break missingId;
      }

      id = R.id.tvPrinterName;
      TextView tvPrinterName = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterName == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the row's root element is not a FrameLayout.
      return new ItemPrinterBinding((FrameLayout) rootView, btnDelete, tvPrinterAddress,
          tvPrinterName);
    }
    // For example, a row without its delete button gets a message ending in
    // com.zentatec.mobileprint:id/btnDelete.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the settings screen's views: the add-printer button, the saved-printer
 * list, the empty-state text and the title. The one-argument inflate delegates to the
 * three-argument form, which inflates the layout and hands its root to bind. bind looks up each
 * view in turn and builds the binding only when all four exist. After that, callers use the public
 * fields and getRoot directly instead of calling findViewById.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentatec.mobileprint.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnAddPrinter;

  @NonNull
  public final RecyclerView recyclerViewPrinters;

  @NonNull
  public final TextView tvEmptyState;

  @NonNull
  public final TextView tvTitle;

  private ActivitySettingsBinding(@NonNull FrameLayout rootView, @NonNull Button btnAddPrinter,
      @NonNull RecyclerView recyclerViewPrinters, @NonNull TextView tvEmptyState,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAddPrinter = btnAddPrinter;
    this.recyclerViewPrinters = recyclerViewPrinters;
    this.tvEmptyState = tvEmptyState;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container until whoever receives
    // getRoot adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params; attaching is left to the check below, so bind
    // always gets the layout's own root.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // This dereferences parent, so attachToParent true with a null parent throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // On the first view not found, leave the block with id holding its resource id.
    int id;
    missingId: {
      id = R.id.btnAddPrinter;
      Button btnAddPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnAddPrinter == null) {
        break missingId;
      }

      id = R.id.recyclerViewPrinters;
      RecyclerView recyclerViewPrinters = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewPrinters == null) {
        break missingId;
      }

      id = R.id.tvEmptyState;
      TextView tvEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyState == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all four lookups return non-null; the cast needs the layout's root to
      // be a FrameLayout.
      return new ActivitySettingsBinding((FrameLayout) rootView, btnAddPrinter, recyclerViewPrinters,
          tvEmptyState, tvTitle);
    }
    // Turns the id left by the first failed lookup into a name such as
    // com.zentatec.mobileprint:id/tvTitle for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Inflates fragment_other_float and resolves its four required children, a SeekBar, a TextView and
 * two SwitchCompat views, into public final fields under a ScrollView root. A binding comes from
 * inflate, which calls bind once the layout exists, or from bind on a view inflated elsewhere.
 * bind either builds the binding with all four views or throws naming the first id it could not
 * find.
 */
package com.raldedex.gcszs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldedex.gcszs.R;

public final class FragmentOtherFloatBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final SeekBar otherFloatAlphaSeek;

  @NonNull
  public final TextView otherFloatAlphaValue;

  @NonNull
  public final SwitchCompat otherFloatEdgeSwitch;

  @NonNull
  public final SwitchCompat otherFloatPageSwitch;

  /**
   * Private, so every instance comes from bind after each argument has been found non-null.
   */
  private FragmentOtherFloatBinding(@NonNull ScrollView rootView,
      @NonNull SeekBar otherFloatAlphaSeek, @NonNull TextView otherFloatAlphaValue,
      @NonNull SwitchCompat otherFloatEdgeSwitch, @NonNull SwitchCompat otherFloatPageSwitch) {
    this.rootView = rootView;
    this.otherFloatAlphaSeek = otherFloatAlphaSeek;
    this.otherFloatAlphaValue = otherFloatAlphaValue;
    this.otherFloatEdgeSwitch = otherFloatEdgeSwitch;
    this.otherFloatPageSwitch = otherFloatPageSwitch;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOtherFloatBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater creates no layout params for the root, and the view is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOtherFloatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching keeps the parent's layout params; addView below
    // runs only when asked, and throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.fragment_other_float, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOtherFloatBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.other_float_alpha_seek;
      // The variable's declared type fixes the generic result, so a view of another class under
      // this id throws ClassCastException here rather than being skipped.
      SeekBar otherFloatAlphaSeek = ViewBindings.findChildViewById(rootView, id);
      if (otherFloatAlphaSeek == null) {
        break missingId;
      }

      id = R.id.other_float_alpha_value;
      TextView otherFloatAlphaValue = ViewBindings.findChildViewById(rootView, id);
      if (otherFloatAlphaValue == null) {
        break missingId;
      }

      id = R.id.other_float_edge_switch;
      SwitchCompat otherFloatEdgeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (otherFloatEdgeSwitch == null) {
        break missingId;
      }

      id = R.id.other_float_page_switch;
      SwitchCompat otherFloatPageSwitch = ViewBindings.findChildViewById(rootView, id);
      if (otherFloatPageSwitch == null) {
        break missingId;
      }

      return new FragmentOtherFloatBinding((ScrollView) rootView, otherFloatAlphaSeek,
          otherFloatAlphaValue, otherFloatEdgeSwitch, otherFloatPageSwitch);
    }
    // Reached only through a break, so id still holds the lookup that returned null; if the alpha
    // value view were absent, the message would end with
    // com.raldedex.gcszs:id/other_float_alpha_value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the view tree inflated from the fragment_other_status layout and holds typed references to
 * its ScrollView root and sixteen child views. The inflate overloads build the tree and hand it to
 * bind. bind looks up each child id in a fixed order and, once all are found, calls the private
 * constructor. The first id that finds no view ends the lookups, and bind throws a
 * NullPointerException naming that id. Callers read the public final fields directly after
 * binding.
 */
package com.raldedex.gcszs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldedex.gcszs.R;

/**
 * ViewBinding for R.layout.fragment_other_status.
 */
public final class FragmentOtherStatusBinding implements ViewBinding {
  /**
   * Set only from the View given to bind, cast to ScrollView, so the layout's root element must be
   * a ScrollView or bind fails with a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Typed as plain View, so only the base View API is reachable through this field.
   */
  @NonNull
  public final View otherStatusBgColorChip;

  @NonNull
  public final LinearLayout otherStatusBgColorRow;

  @NonNull
  public final TextView otherStatusBgColorValue;

  @NonNull
  public final SeekBar otherStatusBgSeek;

  @NonNull
  public final TextView otherStatusBgValue;

  @NonNull
  public final SwitchCompat otherStatusBoldSwitch;

  /**
   * Only the RecyclerView itself is held here; no adapter or layout manager is attached by this
   * class.
   */
  @NonNull
  public final RecyclerView otherStatusFieldList;

  @NonNull
  public final SwitchCompat otherStatusIconSwitch;

  @NonNull
  public final SwitchCompat otherStatusLabelSwitch;

  @NonNull
  public final SeekBar otherStatusOffsetSeek;

  @NonNull
  public final TextView otherStatusOffsetValue;

  @NonNull
  public final SwitchCompat otherStatusPageSwitch;

  @NonNull
  public final View otherStatusTextColorChip;

  @NonNull
  public final LinearLayout otherStatusTextColorRow;

  @NonNull
  public final TextView otherStatusTextColorValue;

  @NonNull
  public final SwitchCompat otherStatusThemeSwitch;

  /**
   * Reached only from bind after every lookup returned non-null, so no field is ever null. The
   * argument order must match the call in bind, because many parameters share a type and a swap
   * would still compile.
   */
  private FragmentOtherStatusBinding(@NonNull ScrollView rootView,
      @NonNull View otherStatusBgColorChip, @NonNull LinearLayout otherStatusBgColorRow,
      @NonNull TextView otherStatusBgColorValue, @NonNull SeekBar otherStatusBgSeek,
      @NonNull TextView otherStatusBgValue, @NonNull SwitchCompat otherStatusBoldSwitch,
      @NonNull RecyclerView otherStatusFieldList, @NonNull SwitchCompat otherStatusIconSwitch,
      @NonNull SwitchCompat otherStatusLabelSwitch, @NonNull SeekBar otherStatusOffsetSeek,
      @NonNull TextView otherStatusOffsetValue, @NonNull SwitchCompat otherStatusPageSwitch,
      @NonNull View otherStatusTextColorChip, @NonNull LinearLayout otherStatusTextColorRow,
      @NonNull TextView otherStatusTextColorValue, @NonNull SwitchCompat otherStatusThemeSwitch) {
    this.rootView = rootView;
    this.otherStatusBgColorChip = otherStatusBgColorChip;
    this.otherStatusBgColorRow = otherStatusBgColorRow;
    this.otherStatusBgColorValue = otherStatusBgColorValue;
    this.otherStatusBgSeek = otherStatusBgSeek;
    this.otherStatusBgValue = otherStatusBgValue;
    this.otherStatusBoldSwitch = otherStatusBoldSwitch;
    this.otherStatusFieldList = otherStatusFieldList;
    this.otherStatusIconSwitch = otherStatusIconSwitch;
    this.otherStatusLabelSwitch = otherStatusLabelSwitch;
    this.otherStatusOffsetSeek = otherStatusOffsetSeek;
    this.otherStatusOffsetValue = otherStatusOffsetValue;
    this.otherStatusPageSwitch = otherStatusPageSwitch;
    this.otherStatusTextColorChip = otherStatusTextColorChip;
    this.otherStatusTextColorRow = otherStatusTextColorRow;
    this.otherStatusTextColorValue = otherStatusTextColorValue;
    this.otherStatusThemeSwitch = otherStatusThemeSwitch;
  }

  /**
   * Returns the same ScrollView that bind received, which is the view a fragment hands back as its
   * content.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the tree is detached and no parent supplies layout params
   * to the root during inflation.
   */
  @NonNull
  public static FragmentOtherStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOtherStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself. A non-null parent only supplies layout params
    // here, and attaching happens on the next line. When attachToParent is true, parent must be
    // non-null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_other_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation and lookup are separate steps, so bind can also wrap a view tree that was inflated
    // elsewhere.
    return bind(root);
  }

  /**
   * Requires rootView to hold every id below and to be a ScrollView. It never returns null and
   * throws instead.
   */
  @NonNull
  public static FragmentOtherStatusBinding bind(@NonNull View rootView) {
    // Each lookup that finds no view breaks out with its id for the error message.
    int id;
    // Lookups run in this fixed order, so only the first missing view is reported. For example, if
    // other_status_bg_seek and other_status_theme_switch are both absent, id still holds
    // other_status_bg_seek when the block is left.
    missingId: {
      id = R.id.other_status_bg_color_chip;
      // The generic result takes the type of the local variable, so a view of the wrong class
      // under this id throws a ClassCastException here, not the NullPointerException below.
      View otherStatusBgColorChip = ViewBindings.findChildViewById(rootView, id);
      if (otherStatusBgColorChip == null) {
        break missingId;
      }

      id = R.id.other_status_bg_color_row;
      LinearLayout otherStatusBgColorRow = ViewBindings.findChildViewById(rootView, id);
      if (otherStatusBgColorRow == null) {
        break missingId;
      }

      id = R.id.other_status_bg_color_value;
      TextView otherStatusBgColorValue = ViewBindings.findChildViewById(rootView, id);
      if (otherStatusBgColorValue == null) {
        break missingId;
      }

      id = R.id.other_status_bg_seek;
      SeekBar otherStatusBgSeek = ViewBindings.findChildViewById(rootView, id);
      if (otherStatusBgSeek == null) {
        break missingId;
      }

      id = R.id.other_status_bg_value;
      TextView otherStatusBgValue = ViewBindings.findChildViewById(rootView, id);
      if (otherStatusBgValue == null) {
        break missingId;
      }

      id = R.id.other_status_bold_switch;
      SwitchCompat otherStatusBoldSwitch = ViewBindings.findChildViewById(rootView, id);
      if (otherStatusBoldSwitch == null) {
        break missingId;
      }

      // The id is assigned before each lookup, so after any break it names exactly the view that
      // was not found.
      id = R.id.other_status_field_list;
      RecyclerView otherStatusFieldList = ViewBindings.findChildViewById(rootView, id);
      if (otherStatusFieldList == null) {
        break missingId;
      }

      id = R.id.other_status_icon_switch;
      SwitchCompat otherStatusIconSwitch = ViewBindings.findChildViewById(rootView, id);
      if (otherStatusIconSwitch == null) {
        break missingId;
      }

      id = R.id.other_status_label_switch;
      SwitchCompat otherStatusLabelSwitch = ViewBindings.findChildViewById(rootView, id);
      if (otherStatusLabelSwitch == null) {
        break missingId;
      }

      id = R.id.other_status_offset_seek;
      SeekBar otherStatusOffsetSeek = ViewBindings.findChildViewById(rootView, id);
      if (otherStatusOffsetSeek == null) {
        break missingId;
      }

      id = R.id.other_status_offset_value;
      TextView otherStatusOffsetValue = ViewBindings.findChildViewById(rootView, id);
      if (otherStatusOffsetValue == null) {
        break missingId;
      }

      id = R.id.other_status_page_switch;
      SwitchCompat otherStatusPageSwitch = ViewBindings.findChildViewById(rootView, id);
      if (otherStatusPageSwitch == null) {
        break missingId;
      }

      id = R.id.other_status_text_color_chip;
      View otherStatusTextColorChip = ViewBindings.findChildViewById(rootView, id);
      if (otherStatusTextColorChip == null) {
        break missingId;
      }

      id = R.id.other_status_text_color_row;
      LinearLayout otherStatusTextColorRow = ViewBindings.findChildViewById(rootView, id);
      if (otherStatusTextColorRow == null) {
        break missingId;
      }

      id = R.id.other_status_text_color_value;
      TextView otherStatusTextColorValue = ViewBindings.findChildViewById(rootView, id);
      if (otherStatusTextColorValue == null) {
        break missingId;
      }

      id = R.id.other_status_theme_switch;
      SwitchCompat otherStatusThemeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (otherStatusThemeSwitch == null) {
        break missingId;
      }

      // This return is the only normal exit from the block. Falling out of the block through any
      // break always reaches the throw.
      return new FragmentOtherStatusBinding((ScrollView) rootView, otherStatusBgColorChip,
          otherStatusBgColorRow, otherStatusBgColorValue, otherStatusBgSeek, otherStatusBgValue,
          otherStatusBoldSwitch, otherStatusFieldList, otherStatusIconSwitch, otherStatusLabelSwitch,
          otherStatusOffsetSeek, otherStatusOffsetValue, otherStatusPageSwitch,
          otherStatusTextColorChip, otherStatusTextColorRow, otherStatusTextColorValue,
          otherStatusThemeSwitch);
    }
    // The message shows the full resource name, e.g. "com.raldedex.gcszs:id/other_status_bg_seek", not
    // the numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure comes from getResourceName, which turns the id into its package:type/name form
    // so the log points at the layout entry.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

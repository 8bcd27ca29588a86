/*
 * Inflates fragment_other_mirror under a LinearLayout root and resolves 47 required child views
 * into public final fields, so callers reach each widget without their own findViewById calls.
 * inflate calls bind once the layout exists, and bind can also be used on a view inflated
 * elsewhere. bind checks every child in a fixed order and builds the binding only when all 47 are
 * found; otherwise it throws naming the first missing id. The fields form two parallel sets named
 * car and cluster, each a LinearLayout, three preset TextViews and size, x and y SeekBar and
 * TextView pairs, plus shared controls.
 */
package com.raldedex.gcszs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldedex.gcszs.R;
import com.raldedex.gcszs.ui.RatioFrameLayout;

public final class FragmentOtherMirrorBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot and cast from the view given to bind, so the
   * layout's root must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as LinearLayout, so the view under mirror_car_params must be one or bind throws
   * ClassCastException; mirrorClusterParams follows the same rule.
   */
  @NonNull
  public final LinearLayout mirrorCarParams;

  /**
   * First of three preset TextViews for the car set; the cluster set repeats center, left and
   * right with its own ids.
   */
  @NonNull
  public final TextView mirrorCarPresetCenter;

  @NonNull
  public final TextView mirrorCarPresetLeft;

  @NonNull
  public final TextView mirrorCarPresetRight;

  /**
   * Each SeekBar here has a TextView field with the same stem ending in Value, such as
   * mirrorCarSizeBar and mirrorCarSizeValue; nothing in this class links the two, so keeping them
   * in step is left to the caller.
   */
  @NonNull
  public final SeekBar mirrorCarSizeBar;

  @NonNull
  public final TextView mirrorCarSizeValue;

  @NonNull
  public final SeekBar mirrorCarXBar;

  @NonNull
  public final TextView mirrorCarXValue;

  @NonNull
  public final SeekBar mirrorCarYBar;

  @NonNull
  public final TextView mirrorCarYValue;

  /**
   * Cluster counterpart of mirrorCarParams; both are required, so removing either set from the
   * layout makes bind throw.
   */
  @NonNull
  public final LinearLayout mirrorClusterParams;

  @NonNull
  public final TextView mirrorClusterPresetCenter;

  @NonNull
  public final TextView mirrorClusterPresetLeft;

  @NonNull
  public final TextView mirrorClusterPresetRight;

  @NonNull
  public final SeekBar mirrorClusterSizeBar;

  @NonNull
  public final TextView mirrorClusterSizeValue;

  @NonNull
  public final SeekBar mirrorClusterXBar;

  @NonNull
  public final TextView mirrorClusterXValue;

  @NonNull
  public final SeekBar mirrorClusterYBar;

  @NonNull
  public final TextView mirrorClusterYValue;

  /**
   * One of three SwitchCompat fields, with mirrorSwitch and mirrorVflipSwitch; the XML must
   * declare the androidx SwitchCompat or a subclass for the cast in bind to succeed.
   */
  @NonNull
  public final SwitchCompat mirrorFlipSwitch;

  /**
   * Even a plain TextView like this one is required; bind has no optional views, so dropping any
   * id from the layout makes binding fail.
   */
  @NonNull
  public final TextView mirrorHint;

  @NonNull
  public final TextView mirrorKeepOn;

  @NonNull
  public final TextView mirrorLegalHint;

  /**
   * Lens, pitch, quality, roll, view and yaw each have a SeekBar and a matching Value TextView;
   * with the size, x and y pairs of both sets that makes twelve SeekBars.
   */
  @NonNull
  public final SeekBar mirrorLensBar;

  @NonNull
  public final TextView mirrorLensValue;

  @NonNull
  public final TextView mirrorLinkSettings;

  @NonNull
  public final TextView mirrorParamSide;

  @NonNull
  public final SeekBar mirrorPitchBar;

  @NonNull
  public final TextView mirrorPitchValue;

  @NonNull
  public final SeekBar mirrorQualityBar;

  @NonNull
  public final TextView mirrorQualityValue;

  /**
   * Declared as TextView, so only the TextView API is reachable through this field.
   */
  @NonNull
  public final TextView mirrorReset;

  @NonNull
  public final SeekBar mirrorRollBar;

  @NonNull
  public final TextView mirrorRollValue;

  @NonNull
  public final TextView mirrorShow;

  @NonNull
  public final LinearLayout mirrorSrcRow;

  /**
   * Typed as the project's RatioFrameLayout, so the view under mirror_stage must be that class or
   * a subclass; any other class makes bind throw ClassCastException.
   */
  @NonNull
  public final RatioFrameLayout mirrorStage;

  /**
   * Like the other SwitchCompat fields, it exposes the CompoundButton API such as setChecked and
   * isChecked.
   */
  @NonNull
  public final SwitchCompat mirrorSwitch;

  @NonNull
  public final LinearLayout mirrorTabs;

  @NonNull
  public final TextView mirrorTargetCar;

  @NonNull
  public final TextView mirrorTargetCluster;

  @NonNull
  public final SwitchCompat mirrorVflipSwitch;

  @NonNull
  public final SeekBar mirrorViewBar;

  @NonNull
  public final TextView mirrorViewValue;

  /**
   * Fields appear in alphabetical order of their ids, the same order bind looks them up and the
   * constructor takes them.
   */
  @NonNull
  public final SeekBar mirrorYawBar;

  @NonNull
  public final TextView mirrorYawValue;

  /**
   * Private, so instances come only from bind after every argument has been found non-null. The
   * argument order must match the call in bind exactly; many arguments share a type, so a swapped
   * pair of TextViews or SeekBars would still compile but bind widgets to the wrong fields.
   */
  private FragmentOtherMirrorBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout mirrorCarParams, @NonNull TextView mirrorCarPresetCenter,
      @NonNull TextView mirrorCarPresetLeft, @NonNull TextView mirrorCarPresetRight,
      @NonNull SeekBar mirrorCarSizeBar, @NonNull TextView mirrorCarSizeValue,
      @NonNull SeekBar mirrorCarXBar, @NonNull TextView mirrorCarXValue,
      @NonNull SeekBar mirrorCarYBar, @NonNull TextView mirrorCarYValue,
      @NonNull LinearLayout mirrorClusterParams, @NonNull TextView mirrorClusterPresetCenter,
      @NonNull TextView mirrorClusterPresetLeft, @NonNull TextView mirrorClusterPresetRight,
      @NonNull SeekBar mirrorClusterSizeBar, @NonNull TextView mirrorClusterSizeValue,
      @NonNull SeekBar mirrorClusterXBar, @NonNull TextView mirrorClusterXValue,
      @NonNull SeekBar mirrorClusterYBar, @NonNull TextView mirrorClusterYValue,
      @NonNull SwitchCompat mirrorFlipSwitch, @NonNull TextView mirrorHint,
      @NonNull TextView mirrorKeepOn, @NonNull TextView mirrorLegalHint,
      @NonNull SeekBar mirrorLensBar, @NonNull TextView mirrorLensValue,
      @NonNull TextView mirrorLinkSettings, @NonNull TextView mirrorParamSide,
      @NonNull SeekBar mirrorPitchBar, @NonNull TextView mirrorPitchValue,
      @NonNull SeekBar mirrorQualityBar, @NonNull TextView mirrorQualityValue,
      @NonNull TextView mirrorReset, @NonNull SeekBar mirrorRollBar,
      @NonNull TextView mirrorRollValue, @NonNull TextView mirrorShow,
      @NonNull LinearLayout mirrorSrcRow, @NonNull RatioFrameLayout mirrorStage,
      @NonNull SwitchCompat mirrorSwitch, @NonNull LinearLayout mirrorTabs,
      @NonNull TextView mirrorTargetCar, @NonNull TextView mirrorTargetCluster,
      @NonNull SwitchCompat mirrorVflipSwitch, @NonNull SeekBar mirrorViewBar,
      @NonNull TextView mirrorViewValue, @NonNull SeekBar mirrorYawBar,
      @NonNull TextView mirrorYawValue) {
    // Each field is final, so a binding always refers to the views of the one layout it was built
    // from.
    this.rootView = rootView;
    this.mirrorCarParams = mirrorCarParams;
    this.mirrorCarPresetCenter = mirrorCarPresetCenter;
    this.mirrorCarPresetLeft = mirrorCarPresetLeft;
    this.mirrorCarPresetRight = mirrorCarPresetRight;
    this.mirrorCarSizeBar = mirrorCarSizeBar;
    this.mirrorCarSizeValue = mirrorCarSizeValue;
    this.mirrorCarXBar = mirrorCarXBar;
    this.mirrorCarXValue = mirrorCarXValue;
    this.mirrorCarYBar = mirrorCarYBar;
    this.mirrorCarYValue = mirrorCarYValue;
    this.mirrorClusterParams = mirrorClusterParams;
    this.mirrorClusterPresetCenter = mirrorClusterPresetCenter;
    this.mirrorClusterPresetLeft = mirrorClusterPresetLeft;
    this.mirrorClusterPresetRight = mirrorClusterPresetRight;
    this.mirrorClusterSizeBar = mirrorClusterSizeBar;
    this.mirrorClusterSizeValue = mirrorClusterSizeValue;
    this.mirrorClusterXBar = mirrorClusterXBar;
    this.mirrorClusterXValue = mirrorClusterXValue;
    this.mirrorClusterYBar = mirrorClusterYBar;
    this.mirrorClusterYValue = mirrorClusterYValue;
    this.mirrorFlipSwitch = mirrorFlipSwitch;
    this.mirrorHint = mirrorHint;
    this.mirrorKeepOn = mirrorKeepOn;
    this.mirrorLegalHint = mirrorLegalHint;
    this.mirrorLensBar = mirrorLensBar;
    this.mirrorLensValue = mirrorLensValue;
    this.mirrorLinkSettings = mirrorLinkSettings;
    this.mirrorParamSide = mirrorParamSide;
    this.mirrorPitchBar = mirrorPitchBar;
    this.mirrorPitchValue = mirrorPitchValue;
    this.mirrorQualityBar = mirrorQualityBar;
    this.mirrorQualityValue = mirrorQualityValue;
    this.mirrorReset = mirrorReset;
    this.mirrorRollBar = mirrorRollBar;
    this.mirrorRollValue = mirrorRollValue;
    this.mirrorShow = mirrorShow;
    this.mirrorSrcRow = mirrorSrcRow;
    this.mirrorStage = mirrorStage;
    this.mirrorSwitch = mirrorSwitch;
    this.mirrorTabs = mirrorTabs;
    this.mirrorTargetCar = mirrorTargetCar;
    this.mirrorTargetCluster = mirrorTargetCluster;
    this.mirrorVflipSwitch = mirrorVflipSwitch;
    this.mirrorViewBar = mirrorViewBar;
    this.mirrorViewValue = mirrorViewValue;
    this.mirrorYawBar = mirrorYawBar;
    this.mirrorYawValue = mirrorYawValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout passed to bind; after inflate(inflater) it has no parent.
    return rootView;
  }

  @NonNull
  public static FragmentOtherMirrorBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater creates no layout params for the root, so its XML layout_
    // attributes are dropped and the result is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOtherMirrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false makes the inflater build layout params from parent while
    // leaving attachment to the check below, so bind always runs on a fully inflated root.
    View root = inflater.inflate(R.layout.fragment_other_mirror, parent, false);
    if (attachToParent) {
      // Only reached when attachToParent is true; a null parent then throws NullPointerException
      // here, before any binding is made.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each of the 47 children by id under rootView and either returns a binding that holds
   * all of them or throws NullPointerException; it never returns a partly filled binding.
   */
  @NonNull
  public static FragmentOtherMirrorBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error message.
    int id;
    // Lookups run in the order below and stop at the first null, so when several ids are absent
    // the message names only the earliest, for example mirror_car_params before mirror_yaw_value.
    missingId: {
      id = R.id.mirror_car_params;
      // The local's declared type sets the generic result type, so a view of another class under
      // this id throws ClassCastException here, not NullPointerException.
      LinearLayout mirrorCarParams = ViewBindings.findChildViewById(rootView, id);
      if (mirrorCarParams == null) {
        break missingId;
      }

      id = R.id.mirror_car_preset_center;
      TextView mirrorCarPresetCenter = ViewBindings.findChildViewById(rootView, id);
      if (mirrorCarPresetCenter == null) {
        break missingId;
      }

      id = R.id.mirror_car_preset_left;
      TextView mirrorCarPresetLeft = ViewBindings.findChildViewById(rootView, id);
      if (mirrorCarPresetLeft == null) {
        break missingId;
      }

      id = R.id.mirror_car_preset_right;
      TextView mirrorCarPresetRight = ViewBindings.findChildViewById(rootView, id);
      if (mirrorCarPresetRight == null) {
        break missingId;
      }

      id = R.id.mirror_car_size_bar;
      SeekBar mirrorCarSizeBar = ViewBindings.findChildViewById(rootView, id);
      if (mirrorCarSizeBar == null) {
        break missingId;
      }

      id = R.id.mirror_car_size_value;
      TextView mirrorCarSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (mirrorCarSizeValue == null) {
        break missingId;
      }

      id = R.id.mirror_car_x_bar;
      SeekBar mirrorCarXBar = ViewBindings.findChildViewById(rootView, id);
      if (mirrorCarXBar == null) {
        break missingId;
      }

      id = R.id.mirror_car_x_value;
      TextView mirrorCarXValue = ViewBindings.findChildViewById(rootView, id);
      if (mirrorCarXValue == null) {
        break missingId;
      }

      id = R.id.mirror_car_y_bar;
      SeekBar mirrorCarYBar = ViewBindings.findChildViewById(rootView, id);
      if (mirrorCarYBar == null) {
        break missingId;
      }

      id = R.id.mirror_car_y_value;
      TextView mirrorCarYValue = ViewBindings.findChildViewById(rootView, id);
      if (mirrorCarYValue == null) {
        break missingId;
      }

      id = R.id.mirror_cluster_params;
      // Start of the cluster lookups, which repeat the car steps with cluster ids and the same
      // types in the same order.
      LinearLayout mirrorClusterParams = ViewBindings.findChildViewById(rootView, id);
      if (mirrorClusterParams == null) {
        break missingId;
      }

      id = R.id.mirror_cluster_preset_center;
      TextView mirrorClusterPresetCenter = ViewBindings.findChildViewById(rootView, id);
      if (mirrorClusterPresetCenter == null) {
        break missingId;
      }

      id = R.id.mirror_cluster_preset_left;
      TextView mirrorClusterPresetLeft = ViewBindings.findChildViewById(rootView, id);
      if (mirrorClusterPresetLeft == null) {
        break missingId;
      }

      id = R.id.mirror_cluster_preset_right;
      TextView mirrorClusterPresetRight = ViewBindings.findChildViewById(rootView, id);
      if (mirrorClusterPresetRight == null) {
        break missingId;
      }

      id = R.id.mirror_cluster_size_bar;
      SeekBar mirrorClusterSizeBar = ViewBindings.findChildViewById(rootView, id);
      if (mirrorClusterSizeBar == null) {
        break missingId;
      }

      id = R.id.mirror_cluster_size_value;
      TextView mirrorClusterSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (mirrorClusterSizeValue == null) {
        break missingId;
      }

      id = R.id.mirror_cluster_x_bar;
      SeekBar mirrorClusterXBar = ViewBindings.findChildViewById(rootView, id);
      if (mirrorClusterXBar == null) {
        break missingId;
      }

      id = R.id.mirror_cluster_x_value;
      TextView mirrorClusterXValue = ViewBindings.findChildViewById(rootView, id);
      if (mirrorClusterXValue == null) {
        break missingId;
      }

      id = R.id.mirror_cluster_y_bar;
      SeekBar mirrorClusterYBar = ViewBindings.findChildViewById(rootView, id);
      if (mirrorClusterYBar == null) {
        break missingId;
      }

      id = R.id.mirror_cluster_y_value;
      TextView mirrorClusterYValue = ViewBindings.findChildViewById(rootView, id);
      if (mirrorClusterYValue == null) {
        break missingId;
      }

      id = R.id.mirror_flip_switch;
      // This lookup and those for mirror_switch and mirror_vflip_switch throw ClassCastException
      // if the XML declares the platform Switch, which is not a SwitchCompat.
      SwitchCompat mirrorFlipSwitch = ViewBindings.findChildViewById(rootView, id);
      if (mirrorFlipSwitch == null) {
        break missingId;
      }

      id = R.id.mirror_hint;
      TextView mirrorHint = ViewBindings.findChildViewById(rootView, id);
      if (mirrorHint == null) {
        break missingId;
      }

      id = R.id.mirror_keep_on;
      TextView mirrorKeepOn = ViewBindings.findChildViewById(rootView, id);
      if (mirrorKeepOn == null) {
        break missingId;
      }

      id = R.id.mirror_legal_hint;
      TextView mirrorLegalHint = ViewBindings.findChildViewById(rootView, id);
      if (mirrorLegalHint == null) {
        break missingId;
      }

      id = R.id.mirror_lens_bar;
      SeekBar mirrorLensBar = ViewBindings.findChildViewById(rootView, id);
      if (mirrorLensBar == null) {
        break missingId;
      }

      id = R.id.mirror_lens_value;
      TextView mirrorLensValue = ViewBindings.findChildViewById(rootView, id);
      if (mirrorLensValue == null) {
        break missingId;
      }

      id = R.id.mirror_link_settings;
      TextView mirrorLinkSettings = ViewBindings.findChildViewById(rootView, id);
      if (mirrorLinkSettings == null) {
        break missingId;
      }

      id = R.id.mirror_param_side;
      TextView mirrorParamSide = ViewBindings.findChildViewById(rootView, id);
      if (mirrorParamSide == null) {
        break missingId;
      }

      id = R.id.mirror_pitch_bar;
      SeekBar mirrorPitchBar = ViewBindings.findChildViewById(rootView, id);
      if (mirrorPitchBar == null) {
        break missingId;
      }

      id = R.id.mirror_pitch_value;
      TextView mirrorPitchValue = ViewBindings.findChildViewById(rootView, id);
      if (mirrorPitchValue == null) {
        break missingId;
      }

      id = R.id.mirror_quality_bar;
      SeekBar mirrorQualityBar = ViewBindings.findChildViewById(rootView, id);
      if (mirrorQualityBar == null) {
        break missingId;
      }

      id = R.id.mirror_quality_value;
      TextView mirrorQualityValue = ViewBindings.findChildViewById(rootView, id);
      if (mirrorQualityValue == null) {
        break missingId;
      }

      id = R.id.mirror_reset;
      TextView mirrorReset = ViewBindings.findChildViewById(rootView, id);
      if (mirrorReset == null) {
        break missingId;
      }

      id = R.id.mirror_roll_bar;
      SeekBar mirrorRollBar = ViewBindings.findChildViewById(rootView, id);
      if (mirrorRollBar == null) {
        break missingId;
      }

      id = R.id.mirror_roll_value;
      TextView mirrorRollValue = ViewBindings.findChildViewById(rootView, id);
      if (mirrorRollValue == null) {
        break missingId;
      }

      id = R.id.mirror_show;
      TextView mirrorShow = ViewBindings.findChildViewById(rootView, id);
      if (mirrorShow == null) {
        break missingId;
      }

      id = R.id.mirror_src_row;
      LinearLayout mirrorSrcRow = ViewBindings.findChildViewById(rootView, id);
      if (mirrorSrcRow == null) {
        break missingId;
      }

      id = R.id.mirror_stage;
      // RatioFrameLayout is the only project class looked up here; renaming or moving it means
      // updating the import above as well as the layout XML.
      RatioFrameLayout mirrorStage = ViewBindings.findChildViewById(rootView, id);
      if (mirrorStage == null) {
        break missingId;
      }

      id = R.id.mirror_switch;
      SwitchCompat mirrorSwitch = ViewBindings.findChildViewById(rootView, id);
      if (mirrorSwitch == null) {
        break missingId;
      }

      id = R.id.mirror_tabs;
      LinearLayout mirrorTabs = ViewBindings.findChildViewById(rootView, id);
      if (mirrorTabs == null) {
        break missingId;
      }

      id = R.id.mirror_target_car;
      TextView mirrorTargetCar = ViewBindings.findChildViewById(rootView, id);
      if (mirrorTargetCar == null) {
        break missingId;
      }

      id = R.id.mirror_target_cluster;
      TextView mirrorTargetCluster = ViewBindings.findChildViewById(rootView, id);
      if (mirrorTargetCluster == null) {
        break missingId;
      }

      id = R.id.mirror_vflip_switch;
      SwitchCompat mirrorVflipSwitch = ViewBindings.findChildViewById(rootView, id);
      if (mirrorVflipSwitch == null) {
        break missingId;
      }

      id = R.id.mirror_view_bar;
      SeekBar mirrorViewBar = ViewBindings.findChildViewById(rootView, id);
      if (mirrorViewBar == null) {
        break missingId;
      }

      id = R.id.mirror_view_value;
      TextView mirrorViewValue = ViewBindings.findChildViewById(rootView, id);
      if (mirrorViewValue == null) {
        break missingId;
      }

      id = R.id.mirror_yaw_bar;
      SeekBar mirrorYawBar = ViewBindings.findChildViewById(rootView, id);
      if (mirrorYawBar == null) {
        break missingId;
      }

      id = R.id.mirror_yaw_value;
      // Last required lookup; a view newly required from the layout needs its own step in this
      // chain, a field and a constructor argument.
      TextView mirrorYawValue = ViewBindings.findChildViewById(rootView, id);
      if (mirrorYawValue == null) {
        break missingId;
      }

      // Reached only when all 47 lookups succeeded. The cast throws ClassCastException if the
      // layout's root is not a LinearLayout, and the arguments follow the constructor's order.
      return new FragmentOtherMirrorBinding((LinearLayout) rootView, mirrorCarParams,
          mirrorCarPresetCenter, mirrorCarPresetLeft, mirrorCarPresetRight, mirrorCarSizeBar,
          mirrorCarSizeValue, mirrorCarXBar, mirrorCarXValue, mirrorCarYBar, mirrorCarYValue,
          mirrorClusterParams, mirrorClusterPresetCenter, mirrorClusterPresetLeft,
          mirrorClusterPresetRight, mirrorClusterSizeBar, mirrorClusterSizeValue, mirrorClusterXBar,
          mirrorClusterXValue, mirrorClusterYBar, mirrorClusterYValue, mirrorFlipSwitch, mirrorHint,
          mirrorKeepOn, mirrorLegalHint, mirrorLensBar, mirrorLensValue, mirrorLinkSettings,
          mirrorParamSide, mirrorPitchBar, mirrorPitchValue, mirrorQualityBar, mirrorQualityValue,
          mirrorReset, mirrorRollBar, mirrorRollValue, mirrorShow, mirrorSrcRow, mirrorStage,
          mirrorSwitch, mirrorTabs, mirrorTargetCar, mirrorTargetCluster, mirrorVflipSwitch,
          mirrorViewBar, mirrorViewValue, mirrorYawBar, mirrorYawValue);
    }
    // Only reached by a break, so id names the failed lookup; getResourceName gives the full
    // package:type/entry form, such as com.raldedex.gcszs:id/mirror_show if that view were absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

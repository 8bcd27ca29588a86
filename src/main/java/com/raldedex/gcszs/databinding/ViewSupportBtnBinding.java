/*
 * Binds the view_support_btn layout, whose root LinearLayout is also exposed as btnSupportTools.
 * getRoot and that field therefore return the same view object. No children are looked up; bind
 * only checks for null, casts and stores the view twice.
 */
package com.raldedex.gcszs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.raldedex.gcszs.R;

public final class ViewSupportBtnBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnSupportTools;

  private ViewSupportBtnBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnSupportTools) {
    this.rootView = rootView;
    this.btnSupportTools = btnSupportTools;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSupportBtnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSupportBtnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, then attaches manually only when attachToParent is true, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.view_support_btn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSupportBtnBinding bind(@NonNull View rootView) {
    // Rejects a null root up front, because the casts below would let null through into both
    // fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The clickable element is the root itself, so the same cast view fills both constructor
    // arguments.
    LinearLayout btnSupportTools = (LinearLayout) rootView;

    return new ViewSupportBtnBinding((LinearLayout) rootView, btnSupportTools);
  }
}

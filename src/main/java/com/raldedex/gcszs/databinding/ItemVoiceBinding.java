/*
 * Binds the item_voice layout, whose root is a MaterialCardView, to typed fields for its two image
 * buttons and two text views. Either inflate overload inflates the layout detached, adds it to the
 * parent only when asked, and hands the root to bind. bind resolves each child by id and only then
 * builds the holder, so a finished binding never has a null field.
 */
package com.raldedex.gcszs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldedex.gcszs.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemVoiceBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageButton btnPlay;

  @NonNull
  public final ImageButton btnStop;

  @NonNull
  public final TextView voiceName;

  @NonNull
  public final TextView voicePath;

  /**
   * Private, so instances come only from bind, after all four lookups have succeeded.
   */
  private ItemVoiceBinding(@NonNull MaterialCardView rootView, @NonNull ImageButton btnPlay,
      @NonNull ImageButton btnStop, @NonNull TextView voiceName, @NonNull TextView voicePath) {
    this.rootView = rootView;
    this.btnPlay = btnPlay;
    this.btnStop = btnStop;
    this.voiceName = voiceName;
    this.voicePath = voicePath;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller must add the root to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and then adds the view by hand, so attachToParent true needs a
    // non-null parent or addView throws.
    View root = inflater.inflate(R.layout.item_voice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVoiceBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing ID is reported.
    int id;
    missingId: {
      id = R.id.btn_play;
      ImageButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btn_stop;
      ImageButton btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.voice_name;
      TextView voiceName = ViewBindings.findChildViewById(rootView, id);
      if (voiceName == null) {
        break missingId;
      }

      id = R.id.voice_path;
      TextView voicePath = ViewBindings.findChildViewById(rootView, id);
      if (voicePath == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed; the cast throws ClassCastException if the root
      // is not a MaterialCardView.
      return new ItemVoiceBinding((MaterialCardView) rootView, btnPlay, btnStop, voiceName,
          voicePath);
    }
    // id still holds the lookup that failed. For example, if btn_stop is absent, the block exits
    // right after id is set to R.id.btn_stop, so the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

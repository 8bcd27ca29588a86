/*
 * Ties the settings screen layout to typed, final fields so callers can reach its views without
 * calling findViewById or casting. Control runs from inflate (either overload) to bind and then to
 * the private constructor. bind can also be called directly on a view tree that was inflated
 * elsewhere. It looks up each required child id in a fixed order, stops at the first one it cannot
 * find and throws a NullPointerException naming that resource, so a binding either exists with
 * every field filled or is not created at all. The root of the tree must be a ScrollView, and the
 * object holds no state beyond the view references set once in the constructor.
 */
package com.raldedex.gcszs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldedex.gcszs.R;

/**
 * Implements ViewBinding so code that only needs the root can use getRoot without knowing this
 * type. The class is final and its only constructor is private, so instances come only from
 * inflate or bind.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Kept private and typed as ScrollView; it is exposed only through getRoot, which returns it
   * with that same type.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field below is final and refers to the descendant of the root whose layout id is
   * the snake_case form of the field name, for example aboutCard for about_card. After a
   * successful bind, none of them is null.
   */
  @NonNull
  public final LinearLayout aboutCard;

  @NonNull
  public final LinearLayout adCard;

  /**
   * adStatus and the other *Status text views share a prefix with a *Card layout field, but the
   * binding neither links the two nor sets any text; both are left to callers.
   */
  @NonNull
  public final TextView adStatus;

  @NonNull
  public final TextView adbCmdOther;

  @NonNull
  public final TextView adbCmdSelf;

  @NonNull
  public final TextView adbCopiedHint;

  /**
   * The field type is the AppCompat switch, so the view under auto_play_switch must be a
   * SwitchCompat or a subclass. The same rule holds for every field, and bind enforces it.
   */
  @NonNull
  public final SwitchCompat autoPlaySwitch;

  @NonNull
  public final LinearLayout channelCard;

  @NonNull
  public final TextView channelStatus;

  @NonNull
  public final LinearLayout checkUpdateCard;

  @NonNull
  public final LinearLayout devModeCard;

  @NonNull
  public final LinearLayout disclaimerCard;

  /**
   * globalVolumeCard, globalVolumeSeek and globalVolumeText are three separate references; the
   * binding sets no range, progress or label on them, so the seek bar's max and starting value
   * come from the layout or from callers.
   */
  @NonNull
  public final LinearLayout globalVolumeCard;

  @NonNull
  public final SeekBar globalVolumeSeek;

  @NonNull
  public final TextView globalVolumeText;

  @NonNull
  public final LinearLayout initialStateCard;

  @NonNull
  public final LinearLayout micLineCard;

  @NonNull
  public final LinearLayout musicDuckCard;

  @NonNull
  public final TextView musicDuckStatus;

  @NonNull
  public final LinearLayout permCard;

  @NonNull
  public final LinearLayout platformCard;

  @NonNull
  public final TextView platformStatus;

  /**
   * Five route groups follow: custom, door, hailing, lock and soundwave. Each is bound with the
   * same five views: a channel TextView, noise and voice SwitchCompat toggles, a volume SeekBar
   * and a volume TextView. They are plain fields, not an array or map, so code that handles every
   * route must name each group's fields explicitly.
   */
  @NonNull
  public final TextView routeCustomChannel;

  @NonNull
  public final SwitchCompat routeCustomNoise;

  @NonNull
  public final SwitchCompat routeCustomVoice;

  @NonNull
  public final SeekBar routeCustomVolume;

  @NonNull
  public final TextView routeCustomVolumeText;

  /**
   * Door group, with the same five-view shape and lookup order as the custom group above.
   */
  @NonNull
  public final TextView routeDoorChannel;

  @NonNull
  public final SwitchCompat routeDoorNoise;

  @NonNull
  public final SwitchCompat routeDoorVoice;

  @NonNull
  public final SeekBar routeDoorVolume;

  @NonNull
  public final TextView routeDoorVolumeText;

  @NonNull
  public final TextView routeHailingChannel;

  @NonNull
  public final SwitchCompat routeHailingNoise;

  @NonNull
  public final SwitchCompat routeHailingVoice;

  @NonNull
  public final SeekBar routeHailingVolume;

  @NonNull
  public final TextView routeHailingVolumeText;

  @NonNull
  public final TextView routeLockChannel;

  @NonNull
  public final SwitchCompat routeLockNoise;

  @NonNull
  public final SwitchCompat routeLockVoice;

  @NonNull
  public final SeekBar routeLockVolume;

  @NonNull
  public final TextView routeLockVolumeText;

  @NonNull
  public final TextView routeSoundwaveChannel;

  @NonNull
  public final SwitchCompat routeSoundwaveNoise;

  @NonNull
  public final SwitchCompat routeSoundwaveVoice;

  @NonNull
  public final SeekBar routeSoundwaveVolume;

  @NonNull
  public final TextView routeSoundwaveVolumeText;

  @NonNull
  public final LinearLayout themeCard;

  @NonNull
  public final TextView themeStatus;

  /**
   * ttsEnabledSwitch and ttsUrlInput are independent here; the binding does not enable, disable or
   * fill the input based on the switch.
   */
  @NonNull
  public final SwitchCompat ttsEnabledSwitch;

  @NonNull
  public final EditText ttsUrlInput;

  @NonNull
  public final LinearLayout updateVoicesCard;

  /**
   * The last field, and also the last id that bind checks before it builds the object.
   */
  @NonNull
  public final TextView versionLabelSettings;

  /**
   * Receives every view already resolved by bind, in field-declaration order. It is private, so no
   * caller can build a binding with arbitrary views or skip the missing-id check.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView, @NonNull LinearLayout aboutCard,
      @NonNull LinearLayout adCard, @NonNull TextView adStatus, @NonNull TextView adbCmdOther,
      @NonNull TextView adbCmdSelf, @NonNull TextView adbCopiedHint,
      @NonNull SwitchCompat autoPlaySwitch, @NonNull LinearLayout channelCard,
      @NonNull TextView channelStatus, @NonNull LinearLayout checkUpdateCard,
      @NonNull LinearLayout devModeCard, @NonNull LinearLayout disclaimerCard,
      @NonNull LinearLayout globalVolumeCard, @NonNull SeekBar globalVolumeSeek,
      @NonNull TextView globalVolumeText, @NonNull LinearLayout initialStateCard,
      @NonNull LinearLayout micLineCard, @NonNull LinearLayout musicDuckCard,
      @NonNull TextView musicDuckStatus, @NonNull LinearLayout permCard,
      @NonNull LinearLayout platformCard, @NonNull TextView platformStatus,
      @NonNull TextView routeCustomChannel, @NonNull SwitchCompat routeCustomNoise,
      @NonNull SwitchCompat routeCustomVoice, @NonNull SeekBar routeCustomVolume,
      @NonNull TextView routeCustomVolumeText, @NonNull TextView routeDoorChannel,
      @NonNull SwitchCompat routeDoorNoise, @NonNull SwitchCompat routeDoorVoice,
      @NonNull SeekBar routeDoorVolume, @NonNull TextView routeDoorVolumeText,
      @NonNull TextView routeHailingChannel, @NonNull SwitchCompat routeHailingNoise,
      @NonNull SwitchCompat routeHailingVoice, @NonNull SeekBar routeHailingVolume,
      @NonNull TextView routeHailingVolumeText, @NonNull TextView routeLockChannel,
      @NonNull SwitchCompat routeLockNoise, @NonNull SwitchCompat routeLockVoice,
      @NonNull SeekBar routeLockVolume, @NonNull TextView routeLockVolumeText,
      @NonNull TextView routeSoundwaveChannel, @NonNull SwitchCompat routeSoundwaveNoise,
      @NonNull SwitchCompat routeSoundwaveVoice, @NonNull SeekBar routeSoundwaveVolume,
      @NonNull TextView routeSoundwaveVolumeText, @NonNull LinearLayout themeCard,
      @NonNull TextView themeStatus, @NonNull SwitchCompat ttsEnabledSwitch,
      @NonNull EditText ttsUrlInput, @NonNull LinearLayout updateVoicesCard,
      @NonNull TextView versionLabelSettings) {
    // Only reference stores, in parameter order. No null or type checks happen here because
    // @NonNull is an annotation, not a runtime check, and bind has already rejected any missing
    // view before calling this.
    this.rootView = rootView;
    this.aboutCard = aboutCard;
    this.adCard = adCard;
    this.adStatus = adStatus;
    this.adbCmdOther = adbCmdOther;
    this.adbCmdSelf = adbCmdSelf;
    this.adbCopiedHint = adbCopiedHint;
    this.autoPlaySwitch = autoPlaySwitch;
    this.channelCard = channelCard;
    this.channelStatus = channelStatus;
    this.checkUpdateCard = checkUpdateCard;
    this.devModeCard = devModeCard;
    this.disclaimerCard = disclaimerCard;
    this.globalVolumeCard = globalVolumeCard;
    this.globalVolumeSeek = globalVolumeSeek;
    this.globalVolumeText = globalVolumeText;
    this.initialStateCard = initialStateCard;
    this.micLineCard = micLineCard;
    this.musicDuckCard = musicDuckCard;
    this.musicDuckStatus = musicDuckStatus;
    this.permCard = permCard;
    this.platformCard = platformCard;
    this.platformStatus = platformStatus;
    this.routeCustomChannel = routeCustomChannel;
    this.routeCustomNoise = routeCustomNoise;
    this.routeCustomVoice = routeCustomVoice;
    this.routeCustomVolume = routeCustomVolume;
    this.routeCustomVolumeText = routeCustomVolumeText;
    this.routeDoorChannel = routeDoorChannel;
    this.routeDoorNoise = routeDoorNoise;
    this.routeDoorVoice = routeDoorVoice;
    this.routeDoorVolume = routeDoorVolume;
    this.routeDoorVolumeText = routeDoorVolumeText;
    this.routeHailingChannel = routeHailingChannel;
    this.routeHailingNoise = routeHailingNoise;
    this.routeHailingVoice = routeHailingVoice;
    this.routeHailingVolume = routeHailingVolume;
    this.routeHailingVolumeText = routeHailingVolumeText;
    this.routeLockChannel = routeLockChannel;
    this.routeLockNoise = routeLockNoise;
    this.routeLockVoice = routeLockVoice;
    this.routeLockVolume = routeLockVolume;
    this.routeLockVolumeText = routeLockVolumeText;
    this.routeSoundwaveChannel = routeSoundwaveChannel;
    this.routeSoundwaveNoise = routeSoundwaveNoise;
    this.routeSoundwaveVoice = routeSoundwaveVoice;
    this.routeSoundwaveVolume = routeSoundwaveVolume;
    this.routeSoundwaveVolumeText = routeSoundwaveVolumeText;
    this.themeCard = themeCard;
    this.themeStatus = themeStatus;
    this.ttsEnabledSwitch = ttsEnabledSwitch;
    this.ttsUrlInput = ttsUrlInput;
    this.updateVoicesCard = updateVoicesCard;
    this.versionLabelSettings = versionLabelSettings;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, so callers get the scrolling root without a
   * cast. Every call returns the same instance passed to the constructor.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment. The resulting root is not in any hierarchy, and
   * LayoutInflater ignores the root's layout_ attributes because no parent is available to build
   * layout params from.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it below.
   * The parent is still passed to the inflater even when attachToParent is false, so the root gets
   * layout params suited to that parent.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach. With attachment, LayoutInflater.inflate returns the
    // parent rather than the inflated root, and bind would then search the wrong tree and cast the
    // parent to ScrollView.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      // Attachment happens before bind runs, so if a required view is missing, the root is already
      // added to parent when the exception is thrown.
      parent.addView(root);
    }
    // bind receives the inflated root itself, never the parent, so its ScrollView cast applies to
    // the layout's top-level element.
    return bind(root);
  }

  /**
   * Resolves every required id beneath rootView and builds the binding only if all are present.
   * rootView itself must be a ScrollView; if it is not, the cast at the end fails with
   * ClassCastException after all lookups succeed.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id whose
    // lookup failed, which the error message needs.
    int id;
    // A labeled block, not a loop. Any break jumps straight past the return to the error path. The
    // label and the String variable below share a name, but Java keeps labels and variables in
    // separate namespaces.
    missingId: {
      // id is updated before each lookup, so it always names the view being searched for at the
      // moment a null result triggers the break.
      id = R.id.about_card;
      // ViewBindings.findChildViewById searches the children of rootView and their descendants,
      // not rootView itself, and returns null when nothing matches. Its generic result is cast to
      // the local's type, so a view with the right id but the wrong class throws
      // ClassCastException here rather than the missing-id NullPointerException.
      LinearLayout aboutCard = ViewBindings.findChildViewById(rootView, id);
      // Stops at the first absent view. Any lookups after it are skipped, so only that one id is
      // reported even if several are missing.
      if (aboutCard == null) {
        break missingId;
      }

      id = R.id.ad_card;
      LinearLayout adCard = ViewBindings.findChildViewById(rootView, id);
      if (adCard == null) {
        break missingId;
      }

      id = R.id.ad_status;
      TextView adStatus = ViewBindings.findChildViewById(rootView, id);
      if (adStatus == null) {
        break missingId;
      }

      id = R.id.adb_cmd_other;
      TextView adbCmdOther = ViewBindings.findChildViewById(rootView, id);
      if (adbCmdOther == null) {
        break missingId;
      }

      id = R.id.adb_cmd_self;
      TextView adbCmdSelf = ViewBindings.findChildViewById(rootView, id);
      if (adbCmdSelf == null) {
        break missingId;
      }

      id = R.id.adb_copied_hint;
      TextView adbCopiedHint = ViewBindings.findChildViewById(rootView, id);
      if (adbCopiedHint == null) {
        break missingId;
      }

      id = R.id.auto_play_switch;
      SwitchCompat autoPlaySwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoPlaySwitch == null) {
        break missingId;
      }

      id = R.id.channel_card;
      LinearLayout channelCard = ViewBindings.findChildViewById(rootView, id);
      if (channelCard == null) {
        break missingId;
      }

      id = R.id.channel_status;
      TextView channelStatus = ViewBindings.findChildViewById(rootView, id);
      if (channelStatus == null) {
        break missingId;
      }

      id = R.id.check_update_card;
      LinearLayout checkUpdateCard = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdateCard == null) {
        break missingId;
      }

      id = R.id.dev_mode_card;
      LinearLayout devModeCard = ViewBindings.findChildViewById(rootView, id);
      if (devModeCard == null) {
        break missingId;
      }

      id = R.id.disclaimer_card;
      LinearLayout disclaimerCard = ViewBindings.findChildViewById(rootView, id);
      if (disclaimerCard == null) {
        break missingId;
      }

      id = R.id.global_volume_card;
      LinearLayout globalVolumeCard = ViewBindings.findChildViewById(rootView, id);
      if (globalVolumeCard == null) {
        break missingId;
      }

      id = R.id.global_volume_seek;
      SeekBar globalVolumeSeek = ViewBindings.findChildViewById(rootView, id);
      if (globalVolumeSeek == null) {
        break missingId;
      }

      id = R.id.global_volume_text;
      TextView globalVolumeText = ViewBindings.findChildViewById(rootView, id);
      if (globalVolumeText == null) {
        break missingId;
      }

      id = R.id.initial_state_card;
      LinearLayout initialStateCard = ViewBindings.findChildViewById(rootView, id);
      if (initialStateCard == null) {
        break missingId;
      }

      id = R.id.mic_line_card;
      LinearLayout micLineCard = ViewBindings.findChildViewById(rootView, id);
      if (micLineCard == null) {
        break missingId;
      }

      id = R.id.music_duck_card;
      LinearLayout musicDuckCard = ViewBindings.findChildViewById(rootView, id);
      if (musicDuckCard == null) {
        break missingId;
      }

      id = R.id.music_duck_status;
      TextView musicDuckStatus = ViewBindings.findChildViewById(rootView, id);
      if (musicDuckStatus == null) {
        break missingId;
      }

      id = R.id.perm_card;
      LinearLayout permCard = ViewBindings.findChildViewById(rootView, id);
      if (permCard == null) {
        break missingId;
      }

      id = R.id.platform_card;
      LinearLayout platformCard = ViewBindings.findChildViewById(rootView, id);
      if (platformCard == null) {
        break missingId;
      }

      id = R.id.platform_status;
      TextView platformStatus = ViewBindings.findChildViewById(rootView, id);
      if (platformStatus == null) {
        break missingId;
      }

      // Route views are looked up group by group in the same order as the fields: channel, noise,
      // voice, volume, then volume text. Example: if route_door_voice is absent, the custom group
      // and door channel and noise succeed, and the error names route_door_voice.
      id = R.id.route_custom_channel;
      TextView routeCustomChannel = ViewBindings.findChildViewById(rootView, id);
      if (routeCustomChannel == null) {
        break missingId;
      }

      id = R.id.route_custom_noise;
      SwitchCompat routeCustomNoise = ViewBindings.findChildViewById(rootView, id);
      if (routeCustomNoise == null) {
        break missingId;
      }

      id = R.id.route_custom_voice;
      SwitchCompat routeCustomVoice = ViewBindings.findChildViewById(rootView, id);
      if (routeCustomVoice == null) {
        break missingId;
      }

      id = R.id.route_custom_volume;
      SeekBar routeCustomVolume = ViewBindings.findChildViewById(rootView, id);
      if (routeCustomVolume == null) {
        break missingId;
      }

      id = R.id.route_custom_volume_text;
      TextView routeCustomVolumeText = ViewBindings.findChildViewById(rootView, id);
      if (routeCustomVolumeText == null) {
        break missingId;
      }

      id = R.id.route_door_channel;
      TextView routeDoorChannel = ViewBindings.findChildViewById(rootView, id);
      if (routeDoorChannel == null) {
        break missingId;
      }

      id = R.id.route_door_noise;
      SwitchCompat routeDoorNoise = ViewBindings.findChildViewById(rootView, id);
      if (routeDoorNoise == null) {
        break missingId;
      }

      id = R.id.route_door_voice;
      SwitchCompat routeDoorVoice = ViewBindings.findChildViewById(rootView, id);
      if (routeDoorVoice == null) {
        break missingId;
      }

      id = R.id.route_door_volume;
      SeekBar routeDoorVolume = ViewBindings.findChildViewById(rootView, id);
      if (routeDoorVolume == null) {
        break missingId;
      }

      id = R.id.route_door_volume_text;
      TextView routeDoorVolumeText = ViewBindings.findChildViewById(rootView, id);
      if (routeDoorVolumeText == null) {
        break missingId;
      }

      id = R.id.route_hailing_channel;
      TextView routeHailingChannel = ViewBindings.findChildViewById(rootView, id);
      if (routeHailingChannel == null) {
        break missingId;
      }

      id = R.id.route_hailing_noise;
      SwitchCompat routeHailingNoise = ViewBindings.findChildViewById(rootView, id);
      if (routeHailingNoise == null) {
        break missingId;
      }

      id = R.id.route_hailing_voice;
      SwitchCompat routeHailingVoice = ViewBindings.findChildViewById(rootView, id);
      if (routeHailingVoice == null) {
        break missingId;
      }

      id = R.id.route_hailing_volume;
      SeekBar routeHailingVolume = ViewBindings.findChildViewById(rootView, id);
      if (routeHailingVolume == null) {
        break missingId;
      }

      id = R.id.route_hailing_volume_text;
      TextView routeHailingVolumeText = ViewBindings.findChildViewById(rootView, id);
      if (routeHailingVolumeText == null) {
        break missingId;
      }

      id = R.id.route_lock_channel;
      TextView routeLockChannel = ViewBindings.findChildViewById(rootView, id);
      if (routeLockChannel == null) {
        break missingId;
      }

      id = R.id.route_lock_noise;
      SwitchCompat routeLockNoise = ViewBindings.findChildViewById(rootView, id);
      if (routeLockNoise == null) {
        break missingId;
      }

      id = R.id.route_lock_voice;
      SwitchCompat routeLockVoice = ViewBindings.findChildViewById(rootView, id);
      if (routeLockVoice == null) {
        break missingId;
      }

      id = R.id.route_lock_volume;
      SeekBar routeLockVolume = ViewBindings.findChildViewById(rootView, id);
      if (routeLockVolume == null) {
        break missingId;
      }

      id = R.id.route_lock_volume_text;
      TextView routeLockVolumeText = ViewBindings.findChildViewById(rootView, id);
      if (routeLockVolumeText == null) {
        break missingId;
      }

      id = R.id.route_soundwave_channel;
      TextView routeSoundwaveChannel = ViewBindings.findChildViewById(rootView, id);
      if (routeSoundwaveChannel == null) {
        break missingId;
      }

      id = R.id.route_soundwave_noise;
      SwitchCompat routeSoundwaveNoise = ViewBindings.findChildViewById(rootView, id);
      if (routeSoundwaveNoise == null) {
        break missingId;
      }

      id = R.id.route_soundwave_voice;
      SwitchCompat routeSoundwaveVoice = ViewBindings.findChildViewById(rootView, id);
      if (routeSoundwaveVoice == null) {
        break missingId;
      }

      id = R.id.route_soundwave_volume;
      SeekBar routeSoundwaveVolume = ViewBindings.findChildViewById(rootView, id);
      if (routeSoundwaveVolume == null) {
        break missingId;
      }

      id = R.id.route_soundwave_volume_text;
      TextView routeSoundwaveVolumeText = ViewBindings.findChildViewById(rootView, id);
      if (routeSoundwaveVolumeText == null) {
        break missingId;
      }

      id = R.id.theme_card;
      LinearLayout themeCard = ViewBindings.findChildViewById(rootView, id);
      if (themeCard == null) {
        break missingId;
      }

      id = R.id.theme_status;
      TextView themeStatus = ViewBindings.findChildViewById(rootView, id);
      if (themeStatus == null) {
        break missingId;
      }

      id = R.id.tts_enabled_switch;
      SwitchCompat ttsEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (ttsEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.tts_url_input;
      EditText ttsUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (ttsUrlInput == null) {
        break missingId;
      }

      id = R.id.update_voices_card;
      LinearLayout updateVoicesCard = ViewBindings.findChildViewById(rootView, id);
      if (updateVoicesCard == null) {
        break missingId;
      }

      // The final lookup; reaching the return below means every required id was found.
      id = R.id.version_label_settings;
      TextView versionLabelSettings = ViewBindings.findChildViewById(rootView, id);
      if (versionLabelSettings == null) {
        break missingId;
      }

      // The ScrollView cast is the only check on the root's type and runs only after all child
      // lookups have succeeded.
      return new FragmentSettingsBinding((ScrollView) rootView, aboutCard, adCard, adStatus,
          adbCmdOther, adbCmdSelf, adbCopiedHint, autoPlaySwitch, channelCard, channelStatus,
          checkUpdateCard, devModeCard, disclaimerCard, globalVolumeCard, globalVolumeSeek,
          globalVolumeText, initialStateCard, micLineCard, musicDuckCard, musicDuckStatus, permCard,
          platformCard, platformStatus, routeCustomChannel, routeCustomNoise, routeCustomVoice,
          routeCustomVolume, routeCustomVolumeText, routeDoorChannel, routeDoorNoise, routeDoorVoice,
          routeDoorVolume, routeDoorVolumeText, routeHailingChannel, routeHailingNoise,
          routeHailingVoice, routeHailingVolume, routeHailingVolumeText, routeLockChannel,
          routeLockNoise, routeLockVoice, routeLockVolume, routeLockVolumeText, routeSoundwaveChannel,
          routeSoundwaveNoise, routeSoundwaveVoice, routeSoundwaveVolume, routeSoundwaveVolumeText,
          themeCard, themeStatus, ttsEnabledSwitch, ttsUrlInput, updateVoicesCard,
          versionLabelSettings);
    }
    // Reached only by a break, so id holds the failed lookup. Resources.getResourceName turns the
    // integer into its package:type/entry form, for example ending in id/ad_status when the
    // ad_status view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports a missing view as a NullPointerException whose message includes the resource name.
    // No partially filled binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

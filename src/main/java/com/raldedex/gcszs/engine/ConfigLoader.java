/*
 * Holds the current sound list as one volatile reference to an unmodifiable copy, so readers
 * always see a whole list and setVoiceItems replaces it in a single assignment. Passing null
 * resets the list to empty.
 */
package com.raldedex.gcszs.engine;

import com.raldedex.gcszs.model.VoiceItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 音效库（VehicleHailerApp.getConfigLoader()）：当前可用的音效列表。
 * 联动引擎按 id 在这里查音效；库里没有时由它用本地缓存（RemoteVoiceManager）整表回填。
 */
public class ConfigLoader {

    private volatile List<VoiceItem> voiceItems = Collections.emptyList();

    /** 只读快照；从未设置过时为空表。 */
    public List<VoiceItem> getVoiceItems() {
        return voiceItems;
    }

    /** 整表替换（拷贝一份，调用方之后改自己的 list 不影响音效库）。 */
    public void setVoiceItems(List<VoiceItem> items) {
        voiceItems = items == null ? Collections.<VoiceItem>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(items));
    }
}

/*
 * Holds one rule that links a catalog event id to a voice number, with repeat and inside flags and
 * an enabled switch, and converts it to and from a JSON object. Every field but enabled is fixed
 * at construction, and event() looks the event up in LinkageEventCatalog on each call.
 */
package com.raldedex.gcszs.linkage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single linkage rule: binds an event to a voice.
 * Serializable to JSON via {@link #toJson()}.
 */
public final class LinkageRule {
    private final long id;
    private final String eventId;
    private final int voiceId;
    private final boolean repeat;
    private final boolean inside;
    /**
     * This is the only mutable field, so enabling or disabling a rule needs no new object.
     */
    private boolean enabled;

    public LinkageRule(long id, String eventId, int voiceId,
                       boolean repeat, boolean inside, boolean enabled) {
        this.id = id;
        this.eventId = eventId;
        this.voiceId = voiceId;
        this.repeat = repeat;
        this.inside = inside;
        this.enabled = enabled;
    }

    /**
     * Resolves on every call and returns null when eventId names no catalog event.
     */
    public LinkageEvent event() { return LinkageEventCatalog.get(eventId); }

    /**
     * The keys written here must match those fromJson reads, or saved rules would reload with
     * default values.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("event", eventId);
        o.put("voice", voiceId);
        o.put("repeat", repeat);
        o.put("inside", inside);
        o.put("enabled", enabled);
        return o;
    }

    /**
     * Missing keys take defaults: id 0, empty event, voice -1, repeat and inside false, enabled
     * true. LinkageRuleStore.load drops results with an empty event or a negative voice, so an
     * object lacking event or voice is discarded.
     */
    public static LinkageRule fromJson(JSONObject o) {
        return new LinkageRule(
                o.optLong("id", 0L),
                o.optString("event", ""),
                o.optInt("voice", -1),
                o.optBoolean("repeat", false),
                o.optBoolean("inside", false),
                o.optBoolean("enabled", true));
    }

    @Override
    public String toString() {
        // For example, event door_1_open with voice 3, repeat true and inside false prints
        // door_1_open → voice#3 (循环) 车外.
        return eventId + " → voice#" + voiceId
                + (repeat ? " (循环)" : " (单次)")
                + (inside ? " 车内" : " 车外");
    }

    public String getEventId() { return eventId; }
    public long getId() { return id; }
    public int getVoiceId() { return voiceId; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isInside() { return inside; }
    public boolean isRepeat() { return repeat; }
}

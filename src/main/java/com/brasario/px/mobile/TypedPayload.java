/*
 * Carries an event whose type the caller chooses and whose body is a free-form map. The builder
 * keeps a snapshot of the map given to setPayload. Its create step passes that snapshot, or an
 * empty map if none was set, to the constructor, which copies a non-empty map into an EventContext
 * set as the payload.
 */
package com.brasario.px.mobile;

import com.brasario.px.mobile.internal.BrasarioUtils;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

class TypedPayload extends Payload {

  TypedPayload(EventType eventType, String messageId, Date timestamp, Map<String, Object> context, String brasarioId, String visitorId, String sessionId, Map<String, Object> payload, boolean autoTracked) {
    super(eventType, messageId, timestamp, context, brasarioId, visitorId, sessionId, autoTracked);
    // An empty or missing map leaves the payload unset rather than storing an empty EventContext.
    if (!BrasarioUtils.isEmptyMap(payload)) {
      EventContext eventContext = new EventContext();
      eventContext.putAll(payload);
      setPayload(eventContext);
    }

  }

  /**
   * Rebuilds a payload from an existing property map by handing the whole map to the Payload
   * constructor.
   */
  TypedPayload(Map<String, Object> properties) {
    super(properties);
  }

  @Override
  public String toString() {
    return "InnerPayload{" +
            "type=\"" + getType() + "\"" +
            '}';
  }

  public static class TypedPayloadBuilder extends PayloadBuilder<TypedPayload, TypedPayloadBuilder> {
    private EventType type;
    private Map<String, Object> payload;

    public TypedPayloadBuilder setType(EventType type) {
      this.type = type;
      return this;
    }

    public TypedPayloadBuilder setPayload(EventContext payload) {
      BrasarioUtils.requireNonNull(payload, "payload");
      // Copying into a LinkedHashMap keeps insertion order and separates the builder from later
      // edits to the caller's context. The unmodifiable wrapper blocks changes made through the
      // builder's own reference.
      this.payload = Collections.unmodifiableMap(new LinkedHashMap<>(payload));
      return this;
    }

    @Override
    protected TypedPayload create(String messageId, Date timestamp, Map<String, Object> context, String brasarioId, String visitorId, String sessionId, boolean autoTracked) {
      Map<String, Object> payload;
      // A null or empty stored map becomes the shared empty map, so the constructor always
      // receives a non-null map.
      if (BrasarioUtils.isEmptyMap(this.payload)) {
        payload = Collections.emptyMap();
      } else {
        payload = this.payload;
      }
      withAutoTracked();
      return new TypedPayload(type, messageId, timestamp, context, brasarioId, visitorId, sessionId, payload, autoTracked);
    }

    @Override TypedPayloadBuilder self() {
      return this;
    }
  }

}

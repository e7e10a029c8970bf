/*
 * Builds identify events that carry a user, an account or both. The builder keeps unmodifiable
 * copies of each and refuses to create an event with neither. The constructor places whichever
 * ones are present into one EventContext and sets that as the payload.
 */
package com.brasario.px.mobile;

import com.brasario.px.mobile.internal.BrasarioUtils;
import java.util.Date;
import java.util.Map;

class IdentifyPayload extends Payload {
  IdentifyPayload(String messageId, Date timestamp, Map<String, Object> context, String brasarioId, String visitorId, String sessionId, User user, Account account, boolean autoTracked) {
    super(EventType.IDENTIFY, messageId, timestamp, context, brasarioId, visitorId, sessionId, autoTracked);
    // The context is created only when needed, so the constructor on its own sets a null payload
    // when both user and account are null; with only an account, the second branch creates the
    // context.
    EventContext eventContext = null;
    if (user != null) {
      eventContext = new EventContext();
      eventContext.setUser(user);
    }
    if (account != null) {
      if (eventContext == null) {
        eventContext = new EventContext();
      }
      eventContext.setAccount(account);
    }
    setPayload(eventContext);
  }

  @Override
  public String toString() {
    return "IdentifyPayload{" +
            "\"gainsightId=\"" + getAptrinsicId() +
            "\"}";
  }


  public static class IdentifyPayloadBuilder extends PayloadBuilder<IdentifyPayload, IdentifyPayloadBuilder> {
    private User user;
    private Account account;

    public IdentifyPayloadBuilder setUser(User user) {
      BrasarioUtils.requireNonNull(user, "user");
      // Because the builder keeps a copy, later edits to the caller's User do not reach the
      // pending event.
      this.user = user.unmodifiableCopy();
      return this;
    }

    public IdentifyPayloadBuilder setAccount(Account account) {
      BrasarioUtils.requireNonNull(account, "account");
      this.account = account.unmodifiableCopy();
      return this;
    }

    @Override
    IdentifyPayload create(String messageId, Date timestamp, Map<String, Object> context, String brasarioId, String visitorId, String sessionId, boolean autoTracked) {
      // The builder rejects the event only when both are missing; either one on its own is enough.
      if (BrasarioUtils.isNull(user) && BrasarioUtils.isNull(account)) {
        throw new NullPointerException("either user or account are required");
      }
      return new IdentifyPayload(messageId, timestamp, context, brasarioId, visitorId, sessionId, user, account, autoTracked);
    }

    @Override IdentifyPayloadBuilder self() {
      return this;
    }
  }
}

// Plain stand-in of the Facebook SDK's GameRequestContent.
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    private String title;
    private String message;
    private List<String> recipients;

    public static class Builder {
        private final GameRequestContent content = new GameRequestContent();

        public Builder setTitle(String title) {
            content.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            content.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            content.recipients = recipients;
            return this;
        }

        public GameRequestContent build() {
            // Returns the same object each time, so later setters change built content.
            return content;
        }
    }
}

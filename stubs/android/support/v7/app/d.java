package android.support.v7.app;

import android.app.Notification;
import android.content.Context;

/**
 * Stand-in for the renamed support-library notification builder android.support.v7.app.d (not served
 * under that name). Only the members MyService uses; each hands on to android.app.Notification.Builder.
 */
public class d {

    public static class c {
        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public c(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Content title. */
        public c b(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Ticker text. */
        public c c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** Content text. */
        public c a(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Category. */
        public c a(String category) {
            builder.setCategory(category);
            return this;
        }

        /** Ongoing. */
        public c a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}

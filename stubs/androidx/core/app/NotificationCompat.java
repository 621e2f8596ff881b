// Stand-in for androidx.core's NotificationCompat.Builder (served only as an AAR): fills a
// platform Notification.Builder for the channel from the fields set on it.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCompat {

    private NotificationCompat() {
    }

    public static final class Builder {

        private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

        private final Context context;
        private final String channelId;

        /** Base values: icon, ticker and time are read from here by build(). */
        public final Notification mNotification = new Notification();
        public CharSequence mContentTitle;
        public CharSequence mContentText;
        public PendingIntent mContentIntent;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
            mNotification.when = System.currentTimeMillis();
        }

        public static CharSequence limitCharSequenceLength(CharSequence cs) {
            if (cs != null && cs.length() > MAX_CHARSEQUENCE_LENGTH) {
                return cs.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
            }
            return cs;
        }

        /**
         * Only the icon, ticker, time, title, text and content intent are copied; other fields of
         * mNotification, such as flags or sound, are dropped, unlike androidx.
         */
        public Notification build() {
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setSmallIcon(mNotification.icon)
                    .setTicker(mNotification.tickerText)
                    .setWhen(mNotification.when)
                    .setContentTitle(mContentTitle)
                    .setContentText(mContentText)
                    .setContentIntent(mContentIntent);
            return builder.build();
        }
    }
}

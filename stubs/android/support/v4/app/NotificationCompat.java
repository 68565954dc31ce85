// Stand-in for the Android support library's NotificationCompat (shrunk member names that no
// published artifact has). It delegates to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat
{
	public static class Builder
	{
		private final Notification.Builder builder;
		private final Context context;

		public Builder(Context context, String channelId)
		{
			this.context = context;
			builder = new Notification.Builder(context, channelId);
		}

		/** Uses the app icon as the small icon. */
		public Builder a()
		{
			builder.setSmallIcon(context.getApplicationInfo().icon);
			return this;
		}

		/** Alerts only once. */
		public Builder b()
		{
			builder.setOnlyAlertOnce(true);
			return this;
		}

		/** Ongoing. */
		public Builder c()
		{
			builder.setOngoing(true);
			return this;
		}

		public Builder setContentTitle(CharSequence title)
		{
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text)
		{
			builder.setContentText(text);
			return this;
		}

		public Notification build()
		{
			return builder.build();
		}
	}
}

// Stand-in for the Android support library's alert dialog builder (shrunk member names that no
// published artifact has). It delegates to android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;

public class o
{
	private final AlertDialog.Builder builder;

	public o(Context context)
	{
		builder = new AlertDialog.Builder(context);
	}

	/** Sets the title. */
	public o a(CharSequence title)
	{
		builder.setTitle(title);
		return this;
	}

	/** Sets the message. */
	public o b(CharSequence message)
	{
		builder.setMessage(message);
		return this;
	}

	/** Adds a neutral button that closes the dialog. */
	public o c(CharSequence text)
	{
		builder.setNeutralButton(text, null);
		return this;
	}

	/** Shows the dialog. */
	public AlertDialog c()
	{
		return builder.show();
	}
}

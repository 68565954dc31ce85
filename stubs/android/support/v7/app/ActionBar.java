// Stand-in for the Android support library's ActionBar (shrunk member names that no published
// artifact has). It sets the display options of the framework's android.app.ActionBar.
package android.support.v7.app;

public class ActionBar
{
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar)
	{
		this.bar = bar;
	}

	private void show(int option)
	{
		if(bar != null)
			bar.setDisplayOptions(option, option);
	}

	/** Shows the home item. */
	public void a()
	{
		show(android.app.ActionBar.DISPLAY_SHOW_HOME);
	}

	/** Shows the logo. */
	public void b()
	{
		show(android.app.ActionBar.DISPLAY_USE_LOGO);
	}

	/** Shows the title. */
	public void c()
	{
		show(android.app.ActionBar.DISPLAY_SHOW_TITLE);
	}
}

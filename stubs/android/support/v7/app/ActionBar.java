// Stand-in for the Android support library's ActionBar. It sets the display options of the
// framework's android.app.ActionBar.
package android.support.v7.app;

public class ActionBar
{
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar)
	{
		this.bar = bar;
	}

	private void show(int option, boolean shown)
	{
		if(bar != null)
			bar.setDisplayOptions(shown ? option : 0, option);
	}

	public void setDisplayShowHomeEnabled(boolean shown)
	{
		show(android.app.ActionBar.DISPLAY_SHOW_HOME, shown);
	}

	public void setDisplayUseLogoEnabled(boolean shown)
	{
		show(android.app.ActionBar.DISPLAY_USE_LOGO, shown);
	}

	public void setDisplayShowTitleEnabled(boolean shown)
	{
		show(android.app.ActionBar.DISPLAY_SHOW_TITLE, shown);
	}
}

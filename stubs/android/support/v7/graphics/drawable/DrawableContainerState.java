// Stand-in for the Android support library's container drawable state (shrunk name that no
// published artifact has), which the first commit's n extends: the children of an h.
package android.support.v7.d.a;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

abstract class k extends Drawable.ConstantState
{
	/** The children. */
	Drawable[] i;
	/** The child count. */
	int j;
	private int changingConfigurations;

	k(k other, h owner, Resources res)
	{
		if(other != null)
		{
			j = other.j;
			i = new Drawable[other.i.length];
			for(int index = 0; index < j; index++)
			{
				Drawable.ConstantState childState = other.i[index].getConstantState();
				i[index] = childState != null ? childState.newDrawable(res) : other.i[index];
			}
			changingConfigurations = other.changingConfigurations;
		}
		else
			i = new Drawable[10];
	}

	/** Mutates the children. */
	void a()
	{
		for(int index = 0; index < j; index++)
			i[index].mutate();
	}

	/** Grows the children array from oldSize to newSize. */
	public void d(int oldSize, int newSize)
	{
		Drawable[] grown = new Drawable[newSize];
		System.arraycopy(i, 0, grown, 0, oldSize);
		i = grown;
	}

	@Override
	public int getChangingConfigurations()
	{
		return changingConfigurations;
	}
}

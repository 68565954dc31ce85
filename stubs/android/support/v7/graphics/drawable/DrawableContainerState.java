// Stand-in for the Android support library's DrawableContainer state, which StateListState
// extends: the children of a DrawableContainer.
package android.support.v7.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

abstract class DrawableContainerState extends Drawable.ConstantState
{
	/** The children. */
	Drawable[] mDrawables;
	/** The child count. */
	int mNumChildren;
	private int changingConfigurations;

	DrawableContainerState(DrawableContainerState other, DrawableContainer owner, Resources res)
	{
		if(other != null)
		{
			mNumChildren = other.mNumChildren;
			mDrawables = new Drawable[other.mDrawables.length];
			for(int index = 0; index < mNumChildren; index++)
			{
				Drawable.ConstantState childState = other.mDrawables[index].getConstantState();
				mDrawables[index] = childState != null ? childState.newDrawable(res) : other.mDrawables[index];
			}
			changingConfigurations = other.changingConfigurations;
		}
		else
			mDrawables = new Drawable[10];
	}

	/** Mutates the children. */
	void mutate()
	{
		for(int index = 0; index < mNumChildren; index++)
			mDrawables[index].mutate();
	}

	/** Grows the children array from oldSize to newSize. */
	public void growArray(int oldSize, int newSize)
	{
		Drawable[] grown = new Drawable[newSize];
		System.arraycopy(mDrawables, 0, grown, 0, oldSize);
		mDrawables = grown;
	}

	@Override
	public int getChangingConfigurations()
	{
		return changingConfigurations;
	}
}

// Stand-in for the Android support library's DrawableContainer, which StateListDrawable extends:
// it holds a DrawableContainerState and draws one of its children.
package android.support.v7.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

class DrawableContainer extends Drawable
{
	private DrawableContainerState state;
	private int current = -1;

	protected void setConstantState(DrawableContainerState state)
	{
		this.state = state;
	}

	DrawableContainerState cloneDrawableContainerState()
	{
		return state;
	}

	/** Selects the child at index; false when it already was selected. */
	boolean selectDrawable(int index)
	{
		if(index == current)
			return false;
		current = index >= 0 && index < state.mNumChildren ? index : -1;
		invalidateSelf();
		return true;
	}

	private Drawable child()
	{
		return current >= 0 ? state.mDrawables[current] : null;
	}

	@Override
	protected boolean onStateChange(int[] stateSet)
	{
		Drawable child = child();
		return child != null && child.setState(stateSet);
	}

	@Override
	public void draw(Canvas canvas)
	{
		Drawable child = child();
		if(child != null)
		{
			child.setBounds(getBounds());
			child.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha)
	{
		// This stub sets the alpha on every child at once, while the support library's container
		// stores the alpha and applies it to the current child.
		for(int index = 0; index < state.mNumChildren; index++)
			state.mDrawables[index].setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
		for(int index = 0; index < state.mNumChildren; index++)
			state.mDrawables[index].setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity()
	{
		Drawable child = child();
		return child != null ? child.getOpacity() : PixelFormat.TRANSPARENT;
	}

	@Override
	public ConstantState getConstantState()
	{
		return state;
	}
}

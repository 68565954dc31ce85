// Stand-in for the Android support library's container drawable (shrunk name that no published
// artifact has), which the first commit's m extends: it holds a k and draws one of its children.
package android.support.v7.d.a;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

class h extends Drawable
{
	private k state;
	private int current = -1;

	protected void a(k state)
	{
		this.state = state;
	}

	k b()
	{
		return state;
	}

	/** Selects the child at index; false when it already was selected. */
	boolean a(int index)
	{
		if(index == current)
			return false;
		current = index >= 0 && index < state.j ? index : -1;
		invalidateSelf();
		return true;
	}

	private Drawable child()
	{
		return current >= 0 ? state.i[current] : null;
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
		for(int index = 0; index < state.j; index++)
			state.i[index].setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
		for(int index = 0; index < state.j; index++)
			state.i[index].setColorFilter(colorFilter);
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

package android.support.v7.d.a;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

class m extends h
{
  private boolean b;
  private n a_4;

  m()
  {
    this(null, null);
  }

  m(byte ignored)
  {
  }

  m(n state, Resources res)
  {
    a(new n(state, this, res));
    // Selects the entry for the current state during construction, before any state change
    // arrives.
    onStateChange(getState());
  }

  n a()
  {
    return new n(this.a_4, this, null);
  }

  @Override
  protected void a(k state)
  {
    super.a(state);
    // Keeps a typed reference for the state-set lookups.
    if ((state instanceof n))
      this.a_4 = ((n)state);
  }

  @Override
  public void applyTheme(Resources.Theme theme)
  {
    super.applyTheme(theme);
    onStateChange(getState());
  }

  @Override
  k b()
  {
    return a();
  }

  @Override
  public boolean isStateful()
  {
    return true;
  }

  @Override
  public Drawable mutate()
  {
    // Runs once. It copies the state-set table only when super.mutate() returns this drawable, so
    // later edits stop reaching drawables that share the old state.
    if ((!this.b) && (super.mutate() == this))
    {
      this.a_4.a();
      this.b = true;
    }
    return this;
  }

  @Override
  protected boolean onStateChange(int[] stateSet)
  {
    boolean changed = super.onStateChange(stateSet);
    int i = this.a_4.b(stateSet);
    // Fall back to the wildcard entry when no state set matches.
    if (i < 0)
      i = this.a_4.b(StateSet.WILD_CARD);
    boolean selectionChanged = a(i);
    boolean result = false;
    if (selectionChanged)
      result = true;
    return changed | result;
  }
}

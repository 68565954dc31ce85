/*
 * Shows one child drawable chosen by the current view state set. It asks its StateListState for
 * the first entry whose state set matches, and falls back to the wildcard entry. The constructor
 * installs a new state built from an optional template and then runs onStateChange, so a child is
 * selected at once. applyTheme selects again after theming. mutate copies the state sets once, so
 * this drawable stops sharing them.
 */
package android.support.v7.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

class StateListDrawable extends DrawableContainer
{
  private boolean mMutated;
  private StateListState mStateListState;

  StateListDrawable()
  {
    this(null, null);
  }

  /**
   * Leaves mStateListState null until setConstantState receives a StateListState, so onStateChange
   * and mutate need that call first.
   */
  StateListDrawable(byte ignored)
  {
  }

  StateListDrawable(StateListState state, Resources res)
  {
    setConstantState(new StateListState(state, this, res));
    onStateChange(getState());
  }

  StateListState cloneConstantState()
  {
    return new StateListState(this.mStateListState, this, null);
  }

  @Override
  protected void setConstantState(DrawableContainerState state)
  {
    super.setConstantState(state);
    // A state of another kind leaves the earlier mStateListState in place.
    if ((state instanceof StateListState))
      this.mStateListState = ((StateListState)state);
  }

  @Override
  public void applyTheme(Resources.Theme theme)
  {
    super.applyTheme(theme);
    onStateChange(getState());
  }

  @Override
  DrawableContainerState cloneDrawableContainerState()
  {
    return cloneConstantState();
  }

  @Override
  public boolean isStateful()
  {
    return true;
  }

  @Override
  public Drawable mutate()
  {
    // The copy happens at most once, and only when the base mutate returns this drawable itself.
    if ((!this.mMutated) && (super.mutate() == this))
    {
      this.mStateListState.mutate();
      this.mMutated = true;
    }
    return this;
  }

  @Override
  protected boolean onStateChange(int[] stateSet)
  {
    boolean changed = super.onStateChange(stateSet);
    int i = this.mStateListState.indexOfStateSet(stateSet);
    // Fall back to the wildcard entry when no state set matches.
    if (i < 0)
      i = this.mStateListState.indexOfStateSet(StateSet.WILD_CARD);
    boolean selectionChanged = selectDrawable(i);
    boolean result = false;
    if (selectionChanged)
      result = true;
    return changed | result;
  }
}

/*
 * Keeps, for each child drawable, the state set that selects it, next to the children held by the
 * base container state. Row i of mStateSets belongs to child i. growArray keeps the row array as
 * long as the children array. indexOfStateSet turns a view state into a child index for
 * StateListDrawable, and mutate gives this state rows of its own.
 */
package android.support.v7.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

class StateListState extends DrawableContainerState
{
  int[][] mStateSets;

  StateListState(StateListState other, StateListDrawable owner, Resources res)
  {
    super(other, owner, res);
    // A state copied from another shares its mStateSets array until mutate() clones it.
    this.mStateSets = other != null ? other.mStateSets : new int[mDrawables.length][];
  }

  @Override
  void mutate()
  {
    int[][] original = this.mStateSets;
    int[][] copy = new int[original.length][];
    // Each row is cloned on its own, so later edits to a row stay in this state; null rows stay
    // null.
    for (int index = -1 + original.length; index >= 0; index--)
      copy[index] = this.mStateSets[index] != null ? (int[]) this.mStateSets[index].clone() : null;
    this.mStateSets = copy;
  }

  final int indexOfStateSet(int[] stateSet)
  {
    int[][] stateSets = this.mStateSets;
    int count = this.mNumChildren;
    // Only the first mNumChildren rows are searched, and the first match wins, so row order sets priority.
    for (int index = 0; index < count; index++)
      if (StateSet.stateSetMatches(stateSets[index], stateSet))
        return index;
    return -1;
  }

  @Override
  public final void growArray(int oldSize, int newSize)
  {
    super.growArray(oldSize, newSize);
    int[][] grown = new int[newSize][];
    // Only the first oldSize rows carry over; the added rows stay null until set.
    System.arraycopy(this.mStateSets, 0, grown, 0, oldSize);
    this.mStateSets = grown;
  }

  @Override
  public Drawable newDrawable()
  {
    return new StateListDrawable(this, null);
  }

  @Override
  public Drawable newDrawable(Resources res)
  {
    return new StateListDrawable(this, res);
  }
}

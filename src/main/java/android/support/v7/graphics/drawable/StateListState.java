package android.support.v7.d.a;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

class n extends k
{
  int[][] L;

  n(n other, m owner, Resources res)
  {
    super(other, owner, res);
    // A state copied from another shares its L array until a() clones it.
    this.L = other != null ? other.L : new int[i.length][];
  }

  @Override
  void a()
  {
    int[][] original = this.L;
    int[][] copy = new int[original.length][];
    // Clones every row so that edits no longer reach the shared table; null rows stay null.
    for (int index = -1 + original.length; index >= 0; index--)
      copy[index] = this.L[index] != null ? (int[]) this.L[index].clone() : null;
    this.L = copy;
  }

  final int b(int[] stateSet)
  {
    int[][] stateSets = this.L;
    int count = this.j;
    // Only the first j rows are searched, and the first match wins, so row order sets priority.
    for (int index = 0; index < count; index++)
      if (StateSet.stateSetMatches(stateSets[index], stateSet))
        return index;
    return -1;
  }

  @Override
  public final void d(int oldSize, int newSize)
  {
    super.d(oldSize, newSize);
    int[][] grown = new int[newSize][];
    // The first oldSize rows are kept and the new rows start as null.
    System.arraycopy(this.L, 0, grown, 0, oldSize);
    this.L = grown;
  }

  @Override
  public Drawable newDrawable()
  {
    return new m(this, null);
  }

  @Override
  public Drawable newDrawable(Resources res)
  {
    return new m(this, res);
  }
}

/*
 * Declares three public static final int constants with fixed values.
 */
package android.support.v7.e;

public final class b
{
  public static final int a = 2131165315;
  public static final int b = 2131165316;
  public static final int c = 2131165317;
}

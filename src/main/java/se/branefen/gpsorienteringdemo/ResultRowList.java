/*
 * Growable list of ResultTrackPoint rows for a ResultTableActivity, with a public dirty flag that
 * starts false and is not changed here.
 */
package se.branefen.gpsorienteringdemo;

import java.util.Vector;

public final class ResultRowList
{
final ResultTableActivity activity;
public boolean dirty = false;
public Vector rows = null;
public void addRow(ResultTrackPoint row)
{
this.rows.add(row);
}
public ResultRowList(ResultTableActivity resultTableActivity)
{
this.activity = resultTableActivity;
this.rows = new Vector();
}
}

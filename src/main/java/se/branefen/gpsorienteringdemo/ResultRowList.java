package se.branefen.gpsorienteringdemo;

import java.util.Vector;

public final class ResultRowList
{
final ResultTableActivity activity;
public boolean dirty = false;
public Vector rows = null;
public void addRow(TrackPoint2 paramResultRow)
{
this.rows.add(paramResultRow);
}
public ResultRowList(ResultTableActivity paramResultTableActivity)
{
this.activity = paramResultTableActivity;
Vector localVector = new Vector();
this.rows = localVector;
}
}

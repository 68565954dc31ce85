/*
 * Shows a saved orienteering result as a leg-by-leg table and lets the user open it on a map, as a
 * profile, or as a KML file in an external viewer. onCreate reads the file name from the intent
 * and binds the views. It then calls loadResult, which parses the GPX-style XML once and fills
 * several fields: the header text views, the list of row maps for the table, the control point
 * list and the per-leg track point lists. The adapter is built only after loading, so the table
 * sees the finished rows. The menu handlers reuse those fields: totalTime and resultTitle go to
 * the child activities, and controlPoints and legs feed exportKml.
 */
package se.branefen.gpsorienteringdemo;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResultTableActivity extends AppCompatActivity
{


  /**
   * Name of the result file inside the result folder; taken from the "resultfile" extra and passed
   * on unchanged to the map and profile activities.
   */
  private String resultFile;
  private TextView runnerView=null;
  private TextView dateTimeView=null;
  private TextView shareInfoView=null;
  private TextView mapView=null;
  private TextView extraInfoView=null;
  private ListView resultList=null;
  /**
   * One HashMap per table row, keyed by the column names bound in onCreate: a header row first,
   * then one row per leg, an optional time penalty row and a final TOTAL row.
   */
  private ArrayList rows =new ArrayList();

  /**
   * Summed leg time in milliseconds, set at the end of loadResult and handed to the profile
   * activity.
   */
  private long totalTime = 0;
  /**
   * Start point, every control reached by a leg, and then the controls no leg reached, in route
   * order; used for the KML placemarks.
   */
  private Vector<Waypoint> controlPoints = new Vector<>();
  /**
   * One ResultRowList per track segment, in the same order as the leg rows of the table, each
   * holding that leg's track points.
   */
  private Vector<ResultRowList> legs = new Vector<>();
  private String mapName = "";
  private String resultId = "";
  private String courseId = "";
  private String username = "";
  private String trackName = "";
  private String startTime = "";
  private String spareText = "";
  private String resultTitle = "";
  private boolean aborted = false;
  private boolean usedSupport = false;
  private boolean punchesOnly = false;

  /**
   * Race type read from the metadata extensions; 2 turns on the rogain penalties and score layout,
   * and 3 reads a required control count.
   */
  private int raceType = 0;
  private int raceTimeLimit = 60; // rogain time limit in minutes
  private int penaltyTimeLimit = 1; // rogain time limit point deduction per minute above the limit
  private int manualPenalty = 0;  // penalty points per manually punched control
  /**
   * Read only when raceType is 3.
   */
  private int requiredControlCount = 0;

  /**
   * Converts milliseconds to whole minutes and seconds, without wrapping minutes into hours;
   * 3725000 ms becomes 3725 s, which gives "62:05".
   */
  private static String formatDuration(long duration) {
    long i=duration/1000;
    long ss = i % 60;
    long mm = (i / 60);
    NumberFormat formatter = new DecimalFormat("00");
    return  Integer.toString((int)mm) + ":" + formatter.format(ss);
  }



  //==============================================================
  // Load and parse a saved orienteering result
  //==============================================================
  private boolean loadResult(String fileName)
  {
    // Coordinates of the previous control, so each leg distance is measured from the control
    // before it.
    double lat1=0;
    double lon1=0;
    // Running totals in milliseconds and meters for the total row.
    long tot_time = 0;
    double tot_dist = 0;
    double act_tot_dist = 0;
    // Time stamp that the next leg time is measured from; it starts at the first track point of
    // the first segment.
    long prev_time = 0;
    int totalScore = 0;

    NodeList nodes;
    try
    {
      // Get the result file from SD card and parse it
      File retFile=new File(Environment.getExternalStorageDirectory() + "/gpsorienteering/result");
      // The file name is resolved inside <external storage>/gpsorienteering/result.
      File fileR=new File(retFile, fileName);
      DocumentBuilderFactory builderfactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = builderfactory.newDocumentBuilder();
      Document document = builder.parse(fileR);
      // normalize merges adjacent text nodes, so the item(0).getNodeValue() reads below get the
      // whole text of an element.
      document.getDocumentElement().normalize();

      // We need <metadata>--><extensions> for race type and time penalty info
      nodes=document.getElementsByTagName("metadata");
      // If there is no <metadata> element, item(0) is null and the next call throws; the catch
      // block then shows a toast and returns false.
      Node nNode = nodes.item(0);
      if (nNode.getNodeType() == Node.ELEMENT_NODE)
      {
        Element mElement = (Element) nNode;
        nodes=mElement.getElementsByTagName("time");
        nNode = nodes.item(0);
        Element eElement = (Element) nNode;
        nodes=eElement.getChildNodes();
        // The first child of <time> is its text node; the value is stored trimmed.
        startTime = nodes.item(0).getNodeValue().trim();

        // All extension values below are optional: each keeps its field default when the tag or
        // its text is missing.
        nodes=mElement.getElementsByTagName("extensions");
        if(nodes.getLength()>0)
        {
          nNode = nodes.item(0);
          if (nNode.getNodeType() == Node.ELEMENT_NODE)
          {
            Element eElement2 = (Element) nNode;
            Element tElement;

            nodes=eElement2.getElementsByTagName("map");
            if(nodes.getLength()>0) {
              tElement = (Element) nodes.item(0);
              nodes = tElement.getChildNodes();
              if (nodes.getLength() > 0)
                mapName = nodes.item(0).getNodeValue();
            }

            nodes=eElement2.getElementsByTagName("resultid");
            if(nodes.getLength()>0) {
              tElement = (Element) nodes.item(0);
              nodes = tElement.getChildNodes();
              if (nodes.getLength() > 0)
                resultId = nodes.item(0).getNodeValue();
            }

            nodes=eElement2.getElementsByTagName("courseid");
            if(nodes.getLength()>0) {
              tElement = (Element) nodes.item(0);
              nodes = tElement.getChildNodes();
              if (nodes.getLength() > 0)
                courseId = nodes.item(0).getNodeValue();
            }

            nodes=eElement2.getElementsByTagName("racetype");
            if(nodes.getLength()>0) {
              tElement = (Element) nodes.item(0);
              nodes = tElement.getChildNodes();
              if (nodes.getLength() > 0)
                raceType = Integer.parseInt(nodes.item(0).getNodeValue());
            }

            // These three rogain tags are searched for in the whole document, not only inside the
            // metadata extensions.
            if(raceType == 2) {
              // Rogain time penalty values
              nodes = document.getElementsByTagName("racetimelimit");
              if (nodes.getLength() > 0) {
                nodes = nodes.item(0).getChildNodes();
                if (nodes.getLength() > 0)
                  raceTimeLimit = Integer.parseInt(nodes.item(0).getNodeValue().trim());
              }

              nodes = document.getElementsByTagName("racepenalty_timelimit");
              if (nodes.getLength() > 0) {
                nodes = nodes.item(0).getChildNodes();
                if (nodes.getLength() > 0)
                  penaltyTimeLimit = Integer.parseInt(nodes.item(0).getNodeValue().trim());
              }

              // Manual penalty
              nodes = document.getElementsByTagName("racepenalty_manual");
              if (nodes.getLength() > 0) {
                nodes = nodes.item(0).getChildNodes();
                if (nodes.getLength() > 0)
                  manualPenalty = Integer.parseInt(nodes.item(0).getNodeValue().trim());
              }
            }


            // The count is read only for race type 3; otherwise it stays 0.
            if(raceType == 3) {
              nodes = document.getElementsByTagName("required_nb_cp");
              if (nodes.getLength() > 0 && nodes.item(0).getChildNodes().getLength()>0)
                requiredControlCount = Integer.parseInt(nodes.item(0).getChildNodes().item(0).getNodeValue().trim());
            }


            nodes=eElement2.getElementsByTagName("punches_only");
            if(nodes.getLength()>0) {
              Element eElement3 = (Element) nodes.item(0);
              nodes = eElement3.getChildNodes();
              if (nodes.getLength() > 0) {
                // Only the exact untrimmed text "true" sets the flag.
                if (nodes.item(0).getNodeValue().equals("true")) {
                  // When set, the actual distance, extra distance and pace columns show dashes
                  // instead of values.
                  punchesOnly=true; //...& disable some columns
                  Toast.makeText(getApplicationContext(), getString(R.string.punches_only_result), Toast.LENGTH_SHORT).show();
                }
              }
            }


          }
        }
      }

      // The orienteering_support tag tells if the runner used support
      nodes=document.getElementsByTagName("orienteering_support");
      // The flag is read from the first <orienteering_support> found anywhere in the document, and
      // only the exact text "true" sets it.
      if(nodes.getLength()>0)
      {
        Element eElement2 = (Element) nodes.item(0);

        nodes=eElement2.getChildNodes();
        if (nodes.getLength() > 0)
          if (nodes.item(0).getNodeValue().equals("true"))
            usedSupport = true;
      }

      // Both names are reset before parsing; userName stays empty when the track has no username
      // extension.
      this.trackName = "";
      String userName="";
      nodes=document.getElementsByTagName("trk"); // track
      // The first <trk> is taken as the whole result; all legs are read from its segments.
      Node trkNode = nodes.item(0);
      if (trkNode.getNodeType() == Node.ELEMENT_NODE)
      {
        Element eElement = (Element) trkNode;
        nodes=eElement.getElementsByTagName("name");
        // Takes the first <name> descendant of the track in document order and trims it; it
        // becomes the activity title.
        this.trackName = (nodes.item(0).getChildNodes()).item(0).getNodeValue().trim();
        nodes=eElement.getElementsByTagName("extensions");
        if(nodes.getLength()>0) {
          nNode = nodes.item(0);
          if (nNode.getNodeType() == Node.ELEMENT_NODE) {
            Element uElement = (Element) nNode;
            nodes=uElement.getElementsByTagName("username");
            if(nodes.getLength()>0) {
              uElement=(Element) nodes.item(0);
              nodes=uElement.getChildNodes();
              this.username = nodes.item(0).getNodeValue();
              userName = this.username;
            }
          }
        }
      }

      HashMap map;

      // Create column titles row
      map = new HashMap();
      map.put("chp", "");
      map.put("time", getString(R.string.leg_time));
      map.put("total", getString(R.string.total_time));
      map.put("dist", getString(R.string.leg_length));
      map.put("actdist", getString(R.string.track_length));
      map.put("extradist", getString(R.string.extra_length_perc));
      map.put("tempo", getString(R.string.pace) + " ");
      map.put("score", getString(R.string.score));
      map.put("scorecalc", "");
      rows.add(map);

      // Route points in order: index 0 is the start, and each later one is the control that ends
      // the next track segment.
      NodeList cpNodes=document.getElementsByTagName("rtept"); // control points

      // Get coordinates of start point. No time yet
      int kk=0;
      int points=cpNodes.getLength();

      if(points>0) {
        nNode = cpNodes.item(0);
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
          Element eElement = (Element) nNode;
          String strLat = eElement.getAttribute("lat");
          String strLon = eElement.getAttribute("lon");
          lat1 = Double.parseDouble(strLat);
          lon1 = Double.parseDouble(strLon);

          Element tNElement = (Element) eElement.getElementsByTagName("name").item(0);
          String name = (tNElement.getChildNodes()).item(0).getNodeValue();
          Element tTElement = (Element) eElement.getElementsByTagName("type").item(0);
          String type = (tTElement.getChildNodes()).item(0).getNodeValue();

          // The start point is stored without a score value.
          Waypoint cp = new Waypoint(name, type, lat1, lon1);
          controlPoints.add(cp);

          kk = 1;
        }
      }

      // Go through all legs and display the proper info.
      // Each leg is a <trkseg> element holding the track points (<trkpt>),
      // the control of the leg is the next <rtept>.

      nodes=((Element) trkNode).getElementsByTagName("trkseg"); // track segment

      //==============================================================
      // Main loop through the individual legs.
      //==============================================================
      for(int j=0;j<nodes.getLength();j++)
      {
        NodeList tempnodes;
        Node tempNode;

        nNode = nodes.item(j);
        // Non-element nodes are skipped; they add no row and use up no route point.
        if (nNode.getNodeType() != Node.ELEMENT_NODE)
          continue;

        // Get the control of this leg, its lat/lon gives the leg distance
        String name;
        String type;
        double legdist;
        int score;
        // Each segment uses up the next route point, and its leg distance is the straight-line
        // distance from the previous control.
        if (cpNodes.getLength() > kk && cpNodes.item(kk).getNodeType() == Node.ELEMENT_NODE)
        {
          Element eElement2 = (Element) cpNodes.item(kk);
          String strLat = eElement2.getAttribute("lat");
          String strLon = eElement2.getAttribute("lon");
          double lat10 = Double.parseDouble(strLat);
          double lon10 = Double.parseDouble(strLon);
          float[] results2 = new float[2];
          // distanceBetween writes the distance in meters into results2[0].
          Location.distanceBetween(lat1, lon1, lat10, lon10, results2);
          legdist = results2[0];

          // The current control becomes the origin of the next leg.
          lat1 = lat10;
          lon1 = lon10;

          Element tNElement = (Element) eElement2.getElementsByTagName("name").item(0);
          name = (tNElement.getChildNodes()).item(0).getNodeValue();
          Element tTElement = (Element) eElement2.getElementsByTagName("type").item(0);
          type = (tTElement.getChildNodes()).item(0).getNodeValue();

          score = 0;
          // The control's <value> is its score; controls without one score 0.
          tempnodes = eElement2.getElementsByTagName("value");
          if (tempnodes.getLength() > 0) {
            tempnodes = (tempnodes.item(0).getChildNodes());
            score = Integer.parseInt(tempnodes.item(0).getNodeValue());
          }

          Waypoint cp = new Waypoint(name, type, lat1, lon1);
          cp.value = score;
          controlPoints.add(cp);
          kk++;
        }
        else
        {
          // Segments beyond the last route point get an empty name and type and zero planned
          // distance and score.
          name = "";
          type = "";
          legdist = 0;
          score = 0;
        }

        // The row list holds the leg's track points; its dirty flag marks a manually punched
        // control.
        ResultRowList rowList = new ResultRowList(this);
        Element eElement = (Element) nNode;
        String manualSuffix = "";

        // Check control extensions tag for manual punch info
        tempnodes = eElement.getElementsByTagName("extensions");
        if(tempnodes.getLength()>0) {
          tempNode = tempnodes.item(0);
          if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
            Element eElement2 = (Element) tempNode;

            tempnodes = eElement2.getElementsByTagName("manual_punch");
            tempnodes = ((Element) tempnodes.item(0)).getChildNodes();
            if(tempnodes.item(0).getNodeValue().equals("true")) {
              rowList.dirty = true;
              // The suffix is appended to the checkpoint label of this leg's row.
              manualSuffix = " man";
            }
          }
        }


        // Get track points belonging to this leg
        tempnodes = eElement.getElementsByTagName("trkpt");

        double act_leg_dist = 0;
        long time = 0;
        int nodesLength = tempnodes.getLength();
        // A segment with no track points gets zero time and zero actual distance.
        if(nodesLength>0)
        {
          double lat2 = 0;
          double lon2 = 0;

          // First track point is special, no distance or time meaningful
          tempNode = tempnodes.item(0);
          // The first point only sets the reference position, so no distance is added for it.
          if (tempNode.getNodeType() == Node.ELEMENT_NODE)
          {
            Element eElement2 = (Element) tempNode;
            String strLat = eElement2.getAttribute("lat");
            String strLon = eElement2.getAttribute("lon");
            lat2 = Double.parseDouble(strLat);
            lon2 = Double.parseDouble(strLon);
            Element NElement = (Element) eElement2.getElementsByTagName("time").item(0);

            String ts = (NElement.getChildNodes()).item(0).getNodeValue();

            long time2 = GpxUtils.parseTimestamp(ts);
            Element PElement = (Element) eElement2.getElementsByTagName("pdop").item(0);
            // pdop is parsed as an integer and must be present on every track point; altitude
            // defaults to 0 when <ele> is missing.
            int pdop = Integer.parseInt((PElement.getChildNodes()).item(0).getNodeValue());
            NodeList eleNodes = eElement2.getElementsByTagName("ele");
            double alt = 0;
            if(eleNodes.getLength()>0) {
              Element eleElement = (Element) eleNodes.item(0);
              alt = Double.parseDouble(eleElement.getChildNodes().item(0).getNodeValue());
            }

            // Only the first segment fills the header views and starts the clock at its first
            // point's time.
            if(j==0)
            {
              // Fill in the header info from the first track point
              prev_time = GpxUtils.parseTimestamp(ts);
              SimpleDateFormat timeFormatter = new SimpleDateFormat("yyMMdd HH:mm");

              String s = timeFormatter.format(new Date(prev_time));
              String extraInfo = "";

              // A file whose name, without its extension, ends in "ABORTED" is marked as aborted;
              // the total score then shows "--".
              if (GpxUtils.stripExtension(resultFile).endsWith("ABORTED")) {
                extraInfo += getString(R.string.race_aborted) + "! ";
                aborted=true;
              }

              mapView.setText(getString(R.string.map) + ": " + mapName);
              // The map name is set but the view is hidden.
              mapView.setVisibility(View.GONE);
              runnerView.setText(userName);
              dateTimeView.setText(s);


              if (usedSupport)
                extraInfo += getString(R.string.used_support);

              extraInfoView.setText(extraInfo);


              String extraInfo2 = "";
              if (punchesOnly)
                extraInfo2 += getString(R.string.punches_only);

              shareInfoView.setText(extraInfo2);
              // The whole misc info row is hidden when there is neither an aborted/support note
              // nor a punches-only note.
              if (extraInfo2.equals("") && extraInfo.equals("")) {
                LinearLayout miscInfoRow = findViewById(R.id.miscInfoRow);
                miscInfoRow.setVisibility(View.GONE);
              }

              // The title is track name, runner and formatted start, and is passed on to the map
              // and profile activities.
              resultTitle = trackName + " - " + userName + " " + s;
              this.setTitle(trackName);
            }

            // Store track point data
            ResultTrackPoint tp = new ResultTrackPoint(this, time2, lat2, lon2, pdop, alt);
            rowList.addRow(tp);
          }

          // Now next points with a real time point
          for (int k = 1; k < nodesLength; k++)
          {
            tempNode = tempnodes.item(k);
            if (tempNode.getNodeType() == Node.ELEMENT_NODE)
            {
              Element eElement2 = (Element) tempNode;
              String strLat = eElement2.getAttribute("lat");
              String strLon = eElement2.getAttribute("lon");

              double d;   // distance in meter between track points
              double lat4 = Double.parseDouble(strLat);
              double lon4 = Double.parseDouble(strLon);
              float[] results = new float[2];
              Location.distanceBetween(lat2, lon2, lat4, lon4, results);
              d=results[0];
              act_leg_dist += d;

              // The previous position is moved before the track point is built, so tp holds this
              // point's own coordinates.
              lat2 = lat4;    // set previous here in for-loop
              lon2 = lon4;

              Element NElement = (Element) eElement2.getElementsByTagName("time").item(0);
              String ts = (NElement.getChildNodes()).item(0).getNodeValue();
              long time2 = GpxUtils.parseTimestamp(ts);

              Element PElement = (Element) eElement2.getElementsByTagName("pdop").item(0);
              int pdop = Integer.parseInt((PElement.getChildNodes()).item(0).getNodeValue());
              NodeList eleNodes = eElement2.getElementsByTagName("ele");
              double alt=0;
              if(eleNodes.getLength()>0) {
                Element eleElement = (Element) eleNodes.item(0);
                alt=Double.parseDouble(eleElement.getChildNodes().item(0).getNodeValue());
              }

              ResultTrackPoint tp = new ResultTrackPoint(this, time2, lat2, lon2, pdop, alt);
              rowList.addRow(tp);

              // The last point of the segment ends the leg: the leg time is measured from
              // prev_time, which then moves to this point for the next leg. A segment with one
              // point keeps time 0 and leaves prev_time where it was.
              if (k + 1 == nodesLength)
              {
                time = time2 - prev_time;
                prev_time = time2;
              }
            }
          }
        }

        // Totals add planned distance (control to control) and actual distance (along the track)
        // separately, so the total row can compare them.
        tot_time += time;
        tot_dist += legdist;
        act_tot_dist += act_leg_dist;

        // Calc leg score
        int legscore = score;
        String originalScoreStr = "";

        if(rowList.dirty) {
          if(manualPenalty>0) {
            if(!type.equals("FinishPoint")) {
              originalScoreStr = "  (" + Integer.toString(score) + "-" + Integer.toString(manualPenalty) + ")";
              legscore = score - manualPenalty;
            }
          }
        }

        // The finish row adds its legscore as well, although its score cell stays empty.
        totalScore += legscore;


         // ===============================================================
         // Fill score table
         // ===============================================================
        map = new HashMap();

        // The finish row is labelled with the localized finish string instead of the control name.
        if(type.equals("FinishPoint")) {
          map.put("chp", getString(R.string.finish) + manualSuffix);
        }
        else {
          map.put("chp", name + manualSuffix);
        }

        map.put("time", formatDuration(time));                   // leg time
        map.put("total", formatDuration(tot_time));              // total time
        // The planned distance is cut to whole meters.
        map.put("dist", Integer.toString((int) legdist));        // leg distance

        if(!punchesOnly) {
          map.put("actdist", Integer.toString((int) act_leg_dist));       // actual leg dist

          // The actual length is taken as a percent of the planned length; 1250 m against 1000 m
          // gives 125, shown as "+25%", and shorter tracks show "+0%".
          double distperc = 100 * act_leg_dist / legdist;
          map.put("extradist", "+" + Integer.toString(Math.max(0, (int) distperc - 100)) + "%");

          // Pace per km, capped at 999 minutes
          long tempo = (long) (time * 1000 / act_leg_dist);
          map.put("tempo", formatDuration(Math.min(59940000L, tempo)) + "  ");
        }
        else {
          String pad = "-";
          map.put("actdist", pad);       // act tot dist
          map.put("extradist", pad);
          map.put("tempo", pad + "  ");
        }

        // The finish row shows no score and no score breakdown.
        if (type.equals("FinishPoint")) {
          map.put("score", "");
          map.put("scorecalc", "");
        }
        else {
          map.put("score", Integer.toString(legscore));
          map.put("scorecalc", originalScoreStr);
        }

        rows.add(map);

        // legs is filled in step with the leg rows, one entry per element segment.
        legs.add(rowList);

      }

      //--------------------------------------------------------------------------
      // Loop through legs ended.
      //--------------------------------------------------------------------------

      // Add the control points not reached by any leg
      while (kk < cpNodes.getLength())
      {
        nNode = cpNodes.item(kk);
        if (nNode.getNodeType() == Node.ELEMENT_NODE)
        {
          Element eElement = (Element) nNode;
          String strLat = eElement.getAttribute("lat");
          String strLon = eElement.getAttribute("lon");
          double lat = Double.parseDouble(strLat);
          double lon = Double.parseDouble(strLon);

          Element tNElement = (Element) eElement.getElementsByTagName("name").item(0);
          String name = (tNElement.getChildNodes()).item(0).getNodeValue();
          Element tTElement = (Element) eElement.getElementsByTagName("type").item(0);
          String type = (tTElement.getChildNodes()).item(0).getNodeValue();

          int value = 0;
          NodeList valueNodes = eElement.getElementsByTagName("value");
          if (valueNodes.getLength() > 0)
            value = Integer.parseInt(valueNodes.item(0).getChildNodes().item(0).getNodeValue());

          Waypoint cp = new Waypoint(name, type, lat, lon);
          cp.value = value;
          controlPoints.add(cp);
          kk++;
        }
      }

      if (raceType == 2) { // Rogain
        // The penalty applies only when the total is strictly over the limit; every started minute
        // over the limit counts. With a limit of 60 and 3661000 ms, 3661 s is more than 3600 s, so
        // penaltyMinutes = 61 - 60 + 1 = 2.
        if ((tot_time / 1000) > raceTimeLimit * 60) {
          // Add time penalty row
          int penaltyMinutes = (int)(tot_time/(60*1000)) - raceTimeLimit + 1;
          int penalty = penaltyTimeLimit * penaltyMinutes;
          // The penalty comes off the running score and is also shown as its own row with a
          // negative score and a "minutes*rate" breakdown.
          totalScore -= penalty;

          map = new HashMap();
          map.put("chp", getString(R.string.time_penalty));
          map.put("time", "");    // leg time
          map.put("total", "");         // total time
          map.put("dist", "");          // leg distance
          map.put("actdist", "");       // act tot dist
          map.put("extradist", "");     // extra dist
          map.put("tempo", "");
          map.put("score", Integer.toString(-penalty));
          map.put("scorecalc", "  (" + Integer.toString(penaltyMinutes) + "*" + Integer.toString(penaltyTimeLimit) + ")");

          rows.add(map);
        }
      }

      // ===============================================================
      // Table total line
      // ===============================================================
      map = new HashMap();
      // The total row uses the same formulas as the leg rows, but applied to the summed times and
      // distances.
      map.put("chp", "TOTAL");
      map.put("time", "");
      map.put("total", formatDuration(tot_time));
      map.put("dist", Integer.toString((int) tot_dist));

      if(punchesOnly) {
        map.put("actdist", "-");
        map.put("extradist", "-");
        map.put("tempo", "-  ");
      }
      else {
        map.put("actdist", Integer.toString((int) act_tot_dist));
        int distperc1 = (int) (100 * act_tot_dist / tot_dist) - 100;
        map.put("extradist", "+" + Integer.toString(Math.max(0, distperc1)) + "%"); // extra dist
        // The total pace uses the same milliseconds-per-km formula and 999-minute cap as the leg
        // rows.
        long tempo1 = (long) (tot_time * 1000 / act_tot_dist);
        map.put("tempo", formatDuration(Math.min(59940000L, tempo1)) + "  ");
      }

      // An aborted result shows "--" instead of the computed score.
      map.put("score", aborted ? "--" : Integer.toString(totalScore));
      map.put("scorecalc", "");
      rows.add(map);

      // Save total time
      totalTime = tot_time;

    }
    catch (Exception e){
      // Any parse or number error ends loading; rows added before the failure stay in the list.
      e.getMessage();
      Toast.makeText(getApplicationContext(), "Failed to load " + fileName, Toast.LENGTH_LONG).show();
      return false;
    }
    return true;
  }

  //==============================================================
  // Export the track of the result into a kml file.
  // Control points are displayed, too.
  //==============================================================
  private void exportKml() throws IOException
  {
    // Nothing is written and no exception is thrown when the storage root is not writable.
    File root = Environment.getExternalStorageDirectory();
    if (root.canWrite())
    {
      File dirFile = new File(root + "/gpsorienteering/result");
      // The export always writes the same file name, replacing any earlier export.
      File file = new File(dirFile, "my_track.kml");
      XmlWriter kmlWriter = new XmlWriter(file);
      kmlWriter.startElementWithAttr("kml", "xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"");
      kmlWriter.startElement("Document");
      // The line style is defined once and used by the track placemark through the "#blueLine"
      // style URL.
      kmlWriter.startElementWithAttr("Style", "id=\"blueLine\"");
      kmlWriter.startElement("LineStyle");
      kmlWriter.writeElement("color", "ffff8000");
      kmlWriter.writeElement("width", "6");
      kmlWriter.endElement();
      kmlWriter.endElement();

      // The balloon text is written as CDATA, and $[name] is the KML entity that is replaced by
      // each placemark's name.
      kmlWriter.startElementWithAttr("Style", "id=\"controlPoint\"");
      kmlWriter.startElement("BalloonStyle");
      kmlWriter.writeElement("bgColor", "ffb400f0");
      kmlWriter.startElement("text");
      kmlWriter.writeText("<![CDATA[");
      kmlWriter.writeText("<b><font color=\"#CC0000\" size=\"+3\">$[name]</font></b>");
      kmlWriter.writeText("<br/><br/>");
      kmlWriter.writeText("]]>");
      kmlWriter.endElement();
      kmlWriter.endElement();
      kmlWriter.endElement();

      // One point placemark per stored control, in list order.
      for (Waypoint cp : controlPoints)
      {
        kmlWriter.startElement("Placemark");
        kmlWriter.writeElement("name", cp.name);
        kmlWriter.writeElement("styleUrl", "#controlPoint");
        kmlWriter.startElement("Point");
        // KML coordinates are written longitude first, then latitude.
        kmlWriter.writeElement("coordinates", cp.longitude + "," + cp.latitude);
        kmlWriter.endElement();
        kmlWriter.endElement();
      }

      // All legs' track points are written in one LineString, so the track shows as a single line
      // in leg order.
      kmlWriter.startElement("Placemark");
      kmlWriter.writeElement("styleUrl", "#blueLine");
      kmlWriter.startElementWithAttr("LineString", "id=\"my_track\"");
      kmlWriter.writeElement("altitudeMode", "clampToGround");
      kmlWriter.writeElement("extrude", "0");
      kmlWriter.writeElement("tessellate", "1");
      kmlWriter.startElement("coordinates");

      for(Iterator<ResultRowList> rowIter = legs.iterator(); rowIter.hasNext();)
      {
        ResultRowList rowList = rowIter.next();
        // The raw rows vector of each ResultRowList is cast to track points, as filled in
        // loadResult.
        for (ResultTrackPoint tpt : (Vector<ResultTrackPoint>) rowList.rows)
        {
          kmlWriter.writeText(tpt.lon + "," + tpt.lat);
        }
      }

      // Closes coordinates, LineString, Placemark, Document and kml in that order before closing
      // the file.
      kmlWriter.endElement();
      kmlWriter.endElement();
      kmlWriter.endElement();
      kmlWriter.endElement();
      kmlWriter.endElement();
      kmlWriter.close();
    }
  }


  //==============================================================
  //        Default Android functions follows
  //
  // onCreate, onCreateOptionsMenu, onOptionsItemSelected and
  // for child activities called from here, onActivityResult.
  //==============================================================

  @Override
  protected void onActivityResult(int requestCode,
                                  int resultCode,
                                  Intent data)
  {
    // Results from the map and profile activities are passed to the superclass without being
    // handled here.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    // getExtras is used without a null check, so the activity must be started with a "resultfile"
    // extra.
    resultFile = extras.getString("resultfile");


    // The layout and the header views must be bound before loadResult, because loadResult writes
    // to them.
    setContentView(R.layout.race_result);
    resultList = (ListView) findViewById(R.id.raceresultlist);

    ActionBar ab=getSupportActionBar();
    ab.setDisplayShowHomeEnabled(true);
    ab.setDisplayUseLogoEnabled(true);
    ab.setDisplayShowTitleEnabled(true);

    runnerView = findViewById(R.id.runner);
    dateTimeView = findViewById(R.id.datetime);
    shareInfoView = findViewById(R.id.shareInfo);
    mapView = findViewById(R.id.map);
    extraInfoView = findViewById(R.id.extraInfo);

    // The return value is not checked; after a failure the table shows whatever rows were built.
    loadResult(resultFile);


    // More than five legs opens a dialog that cannot be cancelled, with its button handled by
    // ResultTableCloseClickListener.
    if(legs.size() > 5)
    {
      AlertDialog.Builder infoBox = new AlertDialog.Builder(ResultTableActivity.this);
      infoBox.setTitle("Demo Version").setMessage(this.getString(R.string.disabled_full_result));
      infoBox.setNeutralButton("OK", new ResultTableCloseClickListener(ResultTableActivity.this));
      infoBox.setCancelable(false);
      infoBox.show();
    }


    SimpleAdapter mSchedule;
    // Rogain results bind the score and score breakdown columns; other race types bind the extra
    // distance and pace columns. Both layouts read the same row maps.
    if(raceType==2)
    {
      mSchedule = new SimpleAdapter(this, rows, R.layout.result_rogain_row,
          new String[]{"chp", "time", "total", "actdist", "score", "scorecalc"},
          new int[]{R.id.CHECKPOINT, R.id.LEG_TIME, R.id.TOT_TIME, R.id.ACTUAL_DIST, R.id.SCORE, R.id.SCORECALC});
    }
    else
    {
      mSchedule = new SimpleAdapter(this, rows, R.layout.result_row,
          new String[]{"chp", "time", "total", "actdist", "extradist", "tempo"},
          new int[]{R.id.CHECKPOINT, R.id.LEG_TIME, R.id.TOT_TIME, R.id.ACTUAL_DIST, R.id.EXTRA_DIST_PERC, R.id.TEMPO});
    }
    resultList.setAdapter(mSchedule);
  }

  /**
   * Menu item ids, which are also the switch cases in onOptionsItemSelected.
   */
  private static final int SHOW_ON_MAP = 1;
  private static final int SHOW_PROFILE = 2;
  private static final int SHARE_TEXT = 3;
  private static final int GOOGLE_EARTH = 5;
  private static final int STRAVA_UPLOAD = 6;

  // ==============================================================
  // Add menu entries.
  // ==============================================================

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    menu.add(0, SHOW_ON_MAP, 0, R.string.show_on_map);
    menu.add(0, SHOW_PROFILE, 0, R.string.show_profile);
    // The share item is the only one placed in group 1.
    menu.add(1, SHARE_TEXT, 0, R.string.shareText);
    menu.add(0, GOOGLE_EARTH, 0, R.string.show_google_earth);
    menu.add(0, STRAVA_UPLOAD, 0, R.string.strava_upload);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Returning true always keeps the menu shown.
    if (menu != null)
      super.onPrepareOptionsMenu(menu);

    return true;
  }

  // ==============================================================
  // Handle menu button clicks.
  // ==============================================================

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case SHOW_ON_MAP:
        // The "matrixvalid" preference is cleared with commit, which writes it at once, before the
        // map activity is started.
        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor  editor=settings.edit();
        editor.putBoolean("matrixvalid", false);
        editor.commit();

        Intent intent=new Intent(ResultTableActivity.this, ResultMapActivity.class);
        Bundle bundle=new Bundle();
        bundle.putString("resultfile", resultFile);
        bundle.putString("resulttitle", resultTitle);
        intent.putExtras(bundle);
        // Request codes 9 and 11 are not told apart, because onActivityResult only calls the
        // superclass.
        startActivityForResult(intent, 9);
        return true;
      case SHOW_PROFILE:
        SharedPreferences settings2=PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor  editor2=settings2.edit();
        editor2.putBoolean("matrixvalid", false);
        editor2.commit();

        // Same preference reset as for the map, but the profile also gets the total time computed
        // by loadResult.
        intent=new Intent(ResultTableActivity.this, ResultProfileActivity.class);
        bundle=new Bundle();
        bundle.putString("resultfile", resultFile);
        bundle.putLong("totaltime", totalTime);
        bundle.putString("resulttitle", resultTitle);
        intent.putExtras(bundle);
        startActivityForResult(intent, 11);
        return true;
      case SHARE_TEXT:
        // Sharing is not done; a dialog titled "Demo Version" is shown instead.
        AlertDialog.Builder infoBox = new AlertDialog.Builder(ResultTableActivity.this);
        infoBox.setTitle("Demo Version").setMessage(this.getString(R.string.disabled_share));
        infoBox.setNeutralButton("OK", null);
        infoBox.show();
        return true;

      case GOOGLE_EARTH:
        try
        {
          // A failed write shows a toast and skips opening the viewer.
          exportKml();
        }
        catch (IOException e)
        {
          Toast.makeText(getApplicationContext(), getString(R.string.msg_save_failed), Toast.LENGTH_SHORT).show();
          return true;
        }
        File root = Environment.getExternalStorageDirectory();
        File dirFile =new File(root + "/gpsorienteering/result");
        File file =new File(dirFile, "my_track.kml");

        // The authority must match a FileProvider declared for the app, here the package name plus
        // ".provider"; the content URI lets another app read the file.
        Uri kmlUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider",  file);

        Intent google_earth = new Intent(Intent.ACTION_VIEW);
        google_earth.setDataAndType(kmlUri, "application/vnd.google-earth.kml+xml");
        // The read grant lets the receiving viewer open the content URI.
        google_earth.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Checking for a matching activity first avoids starting an intent that no installed app
        // handles; in that case a toast is shown instead.
        List<ResolveInfo> list = getApplicationContext().getPackageManager().
            queryIntentActivities(google_earth, PackageManager.GET_RESOLVED_FILTER);
        if (list.size() > 0)
        {
          startActivity(google_earth);
        }
        else
        {
          Toast.makeText(getApplicationContext(), getString(R.string.google_earth_failed), Toast.LENGTH_SHORT).show();
        }
        return true;

      case STRAVA_UPLOAD:
        // Upload is not done; a dialog titled "Demo Version" is shown instead.
        AlertDialog.Builder infoBox2 = new AlertDialog.Builder(ResultTableActivity.this);
        infoBox2.setTitle("Demo Version").setMessage(this.getString(R.string.disabled_strava));
        infoBox2.setNeutralButton("OK", null);
        infoBox2.show();
        return true;


    }
    // Ids not handled above, such as the home button, go to the superclass.
    return super.onOptionsItemSelected(item);
  }

}

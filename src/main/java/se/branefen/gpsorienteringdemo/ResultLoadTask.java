package se.branefen.gpsorienteringdemo;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class ResultLoadTask extends AsyncTask {
	final ResultCache host;
	private ProgressDialog progressdialog = null;

	private ResultLoadTask(ResultCache paramResultCache) {
		host = paramResultCache;
	}

	ResultLoadTask(ResultCache paramResultCache, byte paramByte) {
		this(paramResultCache);
	}

	private RaceResult parseResultFile(String paramString) {
		double d = 0.0D;
		String username = "???";
		String coursename = "";
		String resultid = "";
		String trackname = "";
		String mapname = "";
		int personnel = 0;
		int count = 0;
		boolean hasresult = false;
		boolean manual = false;
		int type = 0;
		long timedelta = 9999999999L;
		try {
			File file1 = Environment.getExternalStorageDirectory();
			File localFile2 = new File(file1 + "/gpsorienteering/result");
			File localFile1 = new File(localFile2, paramString);
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(localFile1);
			document.getDocumentElement().normalize();
			Node localNode1 = document.getElementsByTagName("metadata").item(0);
			if (localNode1.getNodeType() == Node.ELEMENT_NODE) {
				NodeList localNodeList1 = ((Element) localNode1).getElementsByTagName("extensions");
				if (localNodeList1.getLength() > 0) {
					Node localNode3 = localNodeList1.item(0);
					if (localNode3.getNodeType() == Node.ELEMENT_NODE) {
						Element localNode = (Element) localNode3;
						NodeList localNodeList3 = localNode.getElementsByTagName("map");
						if (localNodeList3.getLength() > 0) {
							NodeList localNodeList6 = ((Element) localNodeList3.item(0)).getChildNodes();
							if (localNodeList6.getLength() > 0) {
								mapname = localNodeList6.item(0).getNodeValue();
							}
						}
						NodeList localNodeList4 = localNode.getElementsByTagName("resultid");
						if (localNodeList4.getLength() > 0) {
							NodeList localNodeList7 = ((Element) localNodeList4.item(0)).getChildNodes();
							if (localNodeList7.getLength() > 0) {
								resultid = localNodeList7.item(0).getNodeValue();
							}
						}
						NodeList localNodeList5 = localNode.getElementsByTagName("courseid");
						if (localNodeList5.getLength() > 0) {
							NodeList localNodeList8 = ((Element) localNodeList5.item(0)).getChildNodes();
							if (localNodeList8.getLength() > 0) {
								coursename = localNodeList8.item(0).getNodeValue();
							}
						}
						NodeList localNodeList2 = document.getElementsByTagName("racetype");
						if (localNodeList2.getLength() > 0) {
							NodeList localNodeList5_2 = localNodeList2.item(0).getChildNodes();
							if (localNodeList5_2.getLength() > 0) {
								type = Integer.parseInt(localNodeList5_2.item(0).getNodeValue().trim());
							}
						}
						// Time-limited races carry their own limit and penalties
						if (type == 2) {
							localNodeList2 = document.getElementsByTagName("racetimelimit");
							if (localNodeList2.getLength() > 0) {
								NodeList localNodeList5_3 = localNodeList2.item(0).getChildNodes();
								if (localNodeList5_3.getLength() > 0) {
									host.defaultCourseLength = Integer.parseInt(localNodeList5_3.item(0).getNodeValue().trim());
								}
							}
							localNodeList2 = document.getElementsByTagName("racepenalty_timelimit");
							if (localNodeList2.getLength() > 0) {
								NodeList localNodeList5_3 = localNodeList2.item(0).getChildNodes();
								if (localNodeList5_3.getLength() > 0) {
									host.defaultCheckpointCount = Integer.parseInt(localNodeList5_3.item(0).getNodeValue().trim());
								}
							}
							localNodeList2 = document.getElementsByTagName("racepenalty_manual");
							if (localNodeList2.getLength() > 0) {
								NodeList localNodeList5_3 = localNodeList2.item(0).getChildNodes();
								if (localNodeList5_3.getLength() > 0) {
									host.defaultRaceType = Integer.parseInt(localNodeList5_3.item(0).getNodeValue().trim());
								}
							}
						}
					}
				}
			}

			NodeList localNodeList2 = document.getElementsByTagName("orienteering_support");
			if (localNodeList2.getLength() > 0) {
				NodeList localNodeList9 = ((Element) localNodeList2.item(0)).getChildNodes();
				if (localNodeList9.getLength() > 0 && localNodeList9.item(0).getNodeValue().equals("true")) {
					hasresult = true;
				} else {
					hasresult = false;
				}
			} else {
				hasresult = false;
			}

			Node localNode3 = document.getElementsByTagName("trk").item(0);
			NodeList localNodeList6 = ((Element) localNode3).getElementsByTagName("trkseg");
			int m = localNodeList6.getLength();
			document.getElementsByTagName("rte").item(0);
			NodeList localNodeList3 = document.getElementsByTagName("rtept");
			count = localNodeList3.getLength();
			d = 0.0D;
			double d5 = 0.0D;
			double d6 = 0.0D;
			personnel = 0;
			// Sum the distance along the route points and the values of the visited controls
			for (int i1 = 0; i1 < count; ++i1) {
				Node localNode16 = localNodeList3.item(i1);
				if (localNode16.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) localNode16;
					String str23 = element.getAttribute("lat");
					String str25 = element.getAttribute("lon");
					double d24 = Double.parseDouble(str23);
					double d25 = Double.parseDouble(str25);
					if (i1 > 0) {
						float[] arrayOfFloat = new float[2];
						Location.distanceBetween(d5, d6, d24, d25, arrayOfFloat);
						d = d + arrayOfFloat[0];
					}
					if (i1 < m) {
						NodeList localNode21 = element.getElementsByTagName("value");
						if (localNode21.getLength() > 0) {
							String str36 = localNode21.item(0).getChildNodes().item(0).getNodeValue();
							personnel = personnel + Integer.parseInt(str36);
						}
					}
					d5 = d24;
					d6 = d25;
				}
			}

			if (localNode3.getNodeType() == Node.ELEMENT_NODE) {
				Element trk = (Element) localNode3;
				trackname = ((Element) trk.getElementsByTagName("name").item(0)).getChildNodes().item(0)
						.getNodeValue().trim();
				NodeList extensions = trk.getElementsByTagName("extensions");
				if (extensions.getLength() > 0) {
					Node localNode58 = extensions.item(0);
					if (localNode58.getNodeType() == Node.ELEMENT_NODE) {
						NodeList localNode59 = ((Element) localNode58).getElementsByTagName("username");
						if (localNode59.getLength() > 0) {
							username = ((Element) localNode59.item(0)).getChildNodes().item(0).getNodeValue();
						}
					}
				}
			}

			if (GpxUtils.stripExtension(paramString).endsWith("ABORTED")) {
				timedelta = 9999999999L;
				manual = false;
			} else {
				// Start time is the first track point of the first segment that has one
				long starttime = 0L;
				for (int i42 = 0; starttime == 0L && i42 < localNodeList6.getLength(); i42++) {
					Node node4 = localNodeList6.item(i42);
					if (node4.getNodeType() == Node.ELEMENT_NODE) {
						NodeList localNodeList34 = ((Element) node4).getElementsByTagName("trkpt");
						if (localNodeList34.getLength() > 0) {
							Node localNode70 = localNodeList34.item(0);
							if (localNode70.getNodeType() == Node.ELEMENT_NODE) {
								starttime = GpxUtils.parseTimestamp(((Element) ((Element) localNode70)
										.getElementsByTagName("time").item(0)).getChildNodes().item(0).getNodeValue());
							}
						}
					}
				}
				long endtime = 0L;
				for (int punch = 0; punch < localNodeList6.getLength(); punch++) {
					Node localNode45 = localNodeList6.item(punch);
					if (localNode45.getNodeType() == Node.ELEMENT_NODE) {
						Element localNode48 = (Element) localNode45;
						NodeList manualPunch = localNode48.getElementsByTagName("manual_punch");
						if (manualPunch.getLength() > 0 && ((Element) manualPunch.item(0)).getChildNodes().item(0)
								.getNodeValue().equals("true")) {
							if (punch < localNodeList6.getLength() - 1 || type == 0 || type == 1) {
								manual = true;
							}
							if (type == 2 && punch < localNodeList6.getLength() - 1) {
								personnel -= host.defaultRaceType;
							}
						}
						// End time is the last track point of the last segment that has one
						NodeList localNode49 = localNode48.getElementsByTagName("trkpt");
						int d30 = localNode49.getLength();
						if (d30 > 0) {
							Node localNode50 = localNode49.item(d30 - 1);
							if (localNode50.getNodeType() == Node.ELEMENT_NODE) {
								endtime = GpxUtils.parseTimestamp(((Element) ((Element) localNode50)
										.getElementsByTagName("time").item(0)).getChildNodes().item(0).getNodeValue());
							}
						}
					}
				}
				timedelta = endtime - starttime;
				// Penalty for every started minute over the time limit
				if (type == 2 && timedelta / 1000L > host.defaultCourseLength * 60) {
					personnel -= ((int) (timedelta / 60000L) - host.defaultCourseLength + 1)
							* host.defaultCheckpointCount;
				}
			}
		} catch (Exception e) {
			username = "Bad file: " + username;
			timedelta = 9999999999L;
			personnel = 0;
		}
		RaceResult result = new RaceResult(username, personnel, timedelta, paramString, resultid,
				trackname, coursename, type, (int) d, count, mapname, manual, hasresult);
		return result;
	}

	@Override
	protected final Object doInBackground(Object[] paramArrayOfObject) {
		int j = 0;
		for (String paramString : (Vector<String>) host.newFiles) {
			RaceResult r = parseResultFile(paramString);
			progressdialog.setProgress(j * 100 / host.newFiles.size());
			host.results.add(r);
			j += 1;
		}
		host.saveCache();
		host.rebuildCourseNames();
		return "";
	}

	@Override
	protected final void onPostExecute(Object paramObject) {
		progressdialog.dismiss();
		Vector v2 = (Vector) ResultCache.listeners.clone();
		ResultCache.listeners.clear();
		for (LoadCallback localLoadCallback : (Vector<LoadCallback>) v2) {
			localLoadCallback.onLoaded();
		}
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		progressdialog = new ProgressDialog(host.context);
		progressdialog.setProgressStyle(1);
		progressdialog.setMessage(host.context.getString(R.string.updating_list));
		progressdialog.show();
	}
}

/*
 * Parses each new GPX result file listed in a ResultCache into a RaceResult summary off the UI
 * thread while a horizontal progress dialog is shown. doInBackground runs parseResultFile on every
 * name in host.newFiles and appends the results to host.results. It then saves the cache and
 * rebuilds the course names. onPostExecute dismisses the dialog and calls onLoaded once on each
 * callback registered in the static ResultCache.listeners. Time-limit settings read from a file
 * are written into the host's raceTimeLimit, timeLimitPenalty and manualPunchPenalty fields, so a
 * later time-limited file without those tags reuses the earlier values.
 */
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
	private ProgressDialog progressDialog = null;

	ResultLoadTask(ResultCache resultCache) {
		host = resultCache;
	}

	/**
	 * Builds one RaceResult from a file in the result directory. Any exception is caught and
	 * turned into a placeholder result instead of propagating, so one unreadable file does not
	 * stop the batch.
	 */
	private RaceResult parseResultFile(String fileName) {
		double courseLength = 0.0D;
		String username = "???";
		String courseId = "";
		String resultId = "";
		String courseName = "";
		String mapName = "";
		int score = 0;
		int checkpointCount = 0;
		boolean usedSupport = false;
		boolean manualPunch = false;
		int raceType = 0;
		// 9999999999 is the no-valid-time value used for aborted and unreadable files.
		long raceTime = 9999999999L;
		try {
			File root = Environment.getExternalStorageDirectory();
			File resultDir = new File(root + "/gpsorienteering/result");
			File resultFile = new File(resultDir, fileName);
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(resultFile);
			document.getDocumentElement().normalize();
			// Only the first metadata element is read; if there is none, item(0) is null, and the
			// resulting exception makes this a bad-file result.
			Node metadata = document.getElementsByTagName("metadata").item(0);
			if (metadata.getNodeType() == Node.ELEMENT_NODE) {
				NodeList extensionsList = ((Element) metadata).getElementsByTagName("extensions");
				if (extensionsList.getLength() > 0) {
					Node extensionsNode = extensionsList.item(0);
					if (extensionsNode.getNodeType() == Node.ELEMENT_NODE) {
						Element extensionsElement = (Element) extensionsNode;
						NodeList maps = extensionsElement.getElementsByTagName("map");
						if (maps.getLength() > 0) {
							// Text values are taken from the element's first child node, and an
							// element with no children leaves the default.
							NodeList mapText = ((Element) maps.item(0)).getChildNodes();
							if (mapText.getLength() > 0) {
								mapName = mapText.item(0).getNodeValue();
							}
						}
						NodeList resultIds = extensionsElement.getElementsByTagName("resultid");
						if (resultIds.getLength() > 0) {
							NodeList resultIdText = ((Element) resultIds.item(0)).getChildNodes();
							if (resultIdText.getLength() > 0) {
								resultId = resultIdText.item(0).getNodeValue();
							}
						}
						NodeList courseIds = extensionsElement.getElementsByTagName("courseid");
						if (courseIds.getLength() > 0) {
							NodeList courseIdText = ((Element) courseIds.item(0)).getChildNodes();
							if (courseIdText.getLength() > 0) {
								courseId = courseIdText.item(0).getNodeValue();
							}
						}
						// racetype is searched in the whole document, not only inside extensions,
						// but this lookup runs only when metadata has an extensions element.
						NodeList nodeList = document.getElementsByTagName("racetype");
						if (nodeList.getLength() > 0) {
							NodeList raceTypeText = nodeList.item(0).getChildNodes();
							if (raceTypeText.getLength() > 0) {
								raceType = Integer.parseInt(raceTypeText.item(0).getNodeValue().trim());
							}
						}
						// Time-limited races carry their own limit and penalties
						if (raceType == 2) {
							nodeList = document.getElementsByTagName("racetimelimit");
							if (nodeList.getLength() > 0) {
								NodeList valueText = nodeList.item(0).getChildNodes();
								if (valueText.getLength() > 0) {
									host.raceTimeLimit = Integer.parseInt(valueText.item(0).getNodeValue().trim());
								}
							}
							nodeList = document.getElementsByTagName("racepenalty_timelimit");
							if (nodeList.getLength() > 0) {
								NodeList valueText = nodeList.item(0).getChildNodes();
								if (valueText.getLength() > 0) {
									host.timeLimitPenalty = Integer.parseInt(valueText.item(0).getNodeValue().trim());
								}
							}
							nodeList = document.getElementsByTagName("racepenalty_manual");
							if (nodeList.getLength() > 0) {
								NodeList valueText = nodeList.item(0).getChildNodes();
								if (valueText.getLength() > 0) {
									host.manualPunchPenalty = Integer.parseInt(valueText.item(0).getNodeValue().trim());
								}
							}
						}
					}
				}
			}

			NodeList nodeList = document.getElementsByTagName("orienteering_support");
			if (nodeList.getLength() > 0) {
				NodeList supportText = ((Element) nodeList.item(0)).getChildNodes();
				// Support counts only when the first child text is exactly "true"; anything else,
				// or a missing element, gives false.
				if (supportText.getLength() > 0 && supportText.item(0).getNodeValue().equals("true")) {
					usedSupport = true;
				} else {
					usedSupport = false;
				}
			} else {
				usedSupport = false;
			}

			// The first trk element is required; without it the cast call throws and the file
			// becomes a bad-file result.
			Node trackNode = document.getElementsByTagName("trk").item(0);
			NodeList segments = ((Element) trackNode).getElementsByTagName("trkseg");
			int segmentCount = segments.getLength();
			document.getElementsByTagName("rte").item(0);
			NodeList routePoints = document.getElementsByTagName("rtept");
			// checkpointCount is the number of rtept elements anywhere in the document.
			checkpointCount = routePoints.getLength();
			courseLength = 0.0D;
			double lastLat = 0.0D;
			double lastLon = 0.0D;
			score = 0;
			// Sum the distance along the route points and the values of the visited controls
			for (int point = 0; point < checkpointCount; ++point) {
				Node pointNode = routePoints.item(point);
				if (pointNode.getNodeType() == Node.ELEMENT_NODE) {
					Element pointElement = (Element) pointNode;
					String latText = pointElement.getAttribute("lat");
					String lonText = pointElement.getAttribute("lon");
					double lat = Double.parseDouble(latText);
					double lon = Double.parseDouble(lonText);
					// Each leg from the previous point is measured with Location.distanceBetween
					// in metres, so three points give two legs.
					if (point > 0) {
						float[] distance = new float[2];
						Location.distanceBetween(lastLat, lastLon, lat, lon, distance);
						courseLength = courseLength + distance[0];
					}
					// A control's value counts only if its index is below the number of track
					// segments; with 3 segments, only points 0, 1 and 2 can score.
					if (point < segmentCount) {
						NodeList values = pointElement.getElementsByTagName("value");
						if (values.getLength() > 0) {
							String valueString = values.item(0).getChildNodes().item(0).getNodeValue();
							score = score + Integer.parseInt(valueString);
						}
					}
					lastLat = lat;
					lastLon = lon;
				}
			}

			if (trackNode.getNodeType() == Node.ELEMENT_NODE) {
				Element trackElement = (Element) trackNode;
				courseName = ((Element) trackElement.getElementsByTagName("name").item(0)).getChildNodes().item(0)
						.getNodeValue().trim();
				NodeList trackExtensions = trackElement.getElementsByTagName("extensions");
				if (trackExtensions.getLength() > 0) {
					Node trackExtensionsNode = trackExtensions.item(0);
					if (trackExtensionsNode.getNodeType() == Node.ELEMENT_NODE) {
						NodeList usernames = ((Element) trackExtensionsNode).getElementsByTagName("username");
						if (usernames.getLength() > 0) {
							// username stays "???" unless the track's extensions carry one.
							username = ((Element) usernames.item(0)).getChildNodes().item(0).getNodeValue();
						}
					}
				}
			}

			// Names ending in ABORTED, after the extension is removed, get the no-time value and
			// no manual-punch flag, but they keep the score and length already computed.
			if (GpxUtils.stripExtension(fileName).endsWith("ABORTED")) {
				raceTime = 9999999999L;
				manualPunch = false;
			} else {
				// Start time is the first track point of the first segment that has one
				long startTime = 0L;
				// The loop stops as soon as startTime is non-zero, so a parsed time of exactly 0
				// would keep the search going.
				for (int segment = 0; startTime == 0L && segment < segments.getLength(); segment++) {
					Node segmentNode = segments.item(segment);
					if (segmentNode.getNodeType() == Node.ELEMENT_NODE) {
						NodeList trackPoints = ((Element) segmentNode).getElementsByTagName("trkpt");
						if (trackPoints.getLength() > 0) {
							Node firstPoint = trackPoints.item(0);
							if (firstPoint.getNodeType() == Node.ELEMENT_NODE) {
								startTime = GpxUtils.parseTimestamp(((Element) ((Element) firstPoint)
										.getElementsByTagName("time").item(0)).getChildNodes().item(0).getNodeValue());
							}
						}
					}
				}
				long endTime = 0L;
				for (int segment = 0; segment < segments.getLength(); segment++) {
					Node segmentNode = segments.item(segment);
					if (segmentNode.getNodeType() == Node.ELEMENT_NODE) {
						Element segmentElement = (Element) segmentNode;
						NodeList manualPunches = segmentElement.getElementsByTagName("manual_punch");
						if (manualPunches.getLength() > 0 && ((Element) manualPunches.item(0)).getChildNodes().item(0)
								.getNodeValue().equals("true")) {
							// A manual punch flags the result in any segment but the last; in the
							// last segment it flags the result only for race types 0 and 1.
							if (segment < segments.getLength() - 1 || raceType == 0 || raceType == 1) {
								manualPunch = true;
							}
							// In race type 2, each segment except the last that has a manual punch
							// costs manualPunchPenalty; for example, a penalty of 5 and two such
							// segments lower the score by 10.
							if (raceType == 2 && segment < segments.getLength() - 1) {
								score -= host.manualPunchPenalty;
							}
						}
						// End time is the last track point of the last segment that has one
						NodeList trackPoints = segmentElement.getElementsByTagName("trkpt");
						int pointCount = trackPoints.getLength();
						if (pointCount > 0) {
							Node lastPoint = trackPoints.item(pointCount - 1);
							if (lastPoint.getNodeType() == Node.ELEMENT_NODE) {
								endTime = GpxUtils.parseTimestamp(((Element) ((Element) lastPoint)
										.getElementsByTagName("time").item(0)).getChildNodes().item(0).getNodeValue());
							}
						}
					}
				}
				// The checks below treat raceTime as milliseconds.
				raceTime = endTime - startTime;
				// Penalty for every started minute over the time limit
				if (raceType == 2 && raceTime / 1000L > host.raceTimeLimit * 60) {
					// Example: a limit of 60 min, a penalty of 10 and a raceTime of 3630000 ms.
					// 3630 s is over 3600, the whole minutes are 60, so 60 - 60 + 1 = 1 minute is
					// charged and 10 points are deducted. Exactly 3600 s is not over the limit.
					score -= ((int) (raceTime / 60000L) - host.raceTimeLimit + 1)
							* host.timeLimitPenalty;
				}
			}
		} catch (Exception e) {
			// username keeps whatever was read before the failure, so the label shows either the
			// real name or "???".
			username = "Bad file: " + username;
			raceTime = 9999999999L;
			score = 0;
		}
		// courseLength is truncated to whole metres here.
		RaceResult result = new RaceResult(username, score, raceTime, fileName, resultId,
				courseName, courseId, raceType, (int) courseLength, checkpointCount, mapName, manualPunch, usedSupport);
		return result;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		int j = 0;
		for (String fileName : (Vector<String>) host.newFiles) {
			RaceResult r = parseResultFile(fileName);
			// Progress is set before the result is added, so it counts the files already done;
			// with 4 files it reads 0, 25, 50 and 75 and never reaches 100 in this loop.
			progressDialog.setProgress(j * 100 / host.newFiles.size());
			host.results.add(r);
			j += 1;
		}
		// The cache is saved and the course names are rebuilt only after every file is parsed,
		// still on the background thread.
		host.saveCache();
		host.rebuildCourseNames();
		return "";
	}

	@Override
	protected final void onPostExecute(Object result) {
		progressDialog.dismiss();
		// The listeners are copied and cleared before any callback runs, so a callback that
		// registers again is kept for the next load instead of being called now.
		Vector loadedListeners = (Vector) ResultCache.listeners.clone();
		ResultCache.listeners.clear();
		for (LoadCallback callback : (Vector<LoadCallback>) loadedListeners) {
			callback.onLoaded();
		}
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		// The dialog is built from host.context and shown before doInBackground starts, so it
		// exists when progress is first set.
		progressDialog = new ProgressDialog(host.context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(host.context.getString(R.string.updating_list));
		progressDialog.show();
	}
}

package se.branefen.gpsorienteringdemo;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for file caching of result data.
 * Can parse the results from file and provide suitable data on request.
 */
public final class ResultCache {
	private boolean cacheValid = true;
	Vector results = new Vector();
	private Vector courseNames = new Vector();
	Vector newFiles = new Vector();
	/** Context handed to the load task. */
	Context context = null;
	private ResultLoadTask loadTask = null;
	/** Listeners on the cache. */
	static Vector listeners = new Vector();
	
	int raceTimeLimit = 60;
	int timeLimitPenalty = 1;
	int manualPunchPenalty = 0;
	
    /**
    * ResultCache constructor. Loads the cache and starts a background load task
    * when result files are missing from the cache.
    *
    * @param appContext reference to the application context, handed to the load task
    * @param resultClient the callback registered as a listener on the cache
    */
	public ResultCache(Context appContext, LoadCallback resultClient) {
		loadCache();
		if (listeners.isEmpty()) {
			syncCacheWithFiles();
			if (!cacheValid) {
				// Start the background load task
				context = appContext;
				listeners.add(resultClient);
				loadTask = new ResultLoadTask(this);
				loadTask.execute("");
			}
		} else {
			listeners.add(resultClient);
		}
	}
	
	/**
	 * Load the result cache from the Xml file resultcache.xml.
	 * @return true if the file exists, parsed correctly and of current file version.
	 */
	private boolean loadCache() {
		results.clear();
		newFiles.clear();
		cacheValid = true;
		try {
            File root = Environment.getExternalStorageDirectory(); 
            File gpxFile = new File(root + "/gpsorienteering/result");
            File cacheFile = new File(gpxFile, "resultcache.xml");
            //Get the DOM Builder Factory
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            //Get the DOM Builder
            DocumentBuilder builder = factory.newDocumentBuilder();

            //Load and Parse the XML document
            //document contains the complete XML as a Tree.
            Document document = builder.parse(cacheFile);
            
            document.getDocumentElement().normalize();
            NodeList nodeList = document.getElementsByTagName("fileversion");
            
            boolean isOk = nodeList.getLength() > 0;
            if (isOk) {
            	isOk = ((Element)nodeList.item(0)).getChildNodes().item(0).getNodeValue().equals("2");
            }
            if (!isOk) {
            	// Outdated cache file version, remove it
            	cacheFile.delete();
            	return false;
            }
            
            // Load the results
            nodeList = document.getElementsByTagName("result");
            
			//Iterating through the list of result nodes.
			for(int i = 0; i < nodeList.getLength(); i++) {
			    Node resultNode = nodeList.item(i);
			    if(resultNode.getNodeType() == Node.ELEMENT_NODE) {
			        //We have a valid result node, needs to be mapped to corresponding object
			        Element resultElement = (Element) resultNode;
			        //Get the child nodes.
			        //Get the filename
			        Element gpxNameElement = (Element) resultElement.getElementsByTagName("filename").item(0);
			        String className = gpxNameElement.getChildNodes().item(0).getNodeValue();
			        // Get the time
			        Element timeNumberElement = (Element) resultElement.getElementsByTagName("time").item(0);
			        String timeString = timeNumberElement.getChildNodes().item(0).getNodeValue();
			        long millis = Long.parseLong(timeString);
			        
			        // Get the user name
			        Element userNameElement = (Element) resultElement.getElementsByTagName("username").item(0);
			        NodeList childNodes = userNameElement.getChildNodes();
			        String userName = "";
			        if (childNodes.getLength() > 0) {
				        userName = childNodes.item(0).getNodeValue();
			        }
			        
			        // Get the result ID
			        Element resultIdElement = (Element) resultElement.getElementsByTagName("resultid").item(0);
			        childNodes = resultIdElement.getChildNodes();
			        String resultId = "";
			        if (childNodes.getLength() > 0) {
				        resultId = childNodes.item(0).getNodeValue();
			        }
			        
			        // Get the course name
			        String courseName = "";
			        Element courseNameElement = (Element) resultElement.getElementsByTagName("coursename").item(0);
			        childNodes = courseNameElement.getChildNodes();
			        if (childNodes.getLength() > 0) {
				        courseName = childNodes.item(0).getNodeValue();
			        }
			        
			        // Get the course id
			        Element courseIdElement = (Element) resultElement.getElementsByTagName("courseid").item(0);
			        childNodes = courseIdElement.getChildNodes();
			        String courseId = "";
			        if (childNodes.getLength() > 0) {
				        courseId = childNodes.item(0).getNodeValue();
			        }
			        
			        // Get the course length
			        Element lengthElement = (Element) resultElement.getElementsByTagName("courselength").item(0);
			        childNodes = lengthElement.getChildNodes();
			        int courseLength = 0;
			        if (childNodes.getLength() > 0) {
				        courseLength = Integer.parseInt(childNodes.item(0).getNodeValue());
			        }
			        
			        // Get the number of checkpoints
			        Element checkPointElement = (Element) resultElement.getElementsByTagName("nbcheckpoints").item(0);
			        childNodes = checkPointElement.getChildNodes();
			        int checkpointCount = 0;
			        if (childNodes.getLength() > 0) {
				        checkpointCount = Integer.parseInt(childNodes.item(0).getNodeValue());
			        }

			        // Get the map name
			        Element mapNameElement = (Element) resultElement.getElementsByTagName("mapname").item(0);
			        childNodes = mapNameElement.getChildNodes();
			        String mapName = "";
			        if (childNodes.getLength() > 0) {
				        mapName = childNodes.item(0).getNodeValue();
			        }
			        
			        // Get the score
			        int score = 0;
			        String scoreStr = "0";
			        NodeList scoreNodes = resultElement.getElementsByTagName("score");
			        if (scoreNodes.getLength() > 0) {
				        Element scoreEl = (Element)scoreNodes.item(0);
				        Node scoreNode = scoreEl.getChildNodes().item(0);
				        scoreStr = scoreNode.getNodeValue();
			        }
			        score = Integer.parseInt(scoreStr);
			        
			        // Get the race type
			        int raceType = 0;
			        NodeList raceTypeNodes = resultElement.getElementsByTagName("racetype");
			        if (raceTypeNodes.getLength() > 0) {
				        Element raceTypeEl = (Element)raceTypeNodes.item(0);
				        Node raceTypeNode = raceTypeEl.getChildNodes().item(0);
				        String raceTypeStr = raceTypeNode.getNodeValue();
				        raceType = Integer.parseInt(raceTypeStr);
			        }
			        
			        // Get the manual punch flag
			        boolean manualPunch = false;
			        NodeList manualPunchNodes = resultElement.getElementsByTagName("manual_punch");
			        if (manualPunchNodes.getLength() > 0) {
				        Element manualPunchEl = (Element)manualPunchNodes.item(0);
				        Node manualPunchNode = manualPunchEl.getChildNodes().item(0);
				        String manualPunchStr = manualPunchNode.getNodeValue();
				        manualPunch = Boolean.parseBoolean(manualPunchStr);
			        }
			        
			        // Get the used support flag
			        boolean usedSupport = false;
			        NodeList usedSupportNodes = resultElement.getElementsByTagName("used_support");
			        if (usedSupportNodes.getLength() > 0) {
				        Element usedSupportEl = (Element)usedSupportNodes.item(0);
				        Node usedSupportNode = usedSupportEl.getChildNodes().item(0);
				        String usedSupportStr = usedSupportNode.getNodeValue();
				        usedSupport = Boolean.parseBoolean(usedSupportStr);
			        }
			        
			        RaceResult result = new RaceResult(userName, score, millis, className, 
			        		resultId, courseName, courseId, raceType, courseLength,
			        		checkpointCount, mapName, manualPunch, usedSupport);
			        results.add(result);
			    }
			}
			
			// Rebuild the course name array based on the result array
			rebuildCourseNames();
        } catch (Exception e) {
			return false;
        }
		return true;
	}

	/**
	 * Build a sorted list of available course names in the cache.
	 */
	final void rebuildCourseNames() {
		courseNames.clear();
		Iterator iterator = results.iterator();
		while (iterator.hasNext()) {
			RaceResult result = (RaceResult)iterator.next();
			String resultCourse = result.courseId;
			if (resultCourse.length() == 0) {
				resultCourse = "--------";
			}
			String courseName = result.courseName + " (" + resultCourse + ")";
			if (!courseNames.contains(courseName)) {
				courseNames.add(courseName);
			}
		}
		Collections.sort(courseNames);
	}

	/**
	 * Sync the cache files with the result files. Find any files that do not
	 *  exist in the cache and any cache entries without files.
	 */
	private void syncCacheWithFiles() {
	    File root = Environment.getExternalStorageDirectory(); 
	    File rootDir = new File(root + "/gpsorienteering/result");
	    String[] filesArray = rootDir.list(new GpxFilenameFilter("gpx"));
	    if (filesArray != null) {
	    	for (int i = 0; i < filesArray.length; i++) {
	    		String filename = filesArray[i];
	    		Iterator resIterator = results.iterator();
	    		boolean hasFoundFile = false;
	    		while (resIterator.hasNext()) {
	    			RaceResult result = (RaceResult)resIterator.next();
	    			if (result.fileName.equals(filename)) {
	    				hasFoundFile = true;
	    			}
	    		}
	    		
	    		if (!hasFoundFile) {
	    			cacheValid = false;
	    			newFiles.add(filename);
	    		}
	    	}
	    }
	    
	    boolean filesRemoved = false;
	    Iterator newIterator = results.iterator();
	    while (newIterator.hasNext()) {
	    	RaceResult result = (RaceResult) newIterator.next();
	    	boolean hasFoundResult = false;
	    	for (int j = 0; j < filesArray.length; j++) {
	    		String filename = filesArray[j];
	    		if (result.fileName.equals(filename)) {
	    			hasFoundResult = true;
	    		}
	    	}
	    	if (!hasFoundResult) {
	    		newIterator.remove();
	    		filesRemoved = true;
	    	}
	    }
	    
	    if (filesRemoved) {
	    	saveCache();
			rebuildCourseNames();
	    }
	}

    /** Get a vector of results matching the specified course name and course id.
     * 
     * @param courseName is the course name to match.
     * @param courseId is the course id to match.
     * @return a Vector of the matching RaceResult objects.
     */
    public final Vector findResults(String courseName, String courseId) {
        Vector resultList = new Vector();
        synchronized (results) {
            Iterator resultIterator = results.iterator();
            while (resultIterator.hasNext()) {
                RaceResult result = (RaceResult)resultIterator.next();
                if (result.courseName.equals(courseName)) {
                	if (result.courseId.equals(courseId)) {
                		resultList.add(result);
                	}
                }
            }
        }
        return resultList;
    }

    /**
     * Writes the result list to disk.
     */
    public final boolean saveCache() {
        try
        {
            File root = Environment.getExternalStorageDirectory(); 
            File gpxFile = new File(root + "/gpsorienteering/result");
            File cacheFile = new File(gpxFile, "resultcache.xml");
            
            XmlWriter writer = new XmlWriter(cacheFile);
            writer.startElement("results");
            
            // Mark the cache file version 2
            writer.writeElement("fileversion", "2");

            // Save results
            Iterator results2Iterator = results.iterator();
            while (results2Iterator.hasNext()) {
                RaceResult result = (RaceResult)results2Iterator.next();
                writer.startElement("result");
                writer.writeElement("filename", result.fileName);
                writer.writeElement("time", Long.toString(result.timeMillis));
                writer.writeElement("username", result.runnerName);
                writer.writeElement("resultid", result.resultId);
                writer.writeElement("coursename", result.courseName);
                writer.writeElement("courseid", result.courseId);
                writer.writeElement("courselength", Integer.toString(result.courseLength));
                writer.writeElement("nbcheckpoints", Integer.toString(result.checkpointCount));
                writer.writeElement("mapname", result.mapName);
                writer.writeElement("score", Integer.toString(result.score));
                writer.writeElement("racetype", Integer.toString(result.raceType));
                writer.writeElement("manual_punch", Boolean.toString(result.manualPunch));
                writer.writeElement("used_support", Boolean.toString(result.usedSupport));
                writer.endElement();
            }
            writer.endElement();
            writer.close();
        }
        catch (Exception e)
        {
        	return false;
        }
        return true;
    }
    
    /**
     * Checks if the specified course id exists in the cache.
     * If an empty string, it return false.
     */
    public final boolean hasCourseId(String courseid) {
    	if (courseid.equals("")) {
    		return false;
    	}
    	
        synchronized (results) {
            Iterator resultIterator = results.iterator();
            while (resultIterator.hasNext()) {
                RaceResult result = (RaceResult)resultIterator.next();
                if (result.courseId.equals(courseid)) {
                	return true;
                }
            }
        }
        return false;
    }
    
    public final Vector getAllResults() {
    	Vector getResults = new Vector(); 
        synchronized (results) {
            Iterator resultIterator = results.iterator();
            while (resultIterator.hasNext()) {
                RaceResult result = (RaceResult)resultIterator.next();
                getResults.add(result);
            }
        }
        return getResults;
    }
}

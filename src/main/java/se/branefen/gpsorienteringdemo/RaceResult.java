/*
 * Holds one race result: runner, score, elapsed time in milliseconds, file and id, course and map
 * details, and two flags. Every field is public and is assigned only by the constructor here.
 * RaceResultComparator orders instances by score, then by time.
 */
package se.branefen.gpsorienteringdemo;

public final class RaceResult {

    public String runnerName;
    public String fileName;
    public String resultId;
    public int score;
    public long timeMillis;
    public String courseName;
    public int raceType;
    public String mapName;
    public int checkpointCount;
    public int courseLength;
    public String courseId;
    public boolean manualPunch;
    public boolean usedSupport;

    /**
     * The trailing booleans come manualPunch first, then usedSupport; call sites must pass them
     * in that order.
     */
    public RaceResult(String name, int points, long millis, String resultFileName,
                      String theResultId, String theCourseName,
                      String theCourseId, int type,
                      int length, int checkpoints, String theMapName,
                      boolean isManualPunch, boolean isUsedSupport) {
        runnerName = name;
        score = points;
        timeMillis = millis;
        fileName = resultFileName;
        resultId = theResultId;
        courseName = theCourseName;
        courseId = theCourseId;
        raceType = type;
        courseLength = length;
        checkpointCount = checkpoints;
        mapName = theMapName;
        // Assigned in reverse parameter order, but each flag still goes to its own field.
        usedSupport = isUsedSupport;
        manualPunch = isManualPunch;
    }
}

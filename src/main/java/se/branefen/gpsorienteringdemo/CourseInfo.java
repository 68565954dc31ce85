package se.branefen.gpsorienteringdemo;

/**
 * Stores additional data shown for a course in the list of courses.
 */
final class CourseInfo
{
    final CourseListFragment fragment;

    public String name;
    public String code;
    public int controlCount;    //number of controls (not include start and finish)
    public String mapName;
    public int lengthMeters;
    public int raceType;

    /**
     * These defaults are what readCourse returns for missing or partial course files. Strings
     * start as "", not null, so the equals calls in loadCourses always have an object to work on.
     */
    CourseInfo(CourseListFragment fragment_)
    {
        this.fragment = fragment_;
        name = "";
        code = "";
        controlCount = 0;    //number of controls (not include start and finish)
        mapName = "";
        lengthMeters = 0;
        raceType = 0;
    }
}

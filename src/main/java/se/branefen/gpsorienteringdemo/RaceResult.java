package se.branefen.gpsorienteringdemo;

/**
 * Holder for one runner's result; all fields are public and mutable.
 */
public final class RaceResult {

    public String runnerName;
    public String club;
    public String category;
    public int score;
    public long timeMillis;
    public String finishTime;
    public int penaltySeconds;
    public String comment;
    public int rank;
    public int controlCount;
    public String course;
    public boolean disqualified;
    public boolean finished;

    /**
     * The trailing booleans come isDisqualified first, then isFinished; call sites must pass them
     * in that order.
     */
    public RaceResult(String name, int points, long millis, String clubName,
                      String theCategory, String time,
                      String courseName, int penalty,
                      int controls, int position, String details,
                      boolean isDisqualified, boolean isFinished) {
        runnerName = name;
        score = points;
        timeMillis = millis;
        club = clubName;
        category = theCategory;
        finishTime = time;
        course = courseName;
        penaltySeconds = penalty;
        controlCount = controls;
        rank = position;
        comment = details;
        finished = isFinished;
        disqualified = isDisqualified;
    }
}

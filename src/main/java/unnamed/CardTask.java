/*
 * Holds one time-card task line (index, task and project ids, hours, start and end times) and
 * converts it to and from a 30-character fixed-width record. The byte constructors parse a record
 * read from a store. toString builds the same layout back. Tasks built from values carry record id
 * -1 until setRecordId gives them one. Task and project names are not stored on the task; they are
 * looked up from its ids through two static NameLookup tables that every instance shares.
 */
package unnamed;

/**
 * Fixed-width record of 30 characters: index (3), task id (6), project id (6), hours (5), start time
 * (5), end time (5). The byte constructor and toString must keep the same offsets and widths.
 */
public final class CardTask {
    private int index;
    /**
     * Record store id of this task; -1 when the task was built from values rather than read from a
     * store.
     */
    private int recordId;
    private int taskId;
    private int projectId;
    private String startTime;
    private String endTime;
    private String hours;
    
    /**
     * Shared by every instance. getTaskName and getProjectName throw NullPointerException until these
     * are set.
     */
    private static NameLookup taskLookup;
    private static NameLookup projectLookup;

    public CardTask(int index, int taskId, int projectId, String hours, 
                    String startTime, String endTime) {
        // -1 marks a task that has no store record yet.
        this(-1, index, taskId, projectId, hours, startTime, endTime);
    }

    private CardTask(int recordId, int index, int taskId, int projectId, String hours, 
                     String startTime, String endTime) {
        this.recordId = recordId;
        this.index = index;
        this.taskId = taskId;
        this.projectId = projectId;
        this.hours = hours;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public CardTask(byte[] recordData) {
        // Parsed the same way as the two-argument form, but with no record id.
        this(-1, recordData);
    }

    public CardTask(int recordId, byte[] recordData) {
        // Offsets below are character positions in the decoded string, so data shorter than 30
        // characters throws StringIndexOutOfBoundsException.
        String line = new String(recordData);
        
        this.recordId = recordId;
        // Integer.parseInt rejects spaces or signs in padding, so the numeric fields must be
        // digit-padded, as toString does with "0".
        this.index = Integer.parseInt(line.substring(0, 3));
        this.taskId = Integer.parseInt(line.substring(3, 9));
        this.projectId = Integer.parseInt(line.substring(9, 15));
        // Hours and the two times are kept as raw strings, padding included, with no parsing or
        // validation.
        this.hours = line.substring(15, 20);
        this.startTime = line.substring(20, 25);
        this.endTime = line.substring(25, 30);
    }

    public static void setTaskTable(NameLookup taskLookup) { 
        CardTask.taskLookup = taskLookup; 
    }
    
    public static void setProjectTable(NameLookup projectLookup) { 
        CardTask.projectLookup = projectLookup; 
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final int getRecordId() {
        return this.recordId;
    }

    public final String getHours() {
        return this.hours;
    }

    public final int getProjectId() {
        return this.projectId;
    }
    
    public final int getTaskId() {
        return this.taskId;
    }

    public final String getTaskName() {
        // Resolves the name from the current task id, so it follows any later setTaskId.
        return CardTask.taskLookup.getName(taskId);
    }

    public final String getProjectName() {
        return CardTask.projectLookup.getName(projectId);
    }
    

    public final void setHours(String hours) {
        this.hours = hours;
    }

    public final void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public final void setProjectId(int projectId) {
        this.projectId = projectId;
    }
    
    public final void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public final String getEndTime() {
        return this.endTime;
    }

    public final void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public final String getStartTime() {
        return this.startTime;
    }

    public final void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public final String toString() {
        // Widths 3, 6, 6, 5, 5 and 5 add up to the 30 characters the byte constructor reads. The
        // numeric fields use "0" as the pad character so parseInt can read them back; the times
        // use spaces.
        String record = TextUtil.pad(this.index, 3, "0");
        record += TextUtil.pad(this.taskId, 6, "0");
        record += TextUtil.pad(this.projectId, 6, "0");
        record += TextUtil.pad(this.hours, 5, "0");
        record += TextUtil.pad(this.startTime, 5, " ");
        record += TextUtil.pad(this.endTime, 5, " ");
        
        return record;
    }
}

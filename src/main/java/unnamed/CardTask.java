package unnamed;

/**
 * Fixed-width record of 30 characters: index (3), card id (6), task id (6), code (5), start time
 * (5), end time (5). The byte constructor and toString must keep the same offsets and widths.
 */
public final class CardTask {
    private int index;
    private int recordId;
    private int cardId;
    private int taskId;
    private String startTime;
    private String endTime;
    private String code;
    
    /**
     * Shared by every instance. getCardName and getTaskName throw NullPointerException until these
     * are set.
     */
    private static NameLookup cardLookup;
    private static NameLookup taskLookup;

    /**
     * Creates a task not yet stored, marked by a record id of -1.
     */
    public CardTask(int index, int cardId, int taskId, String code, 
                    String startTime, String endTime) {
        this(-1, index, cardId, taskId, code, startTime, endTime);
    }

    private CardTask(int recordId, int index, int cardId, int taskId, String code, 
                     String startTime, String endTime) {
        this.recordId = -1;
        this.index = index;
        this.cardId = cardId;
        this.taskId = taskId;
        this.code = code;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public CardTask(byte[] recordData) {
        this(-1, recordData);
    }

    /**
     * Parses the layout described on the class. For example, "007" at offsets 0 to 2 gives index
     * 7. Input shorter than 30 characters throws StringIndexOutOfBoundsException, and non-digits
     * in a numeric field throw NumberFormatException. Bytes are decoded with the platform default
     * encoding.
     */
    public CardTask(int recordId, byte[] recordData) {
        String line = new String(recordData);
        
        this.recordId = recordId;
        this.index = Integer.parseInt(line.substring(0, 3));
        this.cardId = Integer.parseInt(line.substring(3, 9));
        this.taskId = Integer.parseInt(line.substring(9, 15));
        this.code = line.substring(15, 20);
        this.startTime = line.substring(20, 25);
        this.endTime = line.substring(25, 30);
    }

    public static void setCardFormatter(NameLookup cardLookup) { 
        CardTask.cardLookup = cardLookup; 
    }
    
    public static void setTaskFormatter(NameLookup taskLookup) { 
        CardTask.taskLookup = taskLookup; 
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

    public final String getCode() {
        return this.code;
    }

    public final int getTaskId() {
        return this.taskId;
    }
    
    public final int getCardId() {
        return this.cardId;
    }

    public final String getCardName() {
        return CardTask.cardLookup.getName(cardId);
    }

    public final String getTaskName() {
        return CardTask.taskLookup.getName(taskId);
    }
    

    public final void setCode(String code) {
        this.code = code;
    }

    public final void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public final void setTaskId(int taskId) {
        this.taskId = taskId;
    }
    
    public final void setCardId(int cardId) {
        this.cardId = cardId;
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

    /**
     * Rebuilds the record layout for storage. A field longer than its width cannot be read back
     * intact by the byte constructor.
     */
    public final String toString() {
        String record = TextUtil.pad(this.index, 3, "0");
        record += TextUtil.pad(this.cardId, 6, "0");
        record += TextUtil.pad(this.taskId, 6, "0");
        record += TextUtil.pad(this.code, 5, "0");
        record += TextUtil.pad(this.startTime, 5, " ");
        record += TextUtil.pad(this.endTime, 5, " ");
        
        return record;
    }
}

/*
 * Opens the record store named "down", creating it if absent, reads every record into a buffer
 * that is dropped at once, and closes the store; any exception is printed and closing is still
 * attempted.
 */
package game;

import javax.microedition.rms.RecordStore;

public class RecordLoader {
    public static void readRecords() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("down", true/* 创建 */);

            int recordCount = rs.getNumRecords();

            // Record ids are taken as 1 to getNumRecords, and one getRecord call copies the whole
            // record, so offset reaches recordSize after the first pass and the loop breaks.
            for (int i = 1; i <= recordCount; i++) {
                int recordSize = rs.getRecordSize(i);

                int offset = 0;

                byte[] recordBuffer = new byte[recordSize];

                int readCount;
                while ((readCount = rs.getRecord(i, recordBuffer, offset)) != -1) {
                    offset += readCount;

                    if (offset >= recordSize) break;

                } 
                recordBuffer = null;
            }
            
            rs.closeRecordStore();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            // If opening failed, rs is null and the exception from this call is swallowed by the
            // inner catch.
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {}
        }
    }

}

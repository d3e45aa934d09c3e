package com.crashlytics.tools.android.onboard;

import java.io.IOException;

/**
 * Target of a CodeChange. Calls come as start, then one delete or insert per block in ascending
 * start order, then complete, which is called even when an earlier step fails.
 */
public interface Code {

    public class CodeModificationException extends Exception {
        public CodeModificationException(String string, Exception cause) {
            super(string, cause);
        }

        public CodeModificationException(String string) {
            super(string);
        }
    }

    String getCode() throws IOException;

    void start() throws CodeModificationException;

    /**
     * Callback that indicates the given range should be deleted.
     * 
     * @param start index to begin deleting.
     * @param numChars number of chars from index to delete.
     * @throws CodeModificationException if the deletion failed.
     */
    void delete(int start, int numChars) throws CodeModificationException;

    /**
     * Callback that indicates the given string should be inserted at the position provided.
     * 
     * @param start offset to insert the the given text.
     * @param text contents to insert.
     * @throws CodeModificationException if the insertion failed.
     */
    void insert(int start, String text) throws CodeModificationException;

    void complete() throws CodeModificationException;
}

package DrasaVio;

/**
 * Callback for progress and received data.
 */
public interface SheetCallback {
   
    /**
     * Reports progress as an int. The interface fixes no range or unit for it.
     */
    void onProgress(int progress);

    /**
     * Receives a block of data.
     *
     * @param count the number of rows processed, so far
     * @param srcUrl the source URL of the data being accessed
     * @param data the raw bytes
     */
    void onData(int count, String srcUrl, byte[] data);
}

package tw.net.renneno.hongu.general;

/**
 * Receives the result of a DownloadTask.
 */
public interface AsyncResponse {
    /**
     * @param output path of the downloaded file, empty when the download failed
     */
    void processFinish(String output);
}

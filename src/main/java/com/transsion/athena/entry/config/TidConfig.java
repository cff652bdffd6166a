/*
 * Pairs a tid with its own PushConfig and the upload URL that ConfigManager.updateFromServer
 * assigns.
 */
package com.transsion.athena.entry.config;

public class TidConfig {

    private long tid;

    /**
     * Stays 0 unless setTid runs; the two-argument constructor leaves it unset.
     */
    private int shortTid = 0;

    private PushConfig config = new PushConfig();

    private String uploadUrl;

    public TidConfig() {
    }

    public TidConfig(long tid, PushConfig config) {
        this.tid = tid;
        this.config = config;
    }

    public void setTid(int tid) {
        this.tid = tid;
        String str = String.valueOf(tid);
        // Keeps the first four characters, e.g. 10012345 gives 1001; a value shorter than four
        // characters makes substring throw.
        this.shortTid = Integer.parseInt(str.substring(0,4));
    }

    public long getTid() {
        return tid;
    }

    public int getShortTid(){
        return shortTid;
    }

    public PushConfig getConfig() {
        return config;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }
}

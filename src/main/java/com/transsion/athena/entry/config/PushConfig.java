/*
 * Holds one data stream's push settings as plain mutable fields: flags, a hash value with two
 * min/max ranges, push duration and time, counters, an encryption level and a session interval.
 * Setters store values as given, so keeping each min at or below its max is left to callers. Only
 * getPushDuration looks beyond its fields, allowing a system property override in test mode; each
 * TidConfig owns one instance.
 */
package com.transsion.athena.entry.config;

import app.cache.crypto.DeviceUtil;

import com.transsion.athena.data.DataStats;
import com.transsion.core.CoreUtil;

public class PushConfig {

    /**
     * 数据流标识
     */
    private int streamFlag = 1;
    /**
     * Default 100, the same as the upper bound of both ranges below.
     */
    private int urHash = 100;
    /**
     * 推送时长
     */
    private long pushDuration = 10 * 60 * 1000;
    /**
     * 网络状态
     */
    private int netWorkFlag = 0;
    /**
     * Both ranges default to 0 through 100.
     */
    private int gMin = 0;
    private int gMax = 100;
    private int enMin = 0;
    private int enMax = 100;

    /**
     * 数据标识
     */
    private int dataFlag = -1;
    /**
     * 推送时间
     */
    private long pushTime = 0;
    /**
     * Counters start at 0 and change only through their setters; incrementSendCounter adds one
     * with no upper bound.
     */
    private int eventCount = 0;
    private int sendCounter = 0;
    private int encryptLevel = 0;
    /**
     * Default 600,000 ms, the same as pushDuration.
     */
    private long sessionInterval = 10 * 60 * 1000;

    public int getStreamFlag() {
        return streamFlag;
    }

    public void setStreamFlag(int streamFlag) {
        this.streamFlag = streamFlag;
    }

    public int getUrHash() {
        return urHash;
    }

    public void setUrHash(int urHash) {
        this.urHash = urHash;
    }

    /**
     * In test mode the system property "debug.athena.push_during" can replace the stored duration,
     * with the stored value as its default; any exception falls back to the stored value. Example:
     * stored 600,000 and the property set to 30,000 gives 30,000, while the field stays 600,000.
     */
    public long getPushDuration() {
        long pushTime = pushDuration;
        try {
            if (DataStats.isTestMode()) {
                pushTime = DeviceUtil.getSystemLong(CoreUtil.getContext(), "debug.athena.push_during", pushDuration);
            }
        } catch (Exception ignored) {
        }
        return pushTime;
    }

    /**
     * Sets only the stored value; in test mode the property can still override what
     * getPushDuration returns.
     */
    public void setPushDuration(long pushDuration) {
        this.pushDuration = pushDuration;
    }

    public long getPushTime() {
        return pushTime;
    }

    public void setPushTime(long pushTime) {
        this.pushTime = pushTime;
    }

    public int getNetWorkFlag() {
        return netWorkFlag;
    }

    public void setNetWorkFlag(int netWorkFlag) {
        this.netWorkFlag = netWorkFlag;
    }

    public void setDataFlag(int dataFlag) {
        this.dataFlag = dataFlag;
    }

    public int getDataFlag() {
        return dataFlag;
    }

    public int getGMax() {
        return gMax;
    }

    public int getGMin() {
        return gMin;
    }

    public void setGMax(int gMax) {
        this.gMax = gMax;
    }

    public void setGMin(int gMin) {
        this.gMin = gMin;
    }

    public void setSendCounter(int sendCounter) {
        this.sendCounter = sendCounter;
    }

    /**
     * Adds one to the current count; setSendCounter can reset it.
     */
    public void incrementSendCounter() {
        this.sendCounter++;
    }

    public int getSendCounter() {
        return sendCounter;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    public int getEventCount() {
        return eventCount;
    }

    public long getSessionInterval() {
        return sessionInterval;
    }

    public void setSessionInterval(long sessionInterval) {
        this.sessionInterval = sessionInterval;
    }

    public void setEnMax(int enMax) {
        this.enMax = enMax;
    }

    public void setEnMin(int enMin) {
        this.enMin = enMin;
    }

    public int getEnMax() {
        return enMax;
    }

    public int getEnMin() {
        return enMin;
    }

    public void setEncryptLevel(int encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    public int getEncryptLevel() {
        return encryptLevel;
    }

    /**
     * Shows the test-mode push duration because it calls getPushDuration, and leaves out the
     * counters, hash ranges and session interval.
     */
    @Override
    public String toString() {
        return "Config {" +
                ", pushTime=" + pushTime +
                ", pushDuration=" + getPushDuration() +
                ", dataFlag=" + dataFlag +
                ", urHash=" + urHash +
                ", gMin=" + gMin +
                ", gMax=" + gMax +
                ", streamFlag=" + streamFlag +
                ", netWorkFlag=" + netWorkFlag +
                '}';
    }
}

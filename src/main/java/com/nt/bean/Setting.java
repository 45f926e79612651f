/*
 * Plain holder for settings: six int fields (local database, voice, shake, alarm voice, alarm
 * vibrate, patrol upload) and two strings. Setters assign without range checks, so any int is
 * accepted. Ints read 0 and strings read null until they are set.
 */
package com.nt.bean;

public class Setting {

    private int localDb;
    private int voice;
    private int shake;
    private int alarmVoice;
    private int alarmVibrate;
    private int patrolUploadSet;
    /**
     * rousterVer and wall are kept as opaque strings; nothing here parses or validates them.
     */
    private String rousterVer;
    private String wall;

    public int getLocalDb() {
        return localDb;
    }

    public void setLocalDb(int localDb) {
        this.localDb = localDb;
    }

    public int getVoice() {
        return voice;
    }

    public void setVoice(int voice) {
        this.voice = voice;
    }

    public int getShake() {
        return shake;
    }

    public void setShake(int shake) {
        this.shake = shake;
    }

    public int getAlarmVoice() {
        return alarmVoice;
    }

    public void setAlarmVoice(int alarmVoice) {
        this.alarmVoice = alarmVoice;
    }

    public int getAlarmVibrate() {
        return alarmVibrate;
    }

    public void setAlarmVibrate(int alarmVibrate) {
        this.alarmVibrate = alarmVibrate;
    }

    public int getPatrolUploadSet() {
        return patrolUploadSet;
    }

    public void setPatrolUploadSet(int patrolUploadSet) {
        this.patrolUploadSet = patrolUploadSet;
    }

    public String getRousterVer() {
        return rousterVer;
    }

    public void setRousterVer(String rousterVer) {
        this.rousterVer = rousterVer;
    }

    public String getWall() {
        return wall;
    }

    public void setWall(String wall) {
        this.wall = wall;
    }

}

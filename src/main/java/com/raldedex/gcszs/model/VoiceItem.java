/*
 * Holds one sound entry: a fixed id, title, file name and tab, plus a local path that can be
 * filled in later. The path is volatile so a value set on one thread is seen by others; the tab is
 * read only by toString.
 */
package com.raldedex.gcszs.model;

/**
 * 音效库里的一条音效：id、标题、文件名（voices/ 目录下），以及已找到的本地绝对路径。
 */
public class VoiceItem {

    /** 音效来源分组：系统音效 / 自定义音效。 */
    public enum VoiceTab { SYSTEM, CUSTOM }

    private final int id;
    private final String title;
    private final String fileName;
    private final VoiceTab tab;
    /** 本地文件绝对路径；null 表示尚未定位，由播放器按文件名去 voices/ 下找。 */
    private volatile String localPath;

    public VoiceItem(int id, String title, String fileName, VoiceTab tab) {
        this.id = id;
        this.title = title;
        this.fileName = fileName;
        this.tab = tab;
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getFileName() { return fileName; }
    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }

    @Override
    public String toString() {
        return "#" + id + " " + title + " (" + fileName + ", " + tab + ")";
    }
}

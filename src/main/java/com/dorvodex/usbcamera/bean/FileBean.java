/*
 * Describes one media file: name, path, date, time, duration, resolution, type, section and a
 * selection flag. Each instance also works as a Comparator over FileBean, so any instance can be
 * passed to a sort to order a list by file name, descending.
 */
package com.dorvodex.usbcamera.bean;

import java.io.Serializable;
import java.util.Comparator;

public class FileBean implements Comparator<FileBean>, Serializable {

    private int FileType;
    private String FileName;
    private String FilePath;
    private String date;
    private String time;
    /**
     * Neither constructor sets it, so it stays 0 until setSection.
     */
    private int section;
    private int FileDuration;
    private int resolution;
    /**
     * Starts unselected; only setSelect changes it.
     */
    private boolean isSelect = false;

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }





    public FileBean() {

    }

    /**
     * The data argument is stored as the date, while section and selection stay at their defaults.
     */
    public FileBean(String fileName, String filePath, int fileDuration, String data, String time,int resolution, int FileType) {
        FileName = fileName;
        FilePath = filePath;
        FileDuration = fileDuration;
        this.date = data;
        this.time = time;
        this.resolution = resolution;
        this.FileType = FileType;
    }

    public String getDate() {
        return date;
    }

    public void setData(String date) {
        this.date = date;
    }

    public int getFileDuration() {
        return FileDuration;
    }

    public void setFileDuration(int fileDuration) {
        FileDuration = fileDuration;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public String getFilePath() {
        return FilePath;
    }

    public void setFilePath(String filePath) {
        FilePath = filePath;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }



    public int getFileType() {
        return FileType;
    }

    public void setFileType(int FileType) {
        this.FileType = FileType;
    }


    //按文件名倒序排列
    @Override
    public int compare(FileBean fileBean, FileBean t1) {
        // The arguments are swapped to reverse String order: compare("a","b") gives
        // "b".compareTo("a") > 0, so "b" sorts first. Comparison goes character by character, so
        // "9" comes before "10" here. A null name throws NullPointerException.
        return t1.getFileName().compareTo(fileBean.getFileName());
    }


}

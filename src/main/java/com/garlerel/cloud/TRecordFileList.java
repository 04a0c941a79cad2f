/*
 * Maps rows of the DynamoDB table TRecordFileList for DynamoDBMapper, one row per recorded file of
 * a device: sDeviceID is the hash key and sFileName the range key, so a device and file name
 * together identify one row. The hour, start and end times and the integer file size are plain
 * attributes. DynamodbMgr.queryRecordFile fills in only the device and returns the whole matching
 * object.
 */
package com.garlerel.cloud;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "TRecordFileList")

public class TRecordFileList {
    private String sDeviceID;
    private String sFileName;
    private String sHour;
    private String sStartTime;
    private String sEndTime;
    /**
     * A primitive, so it reads 0 until the mapper or setFileSize sets it, never null.
     */
    private int nFileSize;
    
    @DynamoDBHashKey(attributeName = "sDeviceID")
    public String getDevice() { return sDeviceID; }
    public void setDevice(String s) { sDeviceID = s; }
    
    /**
     * The range key; queries match it exactly, so the stored name must be given in full.
     */
    @DynamoDBRangeKey(attributeName = "sFileName")
    public String getFileName() { return sFileName; }
    public void setFileName(String file) { sFileName = file; }

    @DynamoDBAttribute(attributeName = "nFileSize")
    public int getFileSize() { return nFileSize; }
    public void setFileSize(int size) { nFileSize = size; }

    @DynamoDBAttribute(attributeName = "sEndTime")
    public String getEndTime() { return sEndTime; }
    public void setEndTime(String s) { sEndTime = s; }

    @DynamoDBAttribute(attributeName = "sHour")
    public String getHour() { return sHour; }
    public void setHour(String s) { sHour = s; }

    @DynamoDBAttribute(attributeName = "sStartTime")
    public String getStartTime() { return sStartTime; }
    public void setStartTime(String s) { sStartTime = s; }
    
}

/*
 * Maps rows of the DynamoDB table TDayRecord for DynamoDBMapper: sDeviceID is the hash key, sDay
 * the range key and sMin a plain attribute. DynamodbMgr.queryDayRecord fills in only the device
 * and returns getMinutes from the match. Annotations sit on the getters with explicit attribute
 * names, which is how getMinutes maps to sMin.
 */
package com.garlerel.cloud;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "TDayRecord")

public class TDayRecord {
    private String sDeviceID;
    private String sMin;
    private String sDay;
    
    @DynamoDBHashKey(attributeName = "sDeviceID")
    public String getDevice() { return sDeviceID; }
    public void setDevice(String s) { sDeviceID = s; }
    
    @DynamoDBAttribute(attributeName = "sMin")
    public String getMinutes() { return sMin; }
    public void setMinutes(String m) { sMin = m; }

    @DynamoDBRangeKey(attributeName = "sDay")
    public String getDay() { return sDay; }
    public void setDay(String d) { sDay = d; }
}

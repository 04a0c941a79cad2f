/*
 * Maps rows of the DynamoDB table TMonthRecord for DynamoDBMapper: sDeviceID is the hash key,
 * sMonth the range key and sDay a plain attribute. DynamodbMgr.queryMonthRecord fills in only the
 * device, matches the month exactly and returns getDay from the match, with attribute names taken
 * from the getter annotations.
 */
package com.garlerel.cloud;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "TMonthRecord")

public class TMonthRecord {
    private String sDeviceID;
    private String sMonth;
    private String sDay;
    
    @DynamoDBHashKey(attributeName = "sDeviceID")
    public String getDevice() { return sDeviceID; }
    public void setDevice(String s) { sDeviceID = s; }
    
    @DynamoDBRangeKey(attributeName = "sMonth")
    public String getMonth() { return sMonth; }
    public void setMonth(String m) { sMonth = m; }

    @DynamoDBAttribute(attributeName = "sDay")
    public String getDay() { return sDay; }
    public void setDay(String day) { sDay = day; }
}

/*
 * Looks up camera recording records in DynamoDB through one shared client and mapper created on
 * first use and set to the US_EAST_1 region. Each query method builds a prototype object carrying
 * the device ID as hash key, adds an exact-match condition on one range key, and asks the mapper
 * for rows of the class mapped to TMonthRecord, TDayRecord or TRecordFileList. Only the first row
 * is used. Every failure is printed and turned into a null result, so callers must treat null as
 * both "not found" and "error".
 */
package com.garlerel.cloud;

import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;

public class DynamodbMgr {
	private AmazonDynamoDBClient ddb = null;
	/**
	 * Null when construction failed before it was made; each query checks it first and returns
	 * null.
	 */
	DynamoDBMapper mapper = null;
	/**
	 * Shared instance, created on the first getInstance call and reused by every later call.
	 */
	private static DynamodbMgr handler = null;

	/**
	 * Written by the setters below; the query methods take parameters with the same names, which
	 * shadow these fields.
	 */
	public String sDeviceID;
	public String sMonth;
	public String sDay;
	public String sFileName;
	
	/**
	 * Builds credentials, client and mapper, then sets the region; an exception is only printed,
	 * and if it comes before the mapper is built, mapper stays null.
	 */
	private DynamodbMgr() {
		 String strAccessKey="YOUR_AWS_ACCESS_KEY";
		 String strSecretKey="YOUR_AWS_SECRET_KEY";
		
		try {
			AWSCredentials credentials = new BasicAWSCredentials(strAccessKey, strSecretKey);
			ddb = new AmazonDynamoDBClient(credentials);
	
			mapper = new DynamoDBMapper(ddb);
	
			// The mapper holds this same client, so the region set here also applies to its
			// queries.
			ddb.setRegion(Region.getRegion(Regions.US_EAST_1));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static DynamodbMgr getInstance() {
        if (handler == null) {
            handler = new DynamodbMgr();
        }
        return handler;
	}
	
	public void setDeviceID(String s) {
		sDeviceID = s;
	}
	public void setMonth(String s) {
		sMonth = s;
	}
	public void setDay(String s) {
		sDay = s;
	}
	public void setFileName(String s) {
		sFileName = s;
	}
	
	/**
	 * Returns the raw client for calls outside the mapper; it is null if construction failed at
	 * the credentials step.
	 */
	public AmazonDynamoDBClient ddb() {
		return ddb;
	}
	
	/**
	 * Returns the sDay value of the TMonthRecord row keyed by this device and month. For example,
	 * device "cam1" and month "05" match only the row with exactly those two keys; with no match,
	 * a null month (its toString throws and is caught) or any other exception, the result is null.
	 */
	public String queryMonthRecord(String sDeviceID, String sMonth) {
		try {
			if (mapper == null) return null;
			
			String queryMonth = sMonth;
			
			// The hash key goes in through a prototype object, whose annotated getter tells the
			// mapper which attribute holds it.
			TMonthRecord findDevice = new TMonthRecord();
			findDevice.setDevice(sDeviceID);
			// EQ on the range key, together with the hash key, names a full primary key, so at
			// most one row can match.
			Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
			.withAttributeValueList(new AttributeValue().withS(queryMonth.toString()));
		 
			// Eventually consistent read, so a row written just before may not be returned yet.
			DynamoDBQueryExpression queryExpression = new DynamoDBQueryExpression().withHashKeyValues(findDevice)
						 .withRangeKeyCondition("sMonth",rangeKeyCondition)
						 .withConsistentRead(false);
			
			Log.d("DynamoDBMgr", "AWS query DeviceID=" + sDeviceID + ", Month=" + sMonth);
			PaginatedQueryList<TMonthRecord> result = mapper.query(TMonthRecord.class, queryExpression);
				 
			// only the first match is returned
			for(int i=0; i<result.size(); i++) {
				TMonthRecord item = result.get(i);
	             
				Log.d("DynamoDBMgr", "AWS query Month =" + item.getDevice() + ", " + item.getMonth() + " , " + item.getDay());
				return item.getDay();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Same lookup against TDayRecord with sDay as the range key; returns the matching row's sMin
	 * value, or null when nothing matches or a step throws.
	 */
	public String queryDayRecord(String sDeviceID, String sDay) {
		try {
			if (mapper == null) return null;
			
			String queryDay = sDay;
			
			TDayRecord findDevice = new TDayRecord();
			findDevice.setDevice(sDeviceID);
			Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
			.withAttributeValueList(new AttributeValue().withS(queryDay.toString()));
		 
			DynamoDBQueryExpression queryExpression = new DynamoDBQueryExpression().withHashKeyValues(findDevice)
						 .withRangeKeyCondition("sDay",rangeKeyCondition)
						 .withConsistentRead(false);

			Log.d("DynamoDBMgr", "AWS query DeviceID=" + sDeviceID + ", sDay=" + sDay);
			PaginatedQueryList<TDayRecord> result = mapper.query(TDayRecord.class, queryExpression);
				 
			for(int i=0; i<result.size(); i++) {
				TDayRecord item = result.get(i);
	             
				Log.d("DynamoDBMgr", "AWS query Minutes =" + item.getDevice() + ", " + item.getDay() + " , " + item.getMinutes());
				return item.getMinutes();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Same lookup against TRecordFileList with sFileName as the range key, but returns the whole
	 * mapped row so callers can read size, hour and start and end times; null when nothing matches
	 * or a step throws.
	 */
	public TRecordFileList  queryRecordFile(String sDeviceID, String sFileName) {
		try {
			if (mapper == null) return null;
			
			String queryFile = sFileName;
			
			TRecordFileList findDevice = new TRecordFileList();
			findDevice.setDevice(sDeviceID);
			Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
			.withAttributeValueList(new AttributeValue().withS(queryFile.toString()));
		 
			DynamoDBQueryExpression queryExpression = new DynamoDBQueryExpression().withHashKeyValues(findDevice)
						 .withRangeKeyCondition("sFileName",rangeKeyCondition)
						 .withConsistentRead(false);

			Log.d("DynamoDBMgr", "AWS query DeviceID=" + sDeviceID + ", sFileName=" + sFileName);
			PaginatedQueryList<TRecordFileList> result = mapper.query(TRecordFileList.class, queryExpression);
				 
			// Returns inside the first iteration, so only the first item is ever read.
			for(int i=0; i<result.size(); i++) {
				TRecordFileList item = result.get(i);
	             
				Log.d("DynamoDBMgr", "AWS query File =" + item.getDevice() + ", " + item.getFileName() + " , " + item.getFileSize());
				return item;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

}

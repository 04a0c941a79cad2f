/*
 * Lets the user pick one camera SSID from the "CameraList" string list passed in the intent,
 * returning the choice as the "SSID" extra with RESULT_OK. With exactly one entry it returns that
 * entry at once and never shows the list; otherwise it lists the entries and finishes on the first
 * tap. The back button also finishes with RESULT_OK but adds no SSID extra, so a caller can tell a
 * choice from going back only by checking for that extra.
 */
package com.garlerel.homeye;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ApCameraList extends Activity {

    ListView listDevicesFound;
    ArrayAdapter<String> ssidAdapter;
    Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.apcamera);

        listDevicesFound = (ListView) findViewById(R.id.devicesfound);

        ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        // The intent must carry this extra; an empty list falls to the else branch and shows no
        // rows until back is pressed.
        ArrayList<String> camList = getIntent().getStringArrayListExtra("CameraList");
        // a single camera is selected without showing the list
        if (camList.size() == 1) {
            String selectedSSID = camList.get(0);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("SSID", selectedSSID);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } else {
            mContext = this;
            ssidAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, camList);
            listDevicesFound.setAdapter(ssidAdapter);

            listDevicesFound.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row text is the SSID itself, because simple_list_item_1 rows are single
                    // TextViews showing each list string.
                    String selectedSSID = (String) ((TextView) view).getText();
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("SSID", selectedSSID);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            });
        }
    }

}

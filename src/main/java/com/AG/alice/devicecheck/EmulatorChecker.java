/*
 * Flags a device that has no default light sensor, which is treated here as a sign of an emulator.
 */
package com.AG.alice.devicecheck;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import com.AG.alice.Define;

public class EmulatorChecker {
    /**
     * Returns true when getDefaultSensor gives null, meaning no light sensor, and false otherwise.
     * Both outcomes are logged under Define.TAG.
     */
    public static boolean CheckSensorLight(Context context) {
        SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if(lightSensor == null){
            Log.d(Define.TAG, "Havn't light sensor.");
            return true;
        }else{
            Log.d(Define.TAG, "Has light sensor.");
        }
        return false;
    }
}

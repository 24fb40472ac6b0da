/*
 * Identifies which kind of client runs the app: typeOfValue maps 0 to the doctor-and-assistant
 * client, 1 to the patient client, and any other integer to INVALID_CLIENT.
 */
package com.lorvinor.plugin.im;

public enum ClientType {
    INVALID_CLIENT,
    DOCTOR_AND_ASSISTANT_CLIENT,    //医生助理端
    PATIENT_CLIENT;                 //患者端

    public static ClientType typeOfValue(int value) {
        ClientType type;
        switch (value) {
            case 0:
                type = DOCTOR_AND_ASSISTANT_CLIENT;
                break;
            case 1:
                type = PATIENT_CLIENT;
                break;
            default:
                type = INVALID_CLIENT;
        }
        return type;
    }
}

/*
 * Adds nothing to AudioRecordActivity; the tests expect it to be launched with exam type 2.
 */
package com.lantalin.speaking;

public class Part_Two_Activity extends AudioRecordActivity {
}

/*
 * Adds nothing to AudioRecordActivity and only gives that screen another launchable class.
 */
package com.lantalin.speaking;

public class Part_One_Activity extends AudioRecordActivity {
}

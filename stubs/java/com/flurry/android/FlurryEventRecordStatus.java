// Stand-in for Flurry Analytics' FlurryEventRecordStatus (not served here; see README).
package com.flurry.android;

public enum FlurryEventRecordStatus {
    kFlurryEventRecorded
}

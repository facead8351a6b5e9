package com.dorrono.elertssharedsdk.activity;

import com.dorrono.ecsdk.ui.activity.ECReportActivity;

/** This app's report screen. */
public class ECSharedReportActivity extends ECReportActivity {
}

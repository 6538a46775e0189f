package com.peldetro.common.base.string;

import android.content.Context;

public class BaseStrTable {
    public static final String ANALYSIS_SDK_connectivity = Context.CONNECTIVITY_SERVICE;
}

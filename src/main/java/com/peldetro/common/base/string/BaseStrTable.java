package com.peldetro.common.base.string;

import android.content.Context;

// Service names that Util looks up through Context.getSystemService.
public class BaseStrTable {
    public static final String ANALYSIS_SDK_connectivity = Context.CONNECTIVITY_SERVICE;
}

// Stand-in for play-services-basement's resource class (com.google.android.gms.common.R), which library AARs do
// not ship; FirebaseApp reads the package of this string. The id is pinned in src/main/res/values/public.xml.
package com.google.android.gms.common;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int common_google_play_services_unknown_issue = 0x7f120084;
    }
}

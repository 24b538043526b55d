// Stand-in for the platform, written from this project's calls.
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.List;

/** The metadata service: the apps released in a gray upgrade (AppInfo JSON), added by the host. */
public class MetadataService {
    private static final List<String> GRAY_APPS = new ArrayList<>();

    public List<String> loadGrayAppInfoList() {
        return new ArrayList<>(GRAY_APPS);
    }

    /** The host releases an app in a gray upgrade (null clears them all). */
    public static void setGrayApps(List<String> appInfoJsons) {
        GRAY_APPS.clear();
        if (appInfoJsons != null) {
            GRAY_APPS.addAll(appInfoJsons);
        }
    }
}

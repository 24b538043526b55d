// Stand-in for the platform, written from this project's calls.
package kd.bos.instance;

import kd.bos.service.metadata.MetadataService;

/** The app group of this instance: in a gray upgrade while the metadata service has gray apps. */
public class AppGroup {
    public static boolean isGrayUpgrade() {
        return !new MetadataService().loadGrayAppInfoList().isEmpty();
    }
}

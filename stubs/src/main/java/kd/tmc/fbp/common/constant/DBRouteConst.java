// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {
    public static final DBRoute TMC = DBRoute.of("tmc");
    public static final DBRoute META = DBRoute.meta;
}

// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.errorcode;

import kd.bos.exception.ErrorCode;

public class TmcErrorCode {
    public static final ErrorCode COMMON = new ErrorCode("tmc.common", "%s");
}

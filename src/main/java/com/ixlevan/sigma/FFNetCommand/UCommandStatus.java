package com.ixlevan.sigma.FFNetCommand;

/**
 * How a network command ended. Unity receives a failure as its ordinal, so the order stays fixed.
 */
public enum UCommandStatus {
    CMD_STATUS_SUCCESSFUL,
    /** ping could not run, or reported an error such as an unknown host. */
    CMD_STATUS_FAILED,
    /** The target did not answer within the maximum number of hops. */
    CMD_STATUS_ERROR_UNREACHED,
    CMD_STATUS_ERROE_NULL_RESULT,
}

package com.ixlevan.sigma;

/**
 * The answer of FFAPI.doInAppReview, sent to Unity as JSON.
 */
public class InAppReviewResult {
    public boolean RequestFailure;
    public boolean LaunchFailure;
    public String ExceptionType;
    public String ExceptionMessage;
}

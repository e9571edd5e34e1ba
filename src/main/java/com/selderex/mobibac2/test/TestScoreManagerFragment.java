package com.selderex.mobibac2.test;

/**
 * Implemented by fragments that handle a test score.
 */
public interface TestScoreManagerFragment {
    /**
     * Receives the points earned together with the maximum for the same score.
     */
    void handleTestScore(int score, int total);

}

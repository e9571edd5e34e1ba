/*
 * Declares a back-press callback whose implementations may throw InterruptedException.
 */
package com.selderex.mobibac2.view;

public interface CustomFragmentInterface {

    void onBackPressed() throws InterruptedException;
}

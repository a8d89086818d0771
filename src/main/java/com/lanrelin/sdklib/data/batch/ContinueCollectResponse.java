/*
 * Holds two flags, complete and status, both starting false, for sharing between threads. Every
 * read and write of either flag locks the same private object. This makes each single call
 * consistent, but reading both flags takes two separate calls, not one atomic step.
 */
package com.lanrelin.sdklib.data.batch;

public class ContinueCollectResponse {
  private boolean mComplete;
  private boolean mStatus;

  private Object mLock = new Object();

  public ContinueCollectResponse() {
    mComplete = false;
    mStatus = false;
  }

  public boolean isComplete() {
    synchronized (mLock) {
      return mComplete;
    }
  }

  public void setComplete(boolean mComplete) {
    synchronized (mLock) {
      this.mComplete = mComplete;
    }
  }

  public boolean isStatus() {
    synchronized (mLock) {
      return mStatus;
    }
  }

  public void setStatus(boolean mStatus) {
    synchronized (mLock) {
      this.mStatus = mStatus;
    }
  }
}

package com.elrador.link;

import com.elrador.io.ProgressDispatcher;

/**
 * Reports the progress of a move as the number of files moved out of the total.
 */
public class MoveProgressDispatcher extends ProgressDispatcher {
  private long total;
  private long finished;

  public void setTotal(long total) {
    this.total = total;
    finished = 0;
  }

  public void fileFinished() {
    finished++;
    dispatchProgress(finished, total);
  }
}

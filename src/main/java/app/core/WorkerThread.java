/*
 * Single consumer thread that runs posted Runnables in batches. post stores each task in a
 * SparseArray under a sequence number cycling from 1 to 100, waits in short steps while too many
 * are pending, and wakes the thread through workAvailable. run waits on that semaphore, drains
 * every pending task under the lock and runs them outside it. The loop ends when running is false
 * at a wake-up or a task throws an Exception; leftover tasks are then discarded and later posts
 * are dropped.
 */
package app.core;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public final class WorkerThread
extends Thread
{
  private final String name = "VireWorkerThread";
  private final int capacity;
  public final AtomicBoolean running = new AtomicBoolean(true);
  /**
   * post releases a permit only when none is available, so many posts coalesce into one wake-up.
   */
  public final Semaphore workAvailable = new Semaphore(0);
  /**
   * drainQueue releases one permit for each poster blocked in waitForSlot.
   */
  private final Semaphore slots = new Semaphore(0);
  private final ReentrantLock lock = new ReentrantLock();
  private volatile SparseArray<Runnable> pending = new SparseArray();
  /**
   * Number of posters currently blocked in waitForSlot; changed only while the lock is held.
   */
  private int waiting = 0;
  private int sequence = 0;

  public WorkerThread(int capacity)
  {
    this.capacity = capacity;
  }

  @Override
  public final void run()
  {
    try {
      while(this.running.get()) {
        this.workAvailable.acquire();
        List tasks = this.drainQueue();
        if(tasks != null) {
          Iterator it = tasks.iterator();
          while(it.hasNext()) {
            Runnable task = (Runnable)it.next();
            // Tasks run without the lock, so they can post more work, which falls into the next
            // batch.
            task.run();
          }
          tasks.clear();
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      // Marking the thread stopped before clearing makes post stop adding tasks that would never
      // run.
      this.running.set(false);
      this.lock.lock();
      try {
        this.pending.clear();
      } finally {
        this.lock.unlock();
      }
    }
  }

  private ArrayList<Runnable> drainQueue()
  {
    ArrayList results = null;
    this.lock.lock();
    try {
      int count = this.pending.size();
      if(count > 0) {
        results = new ArrayList(count);
        // Keys above the last one given out were posted before it wrapped to 1, so they run first.
        int first = 0;
        while(first < count && this.pending.keyAt(first) <= this.sequence)
          first++;
        // With keys 98, 99, 100, 1, 2 and sequence 2, the sorted keys are [1,2,98,99,100], first
        // is 2, and the order becomes 98, 99, 100, 1, 2.
        for(int i = 0; i < count; i++) {
          int key = this.pending.keyAt((first + i) % count);
          results.add(this.pending.get(key));
        }

        this.pending.clear();
      }

      if(this.waiting > 0) {
        // Wakes the blocked posters now that the array is empty.
        this.slots.release(this.waiting);
      }
    } finally {
      this.lock.unlock();
    }
    return results;
  }

  public final void post(Runnable task) {
    this.lock.lock();
    try {
      if(this.running.get()) {
        // Cycles 1..100: after 100, 100 % 100 + 1 gives 1.
        this.sequence %= 100;
        this.sequence += 1;
        // Waits while more than capacity tasks are pending, so at most capacity + 1 are held.
        while(this.pending.size() > this.capacity) {
          waitForSlot();
        }

        this.pending.put(this.sequence, task);
      }

      // Released outside the running check, so a post after shutdown still wakes a thread blocked
      // in acquire.
      if(this.workAvailable.availablePermits() <= 0)
        this.workAvailable.release();
    } finally {
      this.lock.unlock();
    }
  }

  private void waitForSlot()
  {
    this.waiting += 1;
    // The lock is released while waiting so the worker can drain, and it is held again before
    // returning, as post expects.
    this.lock.unlock();
    try {
      // The result and any interruption are ignored; after 100 ms the caller rechecks the size.
      this.slots.tryAcquire(100, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e)
    {
    }
    this.lock.lock();
    this.waiting -= 1;
  }
}

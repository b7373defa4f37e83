/*
 * Comparator that orders PriorityTable.Entry objects by descending priority; the owner is stored
 * but not read.
 */
package app.core;

import java.util.Comparator;

final class PriorityComparator
implements Comparator
{
  private AudioBridge owner;
  
  PriorityComparator(AudioBridge owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final int compare(Object a, Object b)
  {
    PriorityTable.Entry ea = (PriorityTable.Entry)a;
    PriorityTable.Entry eb = (PriorityTable.Entry)b;
    // For priorities 5 and 2 this gives 2-5 = -3, so the higher one sorts first.
    return eb.priority - ea.priority;
  }
}

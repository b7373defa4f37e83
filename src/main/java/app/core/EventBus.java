/*
 * Process-wide registry that maps event ids to ActionCallback lists and bridges them to the native
 * side through VireJNI. The first listener for an id registers the id natively, and removing the
 * last one unregisters it. Outgoing events go straight to VireJNI.sendEvent, while dispatchEvent
 * delivers incoming ones to the Java callbacks. Every native call treats UnsatisfiedLinkError as a
 * no-op, false or zero, so the Java registry still works without the native library. All map
 * access holds the map's monitor.
 */
package app.core;

import com.gartalin.engine.VireJNI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class EventBus
{
  private static HashMap listeners;
  
  static {
    listeners = new HashMap();
  }

  public static void addListener(String id, ActionCallback behavior)
  {
    synchronized(EventBus.listeners) {
      if(!EventBus.listeners.containsKey(id)) {
        EventBus.listeners.put(id, new ArrayList());
        try {
          VireJNI.registerListener(id);
        }
        catch(UnsatisfiedLinkError e) {
        }
      }
      List list = (List)EventBus.listeners.get(id);
      // Adding the same callback twice keeps one entry; the check uses equals.
      if(!list.contains(behavior))
        list.add(behavior);
    }
  }
    
  /**
   * Returns true when no listeners remain for the id, including an id that was never registered,
   * and false while others remain.
   */
  public static boolean removeListener(String id, ActionCallback behavior)
  {
    synchronized(EventBus.listeners) {
      if(EventBus.listeners.containsKey(id)) {
        ((List)EventBus.listeners.get(id)).remove(behavior);
        if(((List)EventBus.listeners.get(id)).isEmpty()) {
          EventBus.listeners.remove(id);
          try {
            VireJNI.unregisterListener(id);
          }
          catch(UnsatisfiedLinkError e) {
          }
          return true;
        }
        return false;
      }
      return true;
    }
  }
    
  public static boolean sendEvent(String id, int type, byte[] data, boolean reliable)
  {
    try {
      return VireJNI.sendEvent(id, type, data, reliable);
    } catch(UnsatisfiedLinkError e) {
      return false;
    }
  }
  
  public static boolean sendTextEvent(String id, int type, String data)
  {
    // Type and text are passed as given, sent unreliably with default-charset bytes; sendMessage
    // uses type 3 reliably, and the JSON variants use type 42.
    return EventBus.sendEvent(id, type, data.getBytes(), false);
  }

  public static boolean sendMessage(String id, String data)
  {
    return EventBus.sendEvent(id, 3, data.getBytes(), true);
  }
  
  public static boolean sendJson(String id, JSONObject json)
  {
    return EventBus.sendEvent(id, 42, json.toString().getBytes(), false);
  }
  
  public static boolean sendJsonReliable(String id, JSONObject json)
  {
    return EventBus.sendEvent(id, 42, json.toString().getBytes(), true);
  }
  
  /**
   * The count comes from the native side, not from this map.
   */
  public static int getListenerCount(String id)
  {
    try {
      return VireJNI.getEnabledListenerCount(id);
    } catch(UnsatisfiedLinkError e) {
      return 0;
    }
  }
    
  /**
   * Callbacks run while the map lock is held, over a copy of the id's list, so a callback may add
   * or remove listeners on this thread; the change holds from the next event.
   */
  public static void dispatchEvent(String id, int type, byte[] data)
  {
    synchronized(EventBus.listeners) {
      if(EventBus.listeners.containsKey(id)) {
        Iterator iterator = new ArrayList((List)EventBus.listeners.get(id)).iterator();
        EventPayload payload = new EventPayload();
        payload.type = type;
        payload.data = data;
        while(iterator.hasNext()) {
          try {
            ((ActionCallback)iterator.next()).onAction(id, payload);
          } catch(Throwable e) {
            // A callback that throws is skipped so the rest still receive the event.
            e.getMessage();
          }
        }
      }
    }
  }
    
  public static void clearListeners()
  {
    // Only the Java side is emptied; no VireJNI unregister call is made.
    synchronized(EventBus.listeners) {
      Iterator it = EventBus.listeners.values().iterator();
      while(it.hasNext()) {
        ((List)it.next()).clear();
      }
      EventBus.listeners.clear();
    }
  }
}

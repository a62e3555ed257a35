/*
 * Delivers named events to subscribers through one static map from event name to subscriber list,
 * created on the first subscribe. publish calls each listed subscriber in the order it was added,
 * on the caller's thread. Publishing or unsubscribing before any subscribe, or for an unknown
 * name, does nothing.
 */
package app.events;

import java.util.ArrayList;
import java.util.HashMap;

public class EventBus {

    public static HashMap<String,ArrayList<Subscriber>> subscribers;

//subscribe to an event
public static void subscribe(String event,Subscriber s ){
    if(subscribers == null) {subscribers = new HashMap<>();}
    // Adding the same subscriber twice stores it twice, so it receives each event twice.
    if(!subscribers.containsKey(event)) {subscribers.put(event,new ArrayList<Subscriber>());}
    ArrayList<Subscriber> ss = subscribers.get(event);
    ss.add(s);
}

//post an event

public static void publish(String event,Object data){
    if(subscribers == null) {return;}
    if(!subscribers.containsKey(event)) {return;}
  ArrayList<Subscriber> ss = subscribers.get(event);
    for (Subscriber s:ss) {s.onEvent(event,data);
    }
}
    public static void unsubscribe(String event, Subscriber s){
        if(subscribers == null) {return;}
        if(!subscribers.containsKey(event)) {return;}
        ArrayList<Subscriber> ss = subscribers.get(event);
        // This removes only the first matching entry.
        ss.remove(s);
    }


    public static interface Subscriber {
        public void onEvent(String event,Object data);
    }

}

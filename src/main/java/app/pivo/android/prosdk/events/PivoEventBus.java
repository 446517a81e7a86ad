/*
 * Backs each numbered channel with an RxJava PublishSubject that is created on first use, so
 * publish and subscribe may come in either order. A PublishSubject keeps nothing, so an event
 * published before a subscription is never seen by that subscriber.
 */
package app.pivo.android.prosdk.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Numbered event channels: 0 connection complete, 1 connection failure, 2 scan result, 3 remote
 * control, 4 name, 5 battery and write replies, 6 MAC address.
 */
public class PivoEventBus {

  private static final Map<Integer, Subject<PivoEvent, PivoEvent>> channels = new ConcurrentHashMap<>();

  private static Subject<PivoEvent, PivoEvent> channel(int channel) {
    // computeIfAbsent on the ConcurrentHashMap gives two threads asking for a new channel the same
    // subject, and SerializedSubject lets several threads call onNext on it.
    return channels.computeIfAbsent(channel, c -> new SerializedSubject<>(PublishSubject.create()));
  }

  public static void publish(int channel, PivoEvent event) {
    channel(channel).onNext(event);
  }

  /**
   * Delivers each later event of the channel to onEvent, on the publishing thread, until the
   * returned subscription is unsubscribed.
   */
  public static Subscription subscribe(int channel, Action1<PivoEvent> onEvent) {
    return channel(channel).subscribe(onEvent);
  }
}

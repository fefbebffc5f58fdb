package j$.util.concurrent;

/** Stand-in for the desugaring runtime's class: java.util.concurrent.ConcurrentHashMap itself. */
public class ConcurrentHashMap<K, V> extends java.util.concurrent.ConcurrentHashMap<K, V> {
}

package lac.infopae.highlyscalablemap;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the thread-safe map MTDService keeps its buffers in; hands on to ConcurrentHashMap.
 */
public class HighlyScalableMap<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1L;

}

package lac.cnet.sddl.udi.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lac.cnet.sddl.udi.core.listener.UDIDataReaderListener;

/**
 * Stand-in for the DDS vendor's layer: an in-process domain. Layers that joined the same domain id
 * share its data readers within this JVM; a write hands each reader of that topic name whose filter
 * passes the sample a copy of its own, on the writer's thread.
 */
public class DDSLayer {

	/** The readers of each domain id, whichever layer made them. */
	private static final Map<Integer, List<DataReader>> domains = new ConcurrentHashMap<Integer, List<DataReader>>();

	private List<DataReader> domain;
	private Set<String> topicsWithDataWriter = new HashSet<String>();

	public void createParticipant(int domainId) {
		domains.putIfAbsent(domainId, new CopyOnWriteArrayList<DataReader>());
		domain = domains.get(domainId);
	}

	// In-process, publisher and subscriber hold no state.
	public void createPublisher() {
	}

	public void createSubscriber() {
	}

	public Object createTopic(String typeName, String topicName) {
		return new Topic(topicName, null);
	}

	public Object createContentFilteredTopic(String name, Object topic, String filterExpression, String[] expressionParameters) {
		return new Topic(((Topic) topic).name, filterExpression);
	}

	public void createDataWriter(Object topic) {
		topicsWithDataWriter.add(((Topic) topic).name);
	}

	public void createDataReader(Object topic, UDIDataReaderListener<Object> listener) {
		domain.add(new DataReader((Topic) topic, listener));
	}

	public void writeTopic(String topicName, Object sample) {
		if(!topicsWithDataWriter.contains(topicName))
			throw new IllegalStateException("No data writer for " + topicName);

		for(DataReader reader : domain) {
			if(reader.topic.name.equals(topicName) && reader.topic.passes(sample))
				reader.listener.onNewData(copy(sample));
		}
	}

	/**
	 * DDS sends readers the sample's data, not the object, so a writer that reuses one object
	 * cannot change what a reader already holds.
	 */
	private static Object copy(Object sample) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(sample);
			out.close();
			return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("Sample cannot be sent: " + sample, e);
		}
	}

	private static class Topic {

		private final String name;
		/** "field = value", or null for a topic that is not content-filtered. */
		private final String filterExpression;

		Topic(String name, String filterExpression) {
			this.name = name;
			this.filterExpression = filterExpression;
		}

		boolean passes(Object sample) {
			if(filterExpression == null) return true;

			String[] sides = filterExpression.split("=");
			try {
				Object value = sample.getClass().getField(sides[0].trim()).get(sample);
				// Filter expressions compare a boolean as 1 for true, 0 for false.
				if(value instanceof Boolean) value = ((Boolean) value) ? 1 : 0;
				return String.valueOf(value).equals(sides[1].trim());
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("Filter " + filterExpression + " does not fit " + sample, e);
			}
		}
	}

	private static class DataReader {

		private final Topic topic;
		private final UDIDataReaderListener<Object> listener;

		DataReader(Topic topic, UDIDataReaderListener<Object> listener) {
			this.topic = topic;
			this.listener = listener;
		}
	}

}

/*
 * Holds messages that could not reach a node and forwards them over DDS once the node is known
 * through another gateway. The constructor wires readers for unsent-message topics and
 * connected-only connection reports to an MTDServiceListener, which calls back into the two
 * receive methods. Both handlers share maps keyed by node UUID: one holds the node's last reported
 * gateway, the other its pending payloads. A pending list is always removed from its map before
 * sendUnsentMessages writes it out as PrivateMessageTopic samples.
 */
package lac.cnet.mtd.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lac.cnet.mtd.components.listeners.MTDServiceListener;
import lac.cnet.sddl.topics.ConnectionReportTopic;
import lac.cnet.sddl.topics.MessageStructureTopic;
import lac.cnet.sddl.topics.PrivateMessageTopic;
import lac.cnet.sddl.topics.UnsentMessageTopic;
import lac.cnet.sddl.udi.core.DDSLayer;
import lac.cnet.sddl.udi.core.UniversalDDSLayerFactory;
import lac.infopae.highlyscalablemap.HighlyScalableMap;

public class MTDService {

	private DDSLayer entityManager;
	/**
	 * Pending payloads per node in arrival order; an entry exists only while something is held and
	 * is removed whole when flushed.
	 */
	private Map<UUID, LinkedList<byte[]>> unsentMessagesByNode = new HighlyScalableMap<UUID, LinkedList<byte[]>>();
	/**
	 * Last gateway reported for each node; overwritten by each report and never cleared.
	 */
	private Map<UUID, UUID> gatewayByNode = new HighlyScalableMap<UUID, UUID>();
	
	private static final boolean DEBUG = true;
	
	/**
	 * Static, so the counts add up across every instance in the process; used only for console
	 * output.
	 */
	private static int numberOfUnsentMessagesReceived = 0;
	private static int numberOfUnsentMessagesSent = 0;
	
	public MTDService()  {
		entityManager = UniversalDDSLayerFactory.getInstance(UniversalDDSLayerFactory.SupportedDDSVendors.CoreDX);
		
		entityManager.createParticipant(0);
		entityManager.createPublisher();
		entityManager.createSubscriber();
		
		// The simple class name given as each topic's second argument is the same string
		// writeTopic passes later to publish on this topic.
		Object privateMessageTopic = entityManager.createTopic(PrivateMessageTopic.class.getCanonicalName(), PrivateMessageTopic.class.getSimpleName());
		entityManager.createDataWriter(privateMessageTopic);
		
		MTDServiceListener listener = new MTDServiceListener(this);
		Object unsentMessageTopic = entityManager.createTopic(UnsentMessageTopic.class.getCanonicalName(), UnsentMessageTopic.class.getSimpleName());
		entityManager.createDataReader(unsentMessageTopic, listener);
		
		Object connectionReportTopic = entityManager.createTopic(ConnectionReportTopic.class.getCanonicalName(), ConnectionReportTopic.class.getSimpleName());
		// Connection reports reach the listener only through this content-filtered topic with
		// expression connected = 1; receiveConnectionReport itself never reads the connected flag.
		Object filteredConnectionReportTopic = entityManager.createContentFilteredTopic(ConnectionReportTopic.class.getSimpleName(), connectionReportTopic, "connected = 1", null);
		entityManager.createDataReader(filteredConnectionReportTopic, listener);
	}
	
	/**
	 * Keeps the payloads when the sending gateway equals the node's last reported gateway, or when
	 * no gateway is known yet. Otherwise it flushes both the stored and the new payloads to the
	 * reported gateway. Example: a node last reported on G1 and a topic arrives from G2, so both
	 * sets go out addressed to G1.
	 */
	public void receiveUnsentMessage(UnsentMessageTopic unsentMessageTopic) {
		UUID nodeId = new UUID(unsentMessageTopic.mostSignificantBitsVehicleId, unsentMessageTopic.leastSignificantBitsVehicleId);		
		UUID oldGatewayId = new UUID(unsentMessageTopic.mostSignificantBitsGatewayId, unsentMessageTopic.leastSignificantBitsGatewayId);
		UUID newGatewayId = gatewayByNode.get(nodeId);
		
		if(newGatewayId == null) newGatewayId = oldGatewayId;
		
		LinkedList<byte[]> unsentMessages = unsentMessagesByNode.get(nodeId);
		
		if(oldGatewayId.equals(newGatewayId)) {
			if(unsentMessages == null) {
				unsentMessages = new LinkedList<byte[]>();
				
				for(MessageStructureTopic obj : unsentMessageTopic.unsentMessages) 
					unsentMessages.add(obj.message);			
				
				unsentMessagesByNode.put(nodeId, unsentMessages);
			} else {
				for(MessageStructureTopic obj : unsentMessageTopic.unsentMessages) 
					unsentMessages.add(obj.message);
			}
		} else {			
			// Removing before sending stops a later report or topic from flushing the same
			// payloads again.
			unsentMessages = unsentMessagesByNode.remove(nodeId);
			
			if(unsentMessages != null) 
				sendUnsentMessages(newGatewayId, nodeId, unsentMessages);
			
			sendUnsentMessages(newGatewayId, nodeId, unsentMessageTopic.unsentMessages);
		}
		
		numberOfUnsentMessagesReceived += unsentMessageTopic.unsentMessages.length;
		System.out.println("Number Of Unsent Messages received: "+numberOfUnsentMessagesReceived);
		System.out.println("Number Of Unsent Messages sent    : "+numberOfUnsentMessagesSent);
	}
	
	public void receiveConnectionReport(ConnectionReportTopic connectionReportTopic) {
		UUID nodeId = new UUID(connectionReportTopic.mostSignificantBitsVehicleId, connectionReportTopic.leastSignificantBitsVehicleId);
		UUID gatewayId = new UUID(connectionReportTopic.mostSignificantBitsGatewayId, connectionReportTopic.leastSignificantBitsGatewayId);
		
		gatewayByNode.put(nodeId, gatewayId);
		
		LinkedList<byte[]> unsentMessages = unsentMessagesByNode.remove(nodeId);
		
		if(unsentMessages != null) 
			sendUnsentMessages(gatewayId, nodeId, unsentMessages);
	}
	
	private void sendUnsentMessages(UUID gatewayId, UUID nodeId, MessageStructureTopic[] unsentMessages) {
		List<byte[]> unsentMessageCollection = new ArrayList<byte[]>(unsentMessages.length);
		for(int i=0; i<unsentMessages.length; i++) {
			unsentMessageCollection.add(unsentMessages[i].message);
		}
		sendUnsentMessages(gatewayId, nodeId, unsentMessageCollection);
	}
	
	private void sendUnsentMessages(UUID gatewayId, UUID nodeId, Collection<byte []> unsentMessages) {
		PrivateMessageTopic privateMessageTopic = new PrivateMessageTopic();
		privateMessageTopic.mostSignificantBitsGatewayId = gatewayId.getMostSignificantBits();
		privateMessageTopic.leastSignificantBitsGatewayId = gatewayId.getLeastSignificantBits();
		privateMessageTopic.mostSignificantBitsVehicleId = nodeId.getMostSignificantBits();
		privateMessageTopic.leastSignificantBitsVehicleId = nodeId.getLeastSignificantBits();
		
		// One sample object is reused and only its message field changes between writes; an empty
		// collection writes nothing and leaves the counter unchanged.
		for(byte[] message : unsentMessages) {
			privateMessageTopic.message = message;
			entityManager.writeTopic(PrivateMessageTopic.class.getSimpleName(), privateMessageTopic);
		}
		
		numberOfUnsentMessagesSent += unsentMessages.size();
		System.out.println("Number Of Unsent Messages sent    : "+numberOfUnsentMessagesSent);
	}
	
}
